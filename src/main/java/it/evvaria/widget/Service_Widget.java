/*
 * Background service that acts on one recognized phrase from Activity_widget. A phrase containing
 * "search" becomes a web search. Any other phrase is toasted and sent to the server through
 * ApiClient.sendSttCommand on a background task. The reply is then read aloud with the
 * TextToSpeech engine: an error message when status is -5, otherwise the phrase followed by any
 * additional data or a done message. The service stops itself after a pause long enough for the
 * speech to play, and any failure along the way also ends in stopSelf.
 */
package it.evvaria.widget;

import android.app.SearchManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Service_Widget extends Service implements TextToSpeech.OnInitListener {
    /**
     * Created in onCreate with this service as its init listener, then stopped and shut down in
     * onDestroy. Stopping the service therefore also cuts off any speech still playing.
     */
    private TextToSpeech tts;

    /**
     * QUEUE_FLUSH drops whatever is still being spoken, so each call replaces the previous
     * utterance. The four-argument overload exists from Lollipop on, and the three-argument one is
     * used below that level.
     */
    private void speak(String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(str, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            tts.speak(str, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tts = new TextToSpeech(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                speak("");
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The broad catch covers a null intent or a missing "voice" extra, both of which throw
        // NullPointerException here, and stops the service.
        try {
            final String voice = intent.getStringExtra("voice");
            if (!voice.isEmpty()) {
                if (voice.contains("search")) {
                    // Every occurrence of "search" becomes a space and the remainder is the query,
                    // so "search cats" gives "  cats". The match is case-sensitive, so "Search
                    // cats" is sent to the server instead.
                    String voiceCommand = voice.replace("search", " ");
                    Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                    searchIntent.putExtra(SearchManager.QUERY, voiceCommand);
                    // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to
                    // start into.
                    searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(searchIntent);
                } else {
                    Toast.makeText(this, voice, Toast.LENGTH_LONG).show();
                    new AsyncTask<Void, Void, Void>() {
                        JSONObject response;

                        protected Void fetchResponse(Void... params) {
                            try {
                                ApiClient apiClient = new ApiClient(Service_Widget.this);
                                response = apiClient.sendSttCommand(voice);
                            } catch (TimeoutException | NullPointerException | ClassCastException | IOException | JSONException e) {
                                e.printStackTrace();
                                // Cancelling routes to onCancelled, which shows the connection
                                // error and stops the service. handleResponse therefore never runs
                                // after a failed call.
                                cancel(true);
                            }
                            return null;
                        }

                        protected void handleResponse(Void result) {
                            super.onPostExecute(result);
                            try {
                                // Only status -5 takes the error branch; every other status is
                                // treated as success.
                                if (response.getInt("status") == -5) {
                                    new AsyncTask<Void, Void, Void>() {
                                        protected Void speakError(Void... params) {
                                            // speak is called from the background thread. The 5000
                                            // ms sleep keeps the service alive while the message
                                            // plays, because stopSelf leads to onDestroy, which
                                            // stops the engine.
                                            speak(getResources().getString(R.string.error_speak));
                                            try {
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            try {
                                                // onPreExecute runs on the thread that calls
                                                // execute, here the main thread inside
                                                // handleResponse. The server's "error" text is
                                                // therefore toasted before the spoken message
                                                // starts.
                                                Toast.makeText(Service_Widget.this, response.getString("error"), Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        protected void stopService(Void result) {
                                            super.onPostExecute(result);
                                            stopSelf();
                                        }

                                        @Override
                                        protected Void doInBackground(Void[] objects) {
                                            return speakError(objects);
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            stopService(aVoid);
                                        }
                                    }.execute();
                                } else {
                                    new AsyncTask<Void, Void, Void>() {
                                        protected Void speakResult(Void... params) {
                                            speak(voice);
                                            try {
                                                // The 4000 ms pause lets the echoed phrase play
                                                // before the next speak call, whose QUEUE_FLUSH
                                                // would otherwise cut it off.
                                                Thread.sleep(4000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (!response.isNull("additionalData")) {
                                                try {
                                                    // A literal "{}" counts as no additional data, so
                                                    // the done message is spoken instead of the braces.
                                                    if (!response.getString("additionalData").equals("{}"))
                                                        speak(response.getString("additionalData"));
                                                    else
                                                        speak(getString(R.string.done_s));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                speak(getString(R.string.done_s));
                                            }
                                            try {
                                                try {
                                                    // The final wait grows with the text. Additional
                                                    // data longer than 13 characters waits 7000 ms;
                                                    // "{}", at 2 characters, waits 4000 ms.
                                                    if (response.getString("additionalData").length() > 13)
                                                        Thread.sleep(7000);
                                                    else
                                                        Thread.sleep(4000);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        protected void stopService(Void result) {
                                            super.onPostExecute(result);
                                            stopSelf();
                                        }

                                        @Override
                                        protected Void doInBackground(Void[] objects) {
                                            return speakResult(objects);
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            stopService(aVoid);
                                        }
                                    }.execute();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                stopSelf();
                            }
                        }

                        @Override
                        protected Void doInBackground(Void[] objects) {
                            return fetchResponse(objects);
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            // This runs after cancel(true) in fetchResponse. onPostExecute is
                            // skipped in that case, so this is the path that stops the service
                            // after a failed request.
                            Toast.makeText(Service_Widget.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
                            stopSelf();
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            handleResponse(aVoid);
                        }

                    }.execute();
                }
            }
        } catch (Exception e) {
            stopSelf();
        }
        // Service's default return value is a sticky mode. After the process is killed, the system
        // may restart the service with a null intent, which the catch above turns into an
        // immediate stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }
}
