/*
 * Shows the details of one gate device, passed in by the launching Intent as a serialized object
 * under "smartgate". onCreate reads that object, tints the collapsing app bar (with a circular
 * reveal on Lollipop and later), builds a list of title/data maps and hands it to the inner
 * InfoAdapter, which shows one row per map. After a delayed bounce, the floating button opens a
 * bottom-sheet menu that starts other screens or the rename dialog. Renaming updates the title and
 * the gate in memory, sets it as the activity result and sends the new label to the server on a
 * background task. The gate field is set in onCreate, and the menu, rename and row-click code all
 * read it.
 */
package it.evvaria.activity.gatebee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.activity.Install_Modules_Activity;
import it.evvaria.activity.Programming_Mode_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.Smart_Gate_Adv_Sett;
import it.evvaria.activity.Upgrade_Firm_Activity;
import it.evvaria.activity.smartbee.Details_Smart_Bee_Activity;
import it.evvaria.activity.smartbee.SmartBeeAdapter;
import it.evvaria.api.ApiClient;
import it.evvaria.model.SmartGate;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Details_Smart_Gate_Activity extends AppCompatActivity {

    RecyclerView listView;
    /**
     * Filled once in onCreate from the Intent; the rename dialog changes its label in place and
     * hands the same object back as the activity result.
     */
    SmartGate.DatiSmartGate gate;
    private AppBarLayout appBarLayout;
    /**
     * Each map has "title" (shown, and also compared by InfoAdapter to choose the row's
     * behaviour), "data" (the subtitle, which may be null) and, for some rows, a Boolean "info".
     */
    private List<HashMap<String, Object>> infoItems;
    CollapsingToolbarLayout collapsingToolbar;

    /**
     * Base colour for the backdrop, app bar and toolbar; the status bar, button and row titles use
     * darkenColor(tintColor, 0.6f) instead.
     */
    int tintColor = Color.parseColor("#038ab1");

    /**
     * Keeps alpha and multiplies each RGB channel by factor, with the int cast cutting off the
     * fraction; e.g. red 200, green 100, blue 50 with factor 0.6 gives 120, 60, 30.
     */
    public static int darkenColor(int color, float factor)
    {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    /**
     * After 500 ms, makes the view visible and scales it from zero to full size over 300 ms; the
     * overshoot interpolator makes it grow slightly past full size and settle back.
     */
    private void showWithBounce(final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        // Starting from scale 0 hides the view until the animation grows it, so it
                        // does not flash at full size first.
                        view.setScaleX(0);
                        view.setScaleY(0);

                        ViewCompat.animate(view).
                                scaleX(1)
                                .scaleY(1)
                                .setInterpolator(new OvershootInterpolator())
                                .setDuration(300)
                                .setListener(null).start();
                        view.clearAnimation();
                    }
                });
            }
        }, 500);
    }

    /**
     * Builds the option labels, shows them in a RecyclerView inside a bottom sheet and sends each
     * tap to the handler below; there are four fixed options plus Wi-Fi settings when the
     * condition below holds.
     */
    private void showBottomSheetMenu() {
        View view = getLayoutInflater().inflate(R.layout.dialog_modal_bottom_sheet, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recyclerView);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        List<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.name));
        menuItems.add(getString(R.string.adv_sett));
        menuItems.add(getString(R.string.sear_bee));
        menuItems.add(getString(R.string.install));

        final PackageManager packageManager = getPackageManager();

        if (gate.isHasBluetooth() && gate.isHasWifi() && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Wi-Fi settings only when the gate has both radios and the device supports BLE
            menuItems.add(getString(R.string.wifisettings));
        }

        // Most branches fall through to the shared dismiss at the end. The Wi-Fi branch dismisses
        // the sheet itself and returns, and text that matches no branch returns without closing
        // it.
        SmartBeeAdapter adapter = new SmartBeeAdapter(menuItems, new Details_Smart_Bee_Activity.ItemClickListener() {
            @Override
            public void onItemClick(int position, String text) {
                // Items are matched by their displayed, localized text, ignoring case, so their
                // order in menuItems does not matter. Two items with the same text would both run the
                // first matching branch.
                if (text.equalsIgnoreCase(getString(R.string.adv_sett))) {
                    Intent intent = new Intent(Details_Smart_Gate_Activity.this, Smart_Gate_Adv_Sett.class);
                    // The advanced settings screen gets the id, serial, label, firmware version
                    // and the last-version flag.
                    intent.putExtra("id", gate.getId());
                    intent.putExtra("serial", gate.getSerial());
                    intent.putExtra("title", gate.getLabel());
                    intent.putExtra("firmware", gate.getFirmware_version());
                    intent.putExtra("islastversion", gate.isLastVersion());
                    startActivity(intent);
                } else
                    if (text.equalsIgnoreCase(getString(R.string.sear_bee))) {
                        Intent intent = new Intent(Details_Smart_Gate_Activity.this, Programming_Mode_Activity.class);
                        intent.putExtra("serial", gate.getSerial());
                        intent.putExtra("title", gate.getLabel());
                        startActivity(intent);
                    } else
                        if (text.equalsIgnoreCase(getString(R.string.install))) {
                            Intent intent = new Intent(Details_Smart_Gate_Activity.this, Install_Modules_Activity.class);
                            // Here the id goes in as a String under "gatebee_id", unlike the
                            // numeric "id" extra sent to the advanced settings screen.
                            intent.putExtra("gatebee_id", String.valueOf(gate.getId()));
                            startActivity(intent);
                        } else
                            if (text.equalsIgnoreCase(getString(R.string.name))) {
                                showRenameDialog();
                            } else {
                                if (text.equalsIgnoreCase(getString(R.string.wifisettings))) {
                                    dialog.dismiss();
                                    startActivity(new Intent(Details_Smart_Gate_Activity.this, Discovery_Activity.class));
                                }
                                // The return skips the dismiss below, so only the Wi-Fi branch
                                // closes the sheet on this path.
                                return;
                            }

                // Closes the sheet after any of the four main options; for the name option the
                // rename dialog is already open by then.
                dialog.dismiss();
            }

        });

        rv.setAdapter(adapter);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Shows the bees in a list dialog. The adapter holds only the names, and getView reads every
     * other field from the bees list at the same position, so the two must stay the same length
     * and order.
     */
    void showBeesDialog(final List<SmartGate.Bee> bees) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_my_smartbee, R.id.textView1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout1);

                TextView beeName = (TextView) v.findViewById(R.id.textView1);
                TextView beeSerial = (TextView) v.findViewById(R.id.textView2);
                ImageView beeIcon = (ImageView) v.findViewById(R.id.imageView1);
                TextView beeFullName = (TextView) v.findViewById(R.id.textViewcont);

                beeName.setText(bees.get(position).getName());
                beeSerial.setText(bees.get(position).getPrototypeName());
                int[] color = bees.get(position).getColor();
                // getColor must return at least three values, used as red, green and blue.
                beeIcon.setColorFilter(Color.rgb(color[0], color[1], color[2]));
                beeFullName.setText(bees.get(position).getShort_name());

                return v;
            }
        };

        // The added names set the adapter's row count to bees.size(); super.getView puts each name
        // into textView1, and the line above sets it again.
        for (SmartGate.Bee bee : bees) {
            adapter.add(bee.getName());
        }

        dialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        // No click listener is given, so the rows carry no action of their own and only the OK
        // button closes the dialog.
        dialogBuilder.setAdapter(adapter, null);

        dialogBuilder.show();
    }

    /**
     * Shows an edit box filled with the current label. OK applies the new text locally and then
     * sends it to the server; Cancel changes nothing.
     */
    void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Details_Smart_Gate_Activity.this);
        builder.setTitle(getString(R.string.edit));
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.layout, null);
        final EditText editText = (EditText) dialoglayout.findViewById(R.id.editText1);
        editText.setText(gate.getLabel());

        builder.setView(dialoglayout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These local changes are made before the server replies and stay in place
                // whatever it answers.
                collapsingToolbar.setTitle(editText.getText().toString());
                gate.setLabel(editText.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("smartgate", gate);
                // The result is delivered only when this activity finishes, with the changed gate
                // under "smartgate".
                setResult(Activity.RESULT_OK, intent);

                // The new label and the serial go to ApiClient.updateSmartGate off the main
                // thread. If any of the four caught exceptions is thrown, the task is cancelled,
                // so onCancelled runs instead of onPostExecute.
                new AsyncTask<Void, Void, Void>() {
                    JSONObject res;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            ApiClient apiClient = new ApiClient(Details_Smart_Gate_Activity.this);
                            // The text is read again here on the background thread; it is the same
                            // text shown in the title unless the field changed in between.
                            res = apiClient.updateSmartGate(editText.getText().toString(), gate.getSerial());
                        } catch (NullPointerException e) {
                            cancel(true);
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            cancel(true);
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            cancel(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cancel(true);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                            // The reply must contain an "error" object. A non-empty one shows the
                            // failure toast, an empty one counts as success, and a missing key
                            // lands in the JSONException catch without any message.
                            JSONObject error = res.getJSONObject("error");
                            if (error.length() != 0) {
                                Toast.makeText(Details_Smart_Gate_Activity.this, R.string.erroreoper, Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    // Failures while hiding the keyboard are ignored, since the
                                    // rename has already succeeded by then.
                                    AppUtils.hideKeyboard(Details_Smart_Gate_Activity.this);
                                } catch (Exception e) {

                                }
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        // Every cancellation shows the same network-error toast, whichever
                        // exception caused it.
                        Toast.makeText(Details_Smart_Gate_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_smartbee);

        // Everything below reads gate, so the launching Intent must carry this extra.
        gate = (SmartGate.DatiSmartGate) getIntent().getSerializableExtra("smartgate");

        // Hidden at first so that showWithBounce can reveal it with the animation.
        findViewById(R.id.fab_setting).setVisibility(View.GONE);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        getSupportActionBar().setTitle(gate.getLabel());

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_setting);

        listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(llm);

        TextView fullName = (TextView) findViewById(R.id.textViewcont);
        fullName.setText("gb");

        ImageView backdrop = (ImageView) findViewById(R.id.backdrop);

        backdrop.setImageResource(R.drawable.hexagon_gray);

        backdrop.setColorFilter(tintColor);

        // The rows appear in the order they are added: bee count, cloud, device, local IP, remote
        // IP, serial, firmware.
        infoItems = new ArrayList<>();

        infoItems.add(new HashMap<String, Object>() {
            {
                put("title", getResources().getString(R.string.numb_bees));
                // InfoAdapter casts this value to Integer and compares it with 0, so it must be a
                // non-null Integer.
                put("data", gate.getBeeConnected());
            }
        });

        infoItems.add(new HashMap<String, Object>() {
            {
                String aux = new String();
                // A fixed string rather than a resource; InfoAdapter matches this same literal to
                // pick the cloud icon.
                put("title", "Cloud");
                Calendar cal = Calendar.getInstance();
                // The last update is read as milliseconds since the epoch and formatted in the
                // device's default time zone, in day/month/year order with a 24-hour clock.
                cal.setTimeInMillis(gate.getLastUpdate());
                DateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                put("data", getString(R.string.last_conn) + date.format(cal.getTime()));
                // The connection flag decides whether InfoAdapter shows the cloud or the cloud-off
                // icon.
                put("info", gate.isConnected());
            }
        });

        infoItems.add(new HashMap<String, Object>() {
            {
                put("title", getString(R.string.device));
                put("data", Details_Smart_Gate_Activity.this.gate.isLastVersion() ? getString(R.string.is_upd) : getString(R.string.not_is_upd));
                // InfoAdapter reads this flag to make the row a clickable firmware upgrade entry
                // when it is false.
                put("info", Details_Smart_Gate_Activity.this.gate.isLastVersion());
            }
        });

        infoItems.add(new HashMap<String, Object>() {

            {
                put("title", getString(R.string.local_ip));
                put("data", gate.getLocal_ip());
            }

        });

        infoItems.add(new HashMap<String, Object>() {
            {
                put("title", getString(R.string.remote_ip));
                put("data", gate.getIp());
            }
        });

        infoItems.add(new HashMap<String, Object>() {
            {
                put("title", getString(R.string.serial));
                put("data", gate.getSerial());
            }
        });

        infoItems.add(new HashMap<String, Object>() {
            {
                put("title", getString(R.string.vers_firm));
                put("data", gate.getFirmware_version());
            }
        });

        showWithBounce(findViewById(R.id.fab_setting));

        // On Lollipop and later the colours are applied at the start of a circular reveal, after
        // the app bar's first layout; on older versions they are set at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            appBarLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // Removing the listener first makes the reveal run only once, even though
                    // later layouts fire this callback again.
                    v.removeOnLayoutChangeListener(this);

                    fab.setBackgroundTintList(ColorStateList.valueOf(darkenColor(tintColor, 0.6f)));

                    // The reveal is centred on the app bar and grows from 0 to its larger side; a
                    // 1080 by 600 bar ends at radius 1080. It starts after 400 ms and lasts 500
                    // ms.
                    Animator anim = ViewAnimationUtils.createCircularReveal(v, v.getWidth() / 2, v.getHeight() / 2, 0, Math.max(v.getWidth(), v.getHeight()));
                    anim.setDuration(500);
                    anim.setStartDelay(400);


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        getWindow().setStatusBarColor(darkenColor(tintColor, 0.6f));

                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            // The colours are set when the animation starts, so the area being
                            // revealed already shows the tint.
                            appBarLayout.setBackgroundColor(tintColor);
                            toolbar.setBackgroundColor(tintColor);
                            collapsingToolbar.setContentScrimColor(tintColor);
                        }

                    });

                    anim.start();
                }
            });
        else {

            fab.setBackgroundTintList(ColorStateList.valueOf(darkenColor(tintColor, 0.6f)));
            appBarLayout.setBackgroundColor(tintColor);
            toolbar.setBackgroundColor(tintColor);
            collapsingToolbar.setContentScrimColor(tintColor);
        }

        // The adapter gets the darkened tint for row titles and icons.
        listView.setAdapter(new InfoAdapter(infoItems, this, darkenColor(tintColor, 0.6f)));

        findViewById(R.id.fab_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetMenu();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes the screen with any shared-element return transition; the
            // method returns false for every item, including this one.
            supportFinishAfterTransition();
        }

        return false;
    }

    /**
     * Inner, not static, so it can use the activity's gate, string lookups, styled attributes and
     * showBeesDialog. Each row's behaviour is chosen by comparing its title with resource strings
     * or the "Cloud" literal.
     */
    public class InfoAdapter extends RecyclerView.Adapter {

        private List<HashMap<String, Object>> items;
        private Activity activity;
        /**
         * Only rows bound at a higher position than the last bound one are animated. Scrolling
         * down animates new rows, while scrolling back up binds lower positions and skips the
         * animation.
         */
        private int lastPosition = -1;
        private int color;

        public InfoAdapter(List<HashMap<String, Object>> allItems, Activity act, int color) {
            this.items = allItems;
            this.activity = act;
            this.color = color;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((InfoViewHolder) holder, position);
        }

        public InfoViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.row_weather_adapter, parent, false);
            return new InfoViewHolder (v);
        }

        /**
         * The first steps reset the click listener, clickable state, background, colours and icon,
         * because a recycled holder may still carry the settings of another row.
         */
        public void bindItem(InfoViewHolder holder, int position) {
            holder.title.setText(items.get(position).get("title").toString());
            // A null value is shown as an empty subtitle.
            holder.subtitle.setText(items.get(position).get("data") != null ? items.get(position).get("data").toString() : "");
            holder.subtitle.setTextColor(ContextCompat.getColor(activity, R.color.grigio));
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            // Puts back the background captured when the holder was created, in case the ripple
            // set below was left on a reused view.
            ViewCompat.setBackground(holder.itemView, holder.background);

            if (position > lastPosition) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_recycler);
                holder.itemView.startAnimation(animation);
            }

            lastPosition = position;

            holder.title.setTextColor(color);
            holder.icon.clearColorFilter();
            holder.icon.setImageResource(R.drawable.ic_info_outline_white_24dp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.icon.setImageTintList(ColorStateList.valueOf(color));
            else {
                holder.icon.setColorFilter(color);
            }

            // The bee-count row becomes clickable with touch feedback only when the count is above
            // 0; a count of 0 leaves it as a plain row.
            if (items.get(position).get("title").toString().equals(getResources().getString(R.string.numb_bees))) {

                if (((Integer) items.get(position).get("data")) > 0) {

                    // The theme's selectableItemBackground is resolved to a resource id, giving
                    // the row the standard pressed feedback; the TypedArray is then recycled.
                    int[] attrs = new int[]{R.attr.selectableItemBackground};
                    TypedArray typedArray = obtainStyledAttributes(attrs);
                    int backgroundResource = typedArray.getResourceId(0, 0);
                    holder.itemView.setBackgroundResource(backgroundResource);
                    typedArray.recycle();

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBeesDialog(gate.getBees());
                        }
                    });
                } else
                    return;

            } else if (items.get(position).get("title").toString().equals(getString(R.string.device))) {

                // An up-to-date device gets a thumb-up icon. Otherwise the row shows a download
                // icon and a red subtitle, and a tap opens the upgrade screen with the serial,
                // firmware version, label and flag.
                if ((boolean) items.get(position).get("info")) {

                    holder.icon.setImageResource(R.drawable.ic_thumb_up_24dp);

                } else {

                    holder.icon.setImageResource(R.drawable.ic_file_download_24dp);
                    holder.subtitle.setTextColor(Color.RED);

                    int[] attrs = new int[]{R.attr.selectableItemBackground};
                    TypedArray typedArray = obtainStyledAttributes(attrs);
                    int backgroundResource = typedArray.getResourceId(0, 0);
                    holder.itemView.setBackgroundResource(backgroundResource);
                    typedArray.recycle();

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Details_Smart_Gate_Activity.this, Upgrade_Firm_Activity.class);
                            intent.putExtra("serial", gate.getSerial());
                            intent.putExtra("firmware", gate.getFirmware_version());
                            intent.putExtra("title", gate.getLabel());
                            intent.putExtra("islastversion", gate.isLastVersion());
                            startActivity(intent);
                        }
                    });
                }
            } else if (items.get(position).get("title").toString().equals("Cloud")) {

                // A connected gate gets the cloud icon; a disconnected one gets the cloud-off icon
                // with a red colour filter.
                if ((boolean) items.get(position).get("info"))
                    holder.icon.setImageResource(R.drawable.ic_cloud_white_24dp);
                else {
                    holder.icon.setColorFilter(Color.RED);
                    holder.icon.setImageResource(R.drawable.ic_cloud_off_white_24dp);
                }

            } else if (items.get(position).get("title").toString().equals(getString(R.string.serial)))
                holder.icon.setImageResource(R.drawable.ic_numeric_white_24dp);

        }

        /**
         * Looks up the row's views once per inflated view. It keeps the row's original background
         * so that bindItem can restore it after a ripple background has been set on a reused view.
         */
        public class InfoViewHolder extends RecyclerView.ViewHolder {
            protected TextView subtitle;
            protected ImageView icon;
            protected TextView title;
            protected TextView extra;
            protected Drawable background;

            public InfoViewHolder(View v) {
                super(v);
                background = v.getBackground();
                subtitle = (TextView) v.findViewById(R.id.textView2);
                icon = (ImageView) v.findViewById(R.id.imageView5);
                title = (TextView) v.findViewById(R.id.textView1);
                extra = (TextView) v.findViewById(R.id.textView17);
            }
        }
    }

}
