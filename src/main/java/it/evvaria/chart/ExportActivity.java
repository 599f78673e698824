/*
 * Exports stored energy data for the month, year, aggregate_id and name extras of the launching
 * intent, either as a CSV or XLS download or as a file saved to Google Drive. The first two list
 * options hand an authorized request to the system DownloadManager and close the screen at once.
 * The Drive option connects the GoogleApiClient built in onResume. onConnected then fetches the
 * export bytes on a background thread through ApiClient, and saveToDrive opens Drive's create-file
 * screen under request code 2. onActivityResult closes the activity when that screen succeeds, and
 * reconnects after a connection problem is resolved under request code 8.
 */
package it.evvaria.chart;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ExportActivity  extends Activity implements  IntentSender.OnFinished,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created once in onResume and reused. It is connected only by the Drive option or after a
     * resolved failure, and disconnected in onPause.
     */
    private GoogleApiClient apiClient;
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Runs asynchronously: the callback fires once Drive has allocated new contents, and nothing
     * is written or shown if that allocation fails.
     */
    private void saveToDrive(final ByteArrayOutputStream contents) {
        Drive.DriveApi.newDriveContents(apiClient)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            return;
                        }

                        // Otherwise, we can write our data to the new contents.

                        // Get an output stream for the contents.
                        OutputStream outputStream = result.getDriveContents().getOutputStream();

                        try {
                            // The whole export is copied into the Drive contents before the
                            // create-file screen is built from them.
                            outputStream.write(contents.toByteArray());
                        } catch (IOException e1) {
                        }


                        // Create the initial metadata with the title.
                        MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                .setTitle(buildFileName("csv")).build();
                        // Yields an IntentSender for Drive's create-file activity, preloaded with
                        // the title and contents set here.
                        IntentSender intentSender = Drive.DriveApi
                                .newCreateFileActivityBuilder()
                                .setInitialMetadata(metadataChangeSet)
                                .setInitialDriveContents(result.getDriveContents())
                                .build(apiClient);
                        try {
                            // Request code 2 is the one onActivityResult checks to close this
                            // screen once Drive reports success.
                            startIntentSenderForResult(
                                    intentSender, 2, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                        }
                    }
                });
    }

    /**
     * Builds the export name from the name extra and today's date. Calendar.MONTH counts from
     * zero, hence the +1. For a name extra of home, the third month and day 5 give
     * home_<year>_3_5.csv, with no zero padding. A missing name extra becomes the text null.
     */
    String buildFileName(String ext){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

    return  getIntent().getStringExtra("name") + "_"+ year+ "_"+(month+1)+ "_"+ day+ "."+ext;

    }
    public void downloadExport(String fileName,String as,String month ,String year,String aggregate_id,boolean googlefile) throws URISyntaxException {
        // The query carries the period, the aggregate, the format and the googlefile flag,
        // concatenated as given.
        String url = "https://dev.smarthome.example/api/exportmystoredenergydata?month="+month+"&year="+year+"&aggregate_id="+aggregate_id+"&as="+as+"&googlefile="+googlefile;
        registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The request is authorized with the bearer token stored in the EVVARIA preferences; with
        // no stored token the header reads bearer null.
        request.addRequestHeader("Authorization", "bearer " + getSharedPreferences("EVVARIA", MODE_PRIVATE).getString("token",null));
        request.setDescription("Download export");
        request.setTitle(fileName);
        // Media scanning and the completion notification are set only on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The public Downloads directory is created if missing, so the destination file URI points
        // into an existing folder.
        if (!direct.exists()) {
            direct.mkdirs();
        }
        Uri uri = Uri.fromFile(new File(direct, fileName));
        request.setDestinationUri(uri);
            // get download service and enqueue file
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once and the system service carries on with the download, so the list
        // handler can finish this activity right after.
        manager.enqueue(request);
    }

    @Override
    public void onSendFinished(IntentSender intentSender, Intent intent, int i, String s, Bundle bundle) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 2 with RESULT_OK means Drive's create-file screen completed; any other result from
        // it leaves this screen open.
        if (requestCode == 2&& resultCode == RESULT_OK) {
            AppUtils.hideKeyboard(this);
            finish();
        }
        else    if (requestCode == 8) {

            if (resultCode == RESULT_OK) {
                apiClient.connect();
            }
        }
    }

    @Override
    public void onBackPressed() {
    super.onBackPressed();
        finish();
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The export is fetched off the main thread. Each successful connection, including
        // reconnects, starts a new fetch.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ApiClient client = new ApiClient(ExportActivity.this);

                    // Any IO, timeout or JSON failure is printed and leaves output null, which
                    // onPostExecute reports as a network error.
                    output = client.exportStoredEnergyData(getIntent().getStringExtra("month"), getIntent().getStringExtra("year"), getIntent().getStringExtra("aggregate_id"));
                } catch (IOException | TimeoutException | JSONException e) {
                    e.printStackTrace();
                }
              return null;
            }
            // Written by doInBackground and read by onPostExecute on the main thread after the
            // task completes.
            ByteArrayOutputStream output;
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (output == null) {
                    Toast.makeText(ExportActivity.this, R.string.neterror,Toast.LENGTH_LONG).show();
                }
                else
                    saveToDrive(output);
            }
        }.execute();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a resolution, the Play services error dialog is shown and the export is
        // abandoned.
        if (!connectionResult.hasResolution()) {
            // show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0)
                    .show();
            return;
        }
        // The failure has a resolution. Resolve it.
        try {
            // Launches the resolution activity; its outcome arrives in onActivityResult under code
            // 8.
            connectionResult.startResolutionForResult(this, 8);
        } catch (IntentSender.SendIntentException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        // This button closes the screen without exporting.
        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView body = (ListView) findViewById(R.id.listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        // List positions 0, 1 and 2 match the three cases of the click switch below, so the order
        // of these adds matters.
        adapter.add("Export as CSV");
        adapter.add("Export as XLS");
        adapter.add("Export on Drive");
        body.setAdapter(adapter);
        body.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id
            ) {

                switch (position) {
                    case 0: try {
                        // CSV and XLS go through the download path with googlefile false, and the
                        // screen closes as soon as the request is queued.
                        downloadExport(buildFileName("csv"), "csv", getIntent().getStringExtra("month"), getIntent().getStringExtra("year"), getIntent().getStringExtra("aggregate_id"),false);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                        finish();
                        break;
                    case 1:try {
                        downloadExport(buildFileName("xls"), "xls", getIntent().getStringExtra("month"), getIntent().getStringExtra("year"), getIntent().getStringExtra("aggregate_id"),false);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                        finish();
                        break;
                    case 2:
                      // apiClient already exists because onResume runs before the list can be
                      // clicked. The export continues in onConnected or onConnectionFailed.
                      apiClient.connect();

                     break;
                }

            }
        });
    }

    @Override
    protected void onPause() {
        // The client is dropped whenever the activity leaves the foreground, including while
        // Drive's create-file screen is shown.
        if(apiClient!=null)
              apiClient.disconnect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built only once per activity instance, so each pause and resume reuses the same client,
        // set up with the Drive API and file scope.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }


    }
}
