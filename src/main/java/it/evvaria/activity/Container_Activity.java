package it.evvaria.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import it.evvaria.devices.BeesLinkedFragment;
import it.evvaria.devices.DateTimeFragment;
import it.evvaria.devices.FacebookFragment;
import it.evvaria.devices.SmartBeeListFragment;
import it.evvaria.devices.SmartPinConfigFragment;
import it.evvaria.devices.SmartPinFragment;
import it.evvaria.maps.WeatherFragment;
import it.evvaria.model.PrototypeSmartBee;

/**
 * Hosts one screen chosen by the int extra "type" (a bee product ID or a picker code) in
 * R.id.content_frame, under the toolbar of container_activity. The launching extras become the
 * fragment's arguments; the hosted fragments set the result and finish this activity themselves.
 * <ul>
 * <li>2: FacebookFragment (Facebook page bee)</li>
 * <li>4: BeesLinkedFragment (bees found by a gate; "serial", "numbee", "menu")</li>
 * <li>5: DateTimeFragment (time bee)</li>
 * <li>7: WeatherFragment (weather bee)</li>
 * <li>11: SmartPinConfigFragment (pin; "datasmartpin" and "id" edit one, without them a new one)</li>
 * <li>111: SmartPinFragment as a picker (isForm)</li>
 * <li>131: SmartBeeListFragment as a picker (isForm)</li>
 * <li>121: QRCodeScannerActivity, whose scanned serial comes back in "data"</li>
 * </ul>
 * Without "type", a "prototype" extra (PrototypeSmartBee.Data) gives the product ID.
 */
public class Container_Activity extends AppCompatActivity {

    private static final int REQUEST_SCAN = 121;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        int type = arguments.getInt("type", -1);
        if (type == -1 && arguments.getSerializable("prototype") instanceof PrototypeSmartBee.Data) {
            type = ((PrototypeSmartBee.Data) arguments.getSerializable("prototype")).getProductID();
        }
        if (arguments.getString("title") != null) {
            getSupportActionBar().setTitle(arguments.getString("title"));
        }

        Fragment fragment;
        boolean ownToolbar = false;
        boolean closeOnPop = false;
        switch (type) {
            case 2:
                fragment = new FacebookFragment();
                ownToolbar = true;
                break;
            case 4:
                fragment = new BeesLinkedFragment();
                break;
            case 5:
                fragment = new DateTimeFragment();
                ownToolbar = true;
                break;
            case 7:
                fragment = new WeatherFragment();
                ownToolbar = true;
                break;
            case 11:
                fragment = new SmartPinConfigFragment();
                // A new pin hands the saved pin back and finishes; an edited one pops itself off
                // the back stack, which closes this screen.
                boolean newPin = arguments.getSerializable("datasmartpin") == null;
                arguments.putBoolean("new", newPin);
                closeOnPop = !newPin;
                break;
            case 111:
                fragment = new SmartPinFragment();
                arguments.putBoolean("isForm", true);
                break;
            case 131:
                fragment = new SmartBeeListFragment();
                arguments.putBoolean("isForm", true);
                break;
            case REQUEST_SCAN:
                if (savedInstanceState == null) {
                    startActivityForResult(new Intent(this, QRCodeScannerActivity.class), REQUEST_SCAN);
                }
                return;
            default:
                // Hardware products and unknown types have no screen here.
                finish();
                return;
        }

        // These screens put their own collapsing toolbar in place as the action bar.
        if (ownToolbar) {
            toolbar.setVisibility(View.GONE);
        }
        if (closeOnPop) {
            getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getFragmentManager().getBackStackEntryCount() == 0) {
                        // The caller reloads its list on RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
        // After a re-creation the fragment manager restores the hosted fragment by itself.
        if (savedInstanceState == null) {
            fragment.setArguments(arguments);
            FragmentTransaction transaction = getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment);
            if (closeOnPop) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner's result ("data" = the serial) goes back unchanged to whoever opened type 121.
        if (requestCode == REQUEST_SCAN) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
