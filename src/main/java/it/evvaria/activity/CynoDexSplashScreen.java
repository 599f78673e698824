/*
 * Shows a full-screen layout and, once the screen has stayed resumed for one second, starts
 * Wizard_Activity and finishes itself. onCreate builds the runnable, onResume schedules it on the
 * handler and onPause removes it. Leaving the screen before the delay ends cancels the switch, and
 * coming back starts the full delay again.
 */
package it.evvaria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen splash shown at startup; after a short delay it opens the wizard.
 */
public class CynoDexSplashScreen extends AppCompatActivity {

    /**
     * Delay in milliseconds, counted from each onResume, before the wizard opens.
     */
    private final int splashDelay = 1000;

    private final Handler splashHandler = new Handler();

    private Runnable splashRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView adds content, or the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_micro_bees_splash_screen);
        splashRunnable = new Runnable() {

            /**
             * Opens the wizard and closes the splash screen.
             */
            @Override
            public void run() {
                Intent intent = new Intent(CynoDexSplashScreen.this,Wizard_Activity.class);
                startActivity(intent);
                finish();
            }
        };
    }

    protected void onResume(){
        super.onResume();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Scheduled here rather than in onCreate so that each return to the foreground waits the
        // full delay again.
        splashHandler.postDelayed(splashRunnable, splashDelay);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Drops the pending switch so the wizard is not opened while the splash is in the
        // background.
        splashHandler.removeCallbacks(splashRunnable);
    }
}
