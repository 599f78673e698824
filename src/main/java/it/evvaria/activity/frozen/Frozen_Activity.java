/*
 * Loads the pending command list from ApiClient on a background thread, shows it through
 * FrozenAdapter, and sends an execute or discard request for each row the user acts on. onCreate
 * starts LoadCommandsTask. Its onPostExecute builds the adapter over the shared commands field.
 * The adapter's listener starts ExecuteCommandTask or DiscardCommandTask with the row's id as a
 * string, then removes the row locally without waiting for the reply. Each task shows the loader
 * view while it runs and hides it when done. When a task catches an exception it cancels itself,
 * which shows a Snackbar whose reload action starts a fresh task with the same input.
 */
package it.evvaria.activity.frozen;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.frozen.FrozenCommands;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Frozen_Activity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private FrozenAdapter adapter;
    private FrozenCommands commands;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frozen_);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Home");


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // onPostExecute runs on the main thread only after onCreate returns, so the layout manager
        // set below is in place before the adapter is attached.
        new LoadCommandsTask().execute();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, leads to onBackPressed, because
     * the item is never checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    public class LoadCommandsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try{
                ApiClient client = new ApiClient(Frozen_Activity.this);
                // The result is stored in the activity field so the adapter and the item listener
                // work on the same list object.
                commands = client.getFrozenCommands();
            }catch (IOException | JSONException | NullPointerException e){
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
                // list is not built and the error Snackbar appears.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            findViewById(R.id.loader).setVisibility(View.GONE);
            //Snack!(errore)
            Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.connectionerror, Snackbar.LENGTH_LONG)
                    .setAction(R.string.reload, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new task is created because an AsyncTask instance can be executed
                            // only once.
                            new LoadCommandsTask().execute();
                        }
                    })
                    .show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            findViewById(R.id.loader).setVisibility(View.GONE);

            // The empty-state view shows only when the loaded list has zero entries.
            findViewById(R.id.not_commands).setVisibility((commands.getData().size()==0)?View.VISIBLE:View.GONE);

            adapter = new FrozenAdapter(Frozen_Activity.this.commands, new FrozenAdapter.OnItemActionListener(){
                @Override
                public void onItemAction(int position, boolean execute) {
                    // The id is turned into a String by concatenation because both tasks take
                    // String parameters.
                    if(execute)
                        new ExecuteCommandTask().execute(commands.getData().get(position).getId() + "");
                    else
                        new DiscardCommandTask().execute(commands.getData().get(position).getId() + "");
                    // The row is removed as soon as the request starts, not after the reply. If
                    // the request fails, the row stays gone and only the Snackbar retry resends
                    // it.
                    commands.getData().remove(position);
                    // notifyDataSetChanged after the removal makes every visible row rebind, which
                    // refreshes the positions captured by the button listeners so that later
                    // clicks match the shortened list.
                    adapter.notifyItemRemoved(position);
                    adapter.notifyDataSetChanged();
                    // This shows the empty-state view once the last row has been acted on.
                    if(commands.getData().size() == 0)
                        findViewById(R.id.not_commands).setVisibility(View.VISIBLE);
                }
            });
            recyclerView.setAdapter(adapter);

        }
    }

    /**
     * Asks the server to execute one command through unfreezeCommand and reports the reply.
     */
    public class ExecuteCommandTask extends AsyncTask<String, Void, Void> {
        JSONObject response;
        // kept so that the reload action can retry the same command
        String commandId;

        @Override
        protected Void doInBackground(String... commands) {

            try{

                // The id is stored before the network call so that it is set even when the call
                // throws, letting the Snackbar retry send the same id.
                commandId = commands[0];
                ApiClient client = new ApiClient(Frozen_Activity.this);
                response = client.unfreezeCommand(commands[0]);

            }catch (NullPointerException | TimeoutException | JSONException | IOException | ClassCastException e){
                e.printStackTrace();
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            findViewById(R.id.loader).setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.connectionerror, Snackbar.LENGTH_LONG)
                    .setAction(R.string.reload, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retries with a fresh task instance for the same id, since a finished
                            // AsyncTask cannot run again.
                            new ExecuteCommandTask().execute(commandId);
                        }
                    })
                    .show();
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            findViewById(R.id.loader).setVisibility(View.GONE);

            try{
                // A status of -5 is treated as an error and its "error" text goes in a Toast; any
                // other status shows the "data" text in a dialog. A missing key throws
                // JSONException, which is only printed, so nothing is shown.
                if(response.getInt("status") == -5)
                    Toast.makeText(Frozen_Activity.this, response.getString("error"), Toast.LENGTH_LONG).show();
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(Frozen_Activity.this);
                    builder.setMessage(response.getString("data"));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Per il momento resto sulla pagina
                        }
                    });
                    builder.create().show();
                }
            }catch (JSONException | NullPointerException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Follows the same flow as ExecuteCommandTask but calls dismissFrozenCommand. The adapter's
     * not-execute button starts it.
     */
    public class DiscardCommandTask extends AsyncTask<String, Void, Void>{
        JSONObject response;
        // kept so that the reload action can retry the same command
        String commandId;

        @Override
        protected Void doInBackground(String... commands) {

            try {

                // The id is stored before the call so the retry action can resend it even if the
                // call throws.
                commandId = commands[0];
                ApiClient client = new ApiClient(Frozen_Activity.this);
                response = client.dismissFrozenCommand(commands[0]);

            } catch (NullPointerException | TimeoutException | JSONException | IOException | ClassCastException e) {
                e.printStackTrace();
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            findViewById(R.id.loader).setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.connectionerror, Snackbar.LENGTH_LONG)
                    .setAction(R.string.reload, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A fresh instance is needed because each AsyncTask executes once.
                            new DiscardCommandTask().execute(commandId);
                        }
                    })
                    .show();
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            findViewById(R.id.loader).setVisibility(View.GONE);

            try{
                // Replies are handled the same way as in ExecuteCommandTask: status -5 shows
                // "error" in a Toast, and other statuses show "data" in a dialog.
                if(response.getInt("status") == -5)
                    Toast.makeText(Frozen_Activity.this, response.getString("error"), Toast.LENGTH_LONG).show();
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(Frozen_Activity.this);
                    builder.setMessage(response.getString("data"));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Per il momento resto sulla pagina
                        }
                    });
                    builder.create().show();
                }
            }catch (JSONException | NullPointerException e){
                e.printStackTrace();
            }

        }
    }
}
