/*
 * Shows one smart bee's details screen: its info rows in a list, and a settings sheet with rename,
 * reset, configure, identify and button-setup actions. onCreate reads the bee from the launching
 * intent, derives a color from it, fills the rows consumed by RowAdapter and wires the floating
 * button to showSettingsSheet. The sheet's items lead to showRenameDialog, showConfigDialog, a
 * CommandSender call or another activity. The shared smartBee and color fields must be set in
 * onCreate before any of these run. Rename saves over the network on a background task; the other
 * commands go through the CommandSender.
 */
package it.evvaria.activity.smartbee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.activity.Add_Actuators;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.ir.Add_IR_Activity;
import it.evvaria.model.SmartBee;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Details_Smart_Bee_Activity extends AppCompatActivity implements
        Serializable {

    private static final long serialVersionUID = 1L;
    AppBarLayout appBar;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Bee being shown, taken from the "smartbee" intent extra in onCreate and updated by the
     * rename and configuration dialogs.
     */
    SmartBee.Data smartBee;
    CommandSender commandSender;
    RecyclerView recyclerView;
    /**
     * Bee color built in onCreate from the first three entries of the bee's color array, then used
     * for all tinting, mostly through darkenColor(color, 0.6f).
     */
    int color;
    boolean animating = false;
    /**
     * One map per bee info entry with keys "title", "data" and "icon", the exact keys
     * RowAdapter.bindRow reads back.
     */
    private List<HashMap<String, Object>> beeInfoRows;
    private View.OnClickListener clickListener;

    /**
     * Scales each RGB channel by fraction and truncates, keeping alpha; for example red 102, green
     * 153 and blue 204 at 0.6 become 61, 91 and 122. Math.max only guards the low end, so the
     * fraction is expected to lie between 0 and 1.
     */
    public static int darkenColor(int color, float fraction) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, Math.max((int) (red * fraction), 0),
                Math.max((int) (green * fraction), 0),
                Math.max((int) (blue * fraction), 0));
    }

    /**
     * Pops the view in 500 ms after the call by making it visible, setting its scale to 0 and
     * growing it to full size over 300 ms with an overshoot. onCreate hides the settings button
     * first, so this is what reveals it.
     */
    private void animateIn(final View myView) {

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                Details_Smart_Bee_Activity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        myView.setVisibility(View.VISIBLE);
                        //set the initial scale to 0
                        myView.setScaleX(0);
                        myView.setScaleY(0);
                        //animate scale
                        ViewCompat.animate(myView).scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator()).setDuration(300).setListener(null).start();
                        myView.clearAnimation();

                    }
                });
            }
        }, 500);

    }

    /**
     * Builds the sheet's item list from the bee's capability flags; the name entry is always
     * present. Clicks are told apart by comparing the item text with the same string resources, so
     * labels and handler branches must stay in step.
     */
    private void showSettingsSheet() {
        View view = this.getLayoutInflater().inflate(R.layout.dialog_modal_bottom_sheet, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recyclerView);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        List<String> list = new ArrayList<>();
        list.add(getString((R.string.name)));
        if (smartBee.isReset_able())
            list.add(getString(R.string.hard_reset));
        if (smartBee.isHardware_switch_configurable())
            list.add(getString(R.string.setting_bee));
        if (smartBee.isIdentify_able())
            list.add(getString(R.string.ident_bee));
        // The button-setup entry appears when the bee has actuators, or for product 17 even
        // without any.
        if (smartBee.getActuators().length != 0 || smartBee.getProductID() == 17)
            list.add(getString(R.string.button_setting));

        // An unmatched item returns before dismiss, leaving the sheet open; every matched branch
        // falls through to dismiss.
        rv.setAdapter(new SmartBeeAdapter(list, new ItemClickListener() {

            @Override
            public void onItemClick(int position, String item) {
                if (item.equalsIgnoreCase(getString(R.string.hard_reset))) {
                    commandSender.sendBeeCommandWithoutExtra(smartBee.getId());
                    showCommandSent(getString(R.string.command_send));
                } else if (item
                        .equalsIgnoreCase(getString(R.string.setting_bee))) {
                    showConfigDialog();
                } else if (item
                        .equalsIgnoreCase(getString(R.string.ident_bee))) {
                    commandSender.sendRemoveBee(smartBee.getId());
                    showCommandSent(getString(R.string.command_send));
                } else if (item
                        .equalsIgnoreCase(getString(R.string.button_setting))) {
                    Intent intent;
                    // Product 17 opens the IR setup screen and all others the actuator setup
                    // screen; both receive the bee id under "filter".
                    if (smartBee.getProductID() == 17)
                        intent = new Intent(Details_Smart_Bee_Activity.this, Add_IR_Activity.class);
                    else
                        intent = new Intent(Details_Smart_Bee_Activity.this, Add_Actuators.class);
                    intent.putExtra("filter", smartBee.getId());
                    startActivity(intent);
                } else if (item.equalsIgnoreCase(getString((R.string.name)))) {
                    showRenameDialog();
                } else {
                    return;
                }
                dialog.dismiss();
            }
        }));
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Each seek-bar step is half a unit, so progress 5 gives 2.5 and the bar's max of 80 gives 40.
     */
    public float progressToValue(int progress) {
        return progress * 0.5f;
    }

    /**
     * The Snackbar is anchored to the collapsing toolbar and always shows the command_send string.
     */
    public void showCommandSent(String text) {
        Snackbar.make(collapsingToolbar, R.string.command_send,
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Rename dialog prefilled with the current name. Confirming changes both titles at once and
     * saves in the background.
     */
    void showRenameDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.edit));
        View v = getLayoutInflater().inflate(R.layout.layout, null);
        final EditText editText = (EditText) v.findViewById(R.id.editText1);
        // Tints the edit field's underline with the darkened bee color to match the rest of the
        // screen.
        editText.getBackground().setColorFilter(darkenColor(color, 0.6f), PorterDuff.Mode.SRC_ATOP);
        editText.setText(smartBee.getName());

        builder.setView(v);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSupportActionBar().setTitle(editText.getText()
                        .toString());
                collapsingToolbar.setTitle(editText.getText()
                        .toString());
                Intent intent = new Intent();
                intent.putExtra("smartbee", smartBee);
                // The result intent carries the bee object back to the caller under the same
                // "smartbee" key used to open this screen.
                setResult(RESULT_OK, intent);
                new AsyncTask<Void, Void, Void>() {

                    // Runs off the UI thread through doInBackground. Any listed failure calls
                    // cancel(true), so AsyncTask then runs onCancelled instead of onPostExecute
                    // and the error toast appears.
                    protected Void saveInBackground(Void... params) {
                        try {
                            // actuatorsJson gets the id and name of every actuator and
                            // sensorsJson those of every sensor; both are sent along with the new
                            // name. A bee with no actuators or sensors sends empty arrays.
                            JSONArray actuatorsJson = new JSONArray();
                            JSONArray sensorsJson = new JSONArray();
                            for (int i = 0; i < smartBee.getActuators().length; i++) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", smartBee.getActuators()[i].getId());
                                jsonObject.put("name", smartBee.getActuators()[i].getName());
                                actuatorsJson.put(i, jsonObject);
                            }
                            for (int i = 0; i < smartBee.getSensors().length; i++) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", smartBee.getSensors()[i].getId());
                                jsonObject.put("name", smartBee.getSensors()[i].getName());
                                sensorsJson.put(i, jsonObject);
                            }
                            //blocking call send data
                            ApiClient apiClient = new ApiClient(
                                    Details_Smart_Bee_Activity.this);
                            // Sends the bee id, product id, the new text and both arrays in one
                            // call; the text is read from the dialog field at this moment.
                            apiClient.saveSmartBee(smartBee.getId(),
                                    smartBee.getProductID(), editText.getText()
                                            .toString(), actuatorsJson,
                                    sensorsJson, true);
                        } catch (NullPointerException e) {
                            cancel(true);
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            cancel(true);
                            e.printStackTrace();
                        } catch (IOException e) {
                            cancel(true);
                            e.printStackTrace();

                        } catch (JSONException e) {
                            cancel(true);
                            e.printStackTrace();
                        }


                        return null;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        return saveInBackground(params);
                    }

                    // Runs only after a save that was not cancelled, copying the toolbar title
                    // into smartBee. On failure the toolbar keeps the new name while the model
                    // keeps the old one.
                    protected void finishSave(Void result) {
                        super.onPostExecute(result);
                        try {
                            smartBee.setName(getSupportActionBar()
                                    .getTitle().toString());
                        } catch (Exception e) {
                        }


                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        finishSave(result);
                    }

                    // Reached when the background save hit an exception and cancelled itself;
                    // shows the generic error toast.
                    protected void onCancelled() {
                        super.onCancelled();
                        try {
                            Toast.makeText(
                                    Details_Smart_Bee_Activity.this,
                                    R.string.erroreoper,
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }

                    }

                }.execute();

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog alertDialog = builder.create();
        // Dialog buttons only exist once the dialog is shown, so they are recolored in the show
        // listener, not on the builder.
        alertDialog
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog d = (AlertDialog) dialog;
                        Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                        Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
                        negative.setTextColor(darkenColor(color, 0.6f));
                        positive.setTextColor(darkenColor(color, 0.6f));
                        negative.invalidate();
                        positive.invalidate();
                    }

                });
        alertDialog.show();

    }

    /**
     * Configuration dialog: a spinner of actuator names, a half-step seek bar and a two-option
     * radio group. All three are prefilled from the bee's stored local configuration, and
     * confirming sends the chosen value and stores it back.
     */
    void showConfigDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.conf));
        View view = getLayoutInflater().inflate(R.layout.dialog_spinner, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
        List<String> actuatorNames = new ArrayList<String>();
        int pos = 0;
        // The stored list is what the OK handler below writes: entry 0 is the sent value, and
        // entry 1 the actuator device id, present only for product 9.
        List conf = smartBee.getLocalConfiguration();
        int deviceID = 0;

        if (conf != null && conf.size() > 1) {
            deviceID = (int) conf.get(1);
        }
        SmartBee.Actuators[] allActuators = smartBee.getActuators();
        int i = 0;
        // Spinner entries follow the actuator array order, so the selected position indexes
        // straight back into getActuators(). The preselected row is the one whose device id
        // matches the stored one, else row 0.
        for (SmartBee.Actuators actuators : allActuators) {
            actuatorNames.add("" + actuators.getName());
            if (conf != null && conf.size() > 1 && actuators.getDeviceID() == deviceID)
                pos = i;
            i++;
        }
        spinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1,
                actuatorNames));

        spinner.setSelection(pos);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        final RelativeLayout seekLayout = (RelativeLayout) view.findViewById(R.id.layseek);
        final TextView textView = (TextView) view.findViewById(R.id.textView2);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        // Max 80 steps at 0.5 each gives values from 0 to 40.
        seekBar.setMax(80);

        if (conf != null) {
            // conf.get(0) holds the last sent value. Anything above 1 is a seek-bar value times
            // 1000, and 1 means the second radio option with the seek bar hidden. Example: 2500
            // shows "2.5" with progress 5.
            if ((int) conf.get(0) > 1) {
                // 2500 / 1000f gives "2.5" and integer 2500 / 500 gives progress 5, undoing the
                // factor of 1000 the OK handler applied.
                textView.setText((int) conf.get(0) / 1000f + "");
                seekBar.setProgress((int) conf.get(0) / 500);
            } else {
                ((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
                seekLayout.setVisibility(View.GONE);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Below progress 2 the label always shows 1.0 and the bar is set to 1; from 2 up the
            // label shows progress times 0.5.
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (progress < 2) {
                    seekBar.setProgress(1);
                    textView.setText(progressToValue(2) + "");

                } else
                    textView.setText(progressToValue(progress) + "");
            }

        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked radio id into a child index. Index 1 hides the seek bar, and
                // that hidden state later decides which value is sent.
                int position = group.indexOfChild(view.findViewById(group.getCheckedRadioButtonId()));
                if (position == 1)
                    seekLayout.setVisibility(View.GONE);
                else
                    seekLayout.setVisibility(View.VISIBLE);
            }
        });
        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // With the seek bar hidden the value stays 1. Otherwise it is progress times 0.5,
                // raised to at least 1, and sent times 1000, so progress 5 sends 2500.
                float value = 1;
                if (seekLayout.isShown()) {
                    value = progressToValue(seekBar.getProgress());
                    if (value < 1)
                        value = 1;
                }
                List<Integer> tempValue = new ArrayList<Integer>();
                // Only product 9 addresses a specific actuator, the spinner's current choice, and
                // records its device id as a second stored entry. Other products send device id 0
                // and store only the value.
                if (smartBee.getProductID() == 9) {
                    // The second argument is a random integer from 0 to 999, drawn again on every
                    // send.
                    commandSender.sendActuatorValue(smartBee.getId(), (int) (Math.random() * 1000), seekLayout.isShown() ? value * 1000 : value, smartBee.getActuators()[spinner.getSelectedItemPosition()].getDeviceID());
                    tempValue.add((int) (seekLayout.isShown() ? value * 1000 : value));
                    tempValue.add(smartBee.getActuators()[spinner.getSelectedItemPosition()].getDeviceID());
                } else {
                    commandSender.sendActuatorValue(smartBee.getId(), (int) (Math.random() * 1000), seekLayout.isShown() ? value * 1000 : value, 0);
                    tempValue.add((int) (seekLayout.isShown() ? value * 1000 : value));
                }

                // Stored before any reply arrives, so reopening the dialog shows the last sent
                // setting, not a confirmed one.
                smartBee.setLocalConfiguration(tempValue);
                showCommandSent(getString(R.string.command_send));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The activity must be started with a SmartBee.Data extra under "smartbee": the fields read
     * from it just below are needed to build the screen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_smartbee);
        final FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab_setting);
        // The settings button stays hidden until animateIn reveals it.
        button.setVisibility(View.GONE);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        try {
            // Failures in reading or titling are swallowed here, but the lines after this block
            // still read smartBee directly.
            smartBee = (SmartBee.Data) getIntent().getSerializableExtra("smartbee");
            getSupportActionBar().setTitle(smartBee.getName());

        } catch (Exception e) {

        }
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        };

        TextView textView = (TextView) findViewById(R.id.textViewcont);
        textView.setText(smartBee.getShort_name());
        // Color entries 0, 1 and 2 are read as red, green and blue.
        color = Color.rgb(smartBee.getColor()[0], smartBee.getColor()[1], smartBee.getColor()[2]);
        // Tint the backdrop with the bee's color

        ImageView image = (ImageView) findViewById(R.id.backdrop);
        image.setImageResource(R.drawable.hexagon_gray);
        image.setColorFilter(color);


        recyclerView = (RecyclerView) findViewById(R.id.list_view);

        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        commandSender = new CommandSender(this);
        beeInfoRows = new ArrayList<>();

        // Copies each bee info entry into a keyed map so the adapter can bind it without knowing
        // the model type.
        for (SmartBee.Bee_info info : smartBee.getBee_infos()) {
            beeInfoRows.add(new HashMap<String, Object>() {
                {
                    put("title", info.getName());
                    put("data", info.getValue());
                    put("icon", info.getIcon());
                }
            });
        }


        animateIn(findViewById(R.id.fab_setting));

        // Lollipop and later color the app bar through a circular reveal; older versions get the
        // same colors at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                    // Removes itself at once, so the reveal runs only once, on the app bar's first
                    // layout, when its size is known.
                    view.removeOnLayoutChangeListener(this);
                    button.setBackgroundTintList(ColorStateList.valueOf(darkenColor(color, 0.6f)));
                    // get the center for the clipping circle
                    int cx = view.getWidth() / 2;
                    int cy = view.getHeight() / 2;

                    // get the final radius for the clipping circle
                    float finalRadius = (float) Math.max(view.getWidth(), view.getHeight());

                    // create the animator for this view (the start radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius);

                    // start the animation after a short delay
                    anim.setDuration(500);
                    // The reveal starts 400 ms after start() and runs 500 ms, overlapping the
                    // button's 500 ms pop-in.
                    anim.setStartDelay(400);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(darkenColor(color, 0.6f));
                    }
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }

                        // Colors are applied as the reveal begins so they appear inside the
                        // growing circle, not before it.
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            appBar.setBackgroundColor(color);
                            toolbar.setBackgroundColor(color);
                            collapsingToolbar.setContentScrimColor(color);
                        }
                    });
                    anim.start();
                }
            });
        } else {
            button.setBackgroundTintList(ColorStateList.valueOf(darkenColor(color, 0.6f)));
            appBar.setBackgroundColor(color);
            toolbar.setBackgroundColor(color);
            collapsingToolbar.setContentScrimColor(color);
        }
        // Rows are bound with the darkened color, the same shade as the button and status bar.
        recyclerView.setAdapter(new RowAdapter(beeInfoRows, this, darkenColor(color, 0.6f)));
        findViewById(R.id.fab_setting).setOnClickListener(new View.OnClickListener() {
                                                              @Override
                                                              public void onClick(View v) {
                                                                  showSettingsSheet();
                                                          }
                                                              }
        );


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow finishes the activity with supportFinishAfterTransition. The method
     * returns false for every item, this one included.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the ID for the button that is equivalent to the
        // back button
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();

        }
        return false;
    }

    /**
     * Shows the bee info rows. The title, value, icon and optional unit are bound from each map,
     * and a slide-in animation plays for rows below the last one bound.
     */
    public class RowAdapter extends RecyclerView.Adapter {


        /**
         * Position of the last bound row, starting at -1 so row 0 animates on first display.
         */
        private int lastPosition = -1;
        private List<HashMap<String, Object>> items;
        private Activity context;
        /**
         * Darkened bee color used for titles, icons and units; this is not the activity's raw
         * color field.
         */
        private int color;

        public RowAdapter(List<HashMap<String, Object>> items, Activity context, int color) {
            this.items = items;
            this.context = context;
            this.color = color;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Inflates without attaching to the parent; the RecyclerView attaches the row itself.
         */
        public RowHolder createRowHolder(ViewGroup viewGroup, int i) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_weather_adapter, viewGroup, false);

            return new RowHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            RowHolder vh = (RowHolder) viewHolder;
            bindRow(vh, i);
        }

        public void bindRow(final RowHolder holder, final int position) {

            holder.titleText.setText(items.get(position).get("title").toString());
            holder.valueText.setText(items.get(position).get("data").toString());

            // Animates only when moving past the last bound row. Binding 0, 1, 2 animates all
            // three; scrolling back to 1 does not and sets lastPosition to 1, so 2 animates again
            // on the way down.
            if (position > lastPosition) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_recycler);
                holder.itemView.startAnimation(animation);
            }
            lastPosition = position;
            holder.titleText.setTextColor(color);
            // The tint is set on the ImageView itself, so it still applies to whichever drawable
            // is set below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.iconView.setImageTintList(ColorStateList.valueOf(color));

            } else {
                holder.iconView.setColorFilter(color);
            }
            // Unit text and icon are reset on every bind because holders are reused and may still
            // show a previous row's unit or icon.
            holder.unitText.setText("");
            holder.iconView.setImageResource(R.drawable.ic_info_outline_white_24dp);
            // A title equal to the temp string gets the thermometer whatever its icon key; only
            // other rows are matched by icon key.
            if (items.get(position).get("title").toString().equals(getString(R.string.temp))) {
                holder.iconView.setImageResource(R.drawable.ic_thermometer_white_24dp);
            } else if (items.get(position).get("icon").toString().equals("toggle-switch-on")) {
                holder.iconView.setImageResource(R.drawable.ic_toggle_switch_white_24dp);

            } else if (items.get(position).get("icon").toString().equals("toggle-switch-off")) {
                holder.iconView.setImageResource(R.drawable.ic_toggle_switch_off_white_24dp);
            } else if (items.get(position).get("icon").toString().equals("signal")) {
                holder.iconView.setImageResource(R.drawable.ic_signal_white_24dp);
            } else if (items.get(position).get("icon").toString().equals("flash")) {
                holder.iconView.setImageResource(R.drawable.ic_flash_grey600_48dp);
            } else if (items.get(position).get("icon").toString().equals("av-timer")) {
                holder.iconView.setImageResource(R.drawable.ic_timelapse_grey600_48dp);


            } else if (items.get(position).get("icon").toString().equals("numeric")) {
                holder.iconView.setImageResource(R.drawable.ic_numeric_white_24dp);

            } else if (items.get(position).get("icon").toString().equals("watt")) {
                holder.unitText.setText("W");
                holder.unitText.setTextColor(color);
            } else if (items.get(position).get("icon").toString().equals("ampere")) {
                holder.unitText.setText("A");
                holder.unitText.setTextColor(color);
            }

        }

        /**
         * Holds one row's views, looked up once by id from the row layout so binding avoids
         * repeated searches.
         */
        public class RowHolder extends RecyclerView.ViewHolder {
            protected TextView valueText;
            protected ImageView iconView;
            protected TextView titleText;
            protected TextView unitText;

            public RowHolder(View view) {
                super(view);

                this.valueText = (TextView) view.findViewById(R.id.textView2);
                this.iconView = (ImageView) view.findViewById(R.id.imageView5);
                this.titleText = (TextView) view.findViewById(R.id.textView1);
                this.unitText = (TextView) view.findViewById(R.id.textView17);
            }

        }

        /**
         * Delegates to createRowHolder; every row uses the same layout whatever the view type.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createRowHolder(parent, viewType);
        }

    }

    /**
     * Click callback for the settings sheet, handing over the clicked position and its text;
     * showSettingsSheet acts on the text alone.
     */
    public interface ItemClickListener {
        void onItemClick(int position, String data);
    }
}
