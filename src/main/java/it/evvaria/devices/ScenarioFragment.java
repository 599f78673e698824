/*
 * Shows the controls for one scenario, identified by the scenarioID argument: a play/pause toggle,
 * a run button, a delete button and a help tip. The isManual, isEnabled and isRunnable arguments
 * decide which icon, labels and sections are visible. When the scenario is not enabled, building
 * the view also starts Service_Position, unless it is already running or turned off in
 * preferences. Each button launches its own AsyncTask that calls ApiClient off the UI thread.
 * Success mostly finishes the host activity with RESULT_OK, while a failure cancels the task so
 * onCancelled can clean up.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.location.services.Service_Position;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs an argument bundle; every handler reads scenarioID from it at click time rather than
 * caching it.
 */
public class ScenarioFragment extends Fragment {

    ImageView playButton;
    ImageView deleteIcon;
    ImageView loadIcon;
    TextView actionLabel;
    LinearLayout runLayout;

    /**
     * Kept so onConfigurationChanged can dismiss a prompt that is still open. It is replaced each
     * time showTip runs.
     */
    private uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt tutorial;

    /**
     * Builds a tap-target prompt focused on the given view, using the manual-mode tip texts and
     * the bludone colour for both the focal area and the background. It enables auto-dismiss and
     * auto-finish and shows the prompt at once.
     */
    public void showTip(View v) {

        tutorial = new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(getActivity())
                .setFocalColour(getResources().getColor(R.color.bludone))
                .setTarget(v)
                .setPrimaryText(R.string.tip_title_manual)
                .setSecondaryText(R.string.tip_body_manual)
                .setAnimationInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setBackgroundColour(getResources().getColor(R.color.bludone))
                .create();

        tutorial.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // tutorial stays null until showTip has run once, hence the check; after a configuration
        // change any prompt it refers to is dismissed.
        if(tutorial!=null) tutorial.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.controller_layout_fragment, container, false);

        playButton = (ImageView) rootView.findViewById(R.id.ImageView01);
        actionLabel = (TextView) rootView.findViewById(R.id.textView3);
        // Manual scenarios always show as stopped. The bundle's isEnabled is overwritten with
        // false, and both the branch below and the later play click read that value.
        if (getArguments().getBoolean("isManual")) {
            playButton.setImageResource(R.drawable.ic_play_arrow_grey600_48dp);
            actionLabel.setText(R.string.start_scenario);
            getArguments().putBoolean("isEnabled", false);
        }

        // When enabled, the pause icon and stop texts are shown and the manual_mode section is
        // hidden.
        if (getArguments().getBoolean("isEnabled")) {
            playButton.setImageResource(R.drawable.ic_pause_grey600_48dp);
            actionLabel.setText(R.string.stop_scenario);
            ((TextView) rootView.findViewById(R.id.details_play_pause)).setText(R.string.details_stop);
            RelativeLayout lay = (RelativeLayout) rootView.findViewById(R.id.manual_mode);
            lay.setVisibility(View.GONE);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_grey600_48dp);
            actionLabel.setText(R.string.start_scenario);


            // Starts the position service only when it is not already running and the
            // position_enabled preference in the EVVARIA file is on. The preference counts as on
            // when unset.
            if (!AppUtils.isServiceRunning(Service_Position.class, getActivity())
                    && getActivity().getSharedPreferences("EVVARIA", getActivity().MODE_PRIVATE).getBoolean("position_enabled", true)) {
                // From Android 8.0 (API 26), starting a service that may run while the app is in
                // the background needs startForegroundService. That call obliges the service to
                // call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(new Intent(getActivity(), Service_Position.class));

                } else {
                    getActivity().startService(new Intent(getActivity(), Service_Position.class));
                }
            }
            RelativeLayout lay = (RelativeLayout) rootView.findViewById(R.id.manual_mode);
            lay.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.details_play_pause)).setText(R.string.details_start);
        }

        runLayout = (LinearLayout) rootView.findViewById(R.id.run);

        // isRunnable alone decides whether the run row is shown. It reads as false when absent,
        // which hides the row.
        if(getArguments().getBoolean("isRunnable")){
            runLayout.setVisibility(View.VISIBLE);
        }else{
           runLayout.setVisibility(View.GONE);
        }



        // One fade animation is loaded once and shared by the play, load and delete icons as click
        // feedback.
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeouttasti);

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The animation is only visual feedback; the request below starts at the same
                // time.
                ScenarioFragment.this.playButton.startAnimation(animation);
                // Executed with the isEnabled argument as read at click time, which
                // togglePlayPause receives as isPlay[0].
                new AsyncTask<Boolean, Void, Void>() {

                    ProgressDialog progressDialog;
                    String responseText;

                    // Runs on the worker thread. When isPlay is true it sends "0" for this
                    // scenario, and when false it sends "1". It keeps the raw reply text for the
                    // UI step.
                    protected Void togglePlayPause(Boolean... isPlay) {

                        try {
                            ApiClient client = new ApiClient(getActivity());
                            if (isPlay[0]) {
                                responseText = client.playPauseScenario(String.valueOf(getArguments().getInt("scenarioID")), "0");
                            } else {
                                responseText = client.playPauseScenario(String.valueOf(getArguments().getInt("scenarioID")), "1");
                            }
                            return null;
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            this.cancel(true);
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            this.cancel(true);
                            e.printStackTrace();
                        }
                        // Reached only on failure, since success returns above. cancel(true) makes
                        // onCancelled run instead of onPostExecute, so a failed toggle shows the
                        // error toast.
                        this.cancel(true);
                        return null;
                    }

                    // Runs on the UI thread. A null reply just finishes with RESULT_OK. A reply
                    // with status -5 shows its error text in a dialog, where OK finishes the
                    // activity and Cancel only closes the dialog; any other status finishes at
                    // once. If the reply is not valid JSON, the exception is logged and the screen
                    // stays open.
                    protected void showToggleResult(final Void result) {
                        super.onPostExecute(result);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        if (responseText != null) {

                            try {
                                JSONObject obj = new JSONObject(responseText);
                                if (obj.getInt("status") == -5) {

                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

                                    builder.setTitle(getString(R.string.title_dialogform));
                                    builder.setMessage(obj.getString("error"));
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();

                                            getActivity().setResult(Activity.RESULT_OK);
                                            getActivity().finish();
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    // Returns so the activity stays open until the user answers
                                    // the dialog.
                                    return;
                                }
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }

                    @Override
                    protected Void doInBackground(Boolean... params) {
                        return togglePlayPause(params);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                    }


                    @Override
                    protected void onPostExecute(Void result) {
                        showToggleResult(result);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.progress));
                        progressDialog.show();
                    }
                }.execute(getArguments().getBoolean("isEnabled"));
            }
        });

        loadIcon = (ImageView) rootView.findViewById(R.id.imageView1);
        loadIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadIcon.startAnimation(animation);

                // A fresh task is created on each click, because an AsyncTask instance can be
                // executed only once.
                new ScenarioLoadTask(getArguments().getInt("scenarioID")).execute();
            }
        });

        deleteIcon = (ImageView) rootView.findViewById(R.id.imageView2);
        // The click is taken on the delete view, while the animation plays on imageView2.
        rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteIcon.startAnimation(animation);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.delete));
                builder.setMessage(getString(R.string.msg_deletescenario));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        new AsyncTask<Void, Void, Void>() {


                            // Only a completed deleteScenario call returns early. Every other
                            // path, including IO and JSON errors that are only logged, ends at
                            // cancel(true), so onCancelled shows the error toast.
                            protected Void deleteInBackground(Void... params) {
                                try {
                                    ApiClient client = new ApiClient(getActivity());
                                    client.deleteScenario(String.valueOf(getArguments().getInt("scenarioID")));
                                    return null;

                                } catch (NullPointerException e) {
                                    this.cancel(true);
                                    e.printStackTrace();
                                } catch (TimeoutException e) {
                                    this.cancel(true);
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                this.cancel(true);
                                return null;
                            }


                            // This delete shows no progress dialog, so success simply finishes the
                            // activity with RESULT_OK.
                            protected void showDeleteResult(final Void result) {
                                super.onPostExecute(result);
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                return deleteInBackground(params);
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                                Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();

                            }


                            @Override
                            protected void onPostExecute(Void result) {
                                showDeleteResult(result);
                            }

                        }.execute();


                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                builder.create().show();

            }
        });

        // The info icon opens the manual-mode tip anchored to itself.
        rootView.findViewById(R.id.imageView16).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showTip(v);
            }});

        return rootView;

    }

    /**
     * Runs the scenario once through runScenario and reports the server's message. As an inner
     * class it can use the fragment's getActivity() and getString().
     */
    public class ScenarioLoadTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        int scenarioId;
        /**
         * Holds the parsed server reply. It stays null when the call throws, and in that case
         * cancel(true) has already sent completion to onCancelled.
         */
        JSONObject result;

        public ScenarioLoadTask(int scenarioId) {
            this.scenarioId = scenarioId;
        }

        /**
         * Every caught exception cancels the task, so showResult only runs after runScenario has
         * returned.
         */
        protected Void fetchScenario(Void... params) {
            try {
                ApiClient client = new ApiClient(getActivity());

                result = client.runScenario(scenarioId);

            } catch (IOException e) {
                this.cancel(true);
                e.printStackTrace();
            } catch (JSONException e) {
                this.cancel(true);
                e.printStackTrace();
            } catch (NullPointerException e) {
                this.cancel(true);
                e.printStackTrace();
            } catch (TimeoutException e) {
                this.cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Status 0 toasts the data text and finishes with RESULT_OK, while any other status toasts
         * the error text and keeps the screen open. A null result or a missing key is absorbed by
         * the empty catch with no message shown.
         */
        protected void showResult(final Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
                if (this.result != null) {
                    if (this.result.getInt("status") == 0) {
                        Toast.makeText(getActivity(), this.result.getString("data"), Toast.LENGTH_LONG).show();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), this.result.getString("error"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchScenario(params);
        }

        /**
         * Unlike the other tasks' cancel handlers, this one only closes the dialog and shows no
         * toast.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }


        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts, so it exists by the time
            // either completion handler dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.show();
        }


    }
}
