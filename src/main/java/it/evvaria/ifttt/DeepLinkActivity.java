/*
 * Shows the deep-link layout and nothing more; it reads no intent data and keeps no state.
 */
package it.evvaria.ifttt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.evvaria.activity.R;

public class DeepLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);
    }
}
