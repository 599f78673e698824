/*
 * Shows NotificationFragment under a toolbar titled with the notif string. onCreate and every new
 * intent replace the content frame with a fresh fragment, so a repeated launch rebuilds the list.
 * The up arrow closes the screen.
 */
package it.evvaria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import it.evvaria.devices.NotificationFragment;

public class Notify_Activity extends AppCompatActivity {

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.container_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.notif);

    getFragmentManager().beginTransaction()
            .replace(R.id.content_frame, new NotificationFragment()).commit();
    // Runs the commit at once, so the fragment is attached before onCreate returns.
    getFragmentManager().executePendingTransactions();
}
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new instance replaces the old fragment, so it starts again from its own onCreate.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new NotificationFragment()).commit();
        getFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
