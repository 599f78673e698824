/*
 * A dashboard cell: a RelativeLayout that inflates a layout resource, then tints, badges, dims and
 * animates views found in it by id. populateFromData drives a full refresh from a
 * Scenario_Dash.Data item by calling setcolor, then applyState, then setImage. It then places the
 * item's extended images and texts on a 6-column by 4-row grid inside bdgtop once that layout has
 * been measured. The shared context field must be an Activity, since the constructor and setIcon
 * cast it. setcolorTrans stores the colour string that getColor returns and cross-fades the
 * background to it.
 */
package it.evvaria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.devices.HomeFragment;
import it.evvaria.model.Scenario_Dash;

public class ScenarioCell extends RelativeLayout {

    /**
     * Used for inflation, resource lookup and system services; setcolor, createTintedDrawable and
     * setcolorTrans do nothing when it is null.
     */
    Context context = null;
    /**
     * Last colour string passed to setcolorTrans; null until then.
     */
    String color = null;

    /**
     * The inflated root must be a RelativeLayout and becomes child 0, which setcolor reads back
     * with getChildAt(0); every id the other methods look up must exist inside it.
     */
    public ScenarioCell(Context context, int layout) {
        super(context);
        this.context = context;
        RelativeLayout v = (RelativeLayout) ((Activity) context)
                .getLayoutInflater().inflate(layout, null);
        addView(v);
    }

    /**
     * Fills a fixed 350x350 bitmap with fillColor, then draws the resource over it with DST_IN.
     * That keeps the fill only where the resource is opaque, so the resource's alpha acts as a
     * mask and the result has the resource's size. Pixels of a resource larger than 350 in either
     * direction fall outside the fill and stay transparent. Returns null without a context.
     */
    private Drawable createTintedDrawable(int resId, int fillColor) {

        if (context != null) {
            Resources r = context.getResources();
            Bitmap baseBitmap = BitmapFactory.decodeResource(r, resId);
            // Create a bitmap for the background and draw the background color
            // to it
            Bitmap background = Bitmap.createBitmap(350, 350,
                    Bitmap.Config.ARGB_8888);
            Canvas bgCanvas = new Canvas(background);
            bgCanvas.drawColor(fillColor);

            // Create resulting bitmap using same config as source bitmap
            Bitmap result = Bitmap.createBitmap(baseBitmap.getWidth(),
                    baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Draw the appropriate bitmap and mask to the result canvas
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            resultCanvas.drawBitmap(background, 0, 0, null);
            resultCanvas.drawBitmap(baseBitmap, 0, 0, paint);
            paint.setXfermode(null);
            // Create a new BitmapDrawable and return it
            return new BitmapDrawable(r, result);
        } else {
            return null;
        }
    }

    /**
     * Starts at 80% scale and animates to full size over 800 ms with an overshoot of tension 2, so
     * the cell briefly grows past 100% before settling. setListener(null) drops any listener left
     * on the reused animator.
     */
    public void animateIn() {
        this.setScaleX(0.8f);
        this.setScaleY(0.8f);
        ViewCompat.animate(this).scaleX(1f)
                .scaleY(1f).setInterpolator(new OvershootInterpolator(2f)).setDuration(800).setListener(null)
                .start();
    }

    /**
     * Uses translation, so the offset is added on top of wherever the parent's layout placed the
     * cell.
     */
    public void setPosition(float x, float y) {
        this.setTranslationX(x);
        this.setTranslationY(y);
    }

    /**
     * Inflated through LayoutInflater, so unlike the constructor this needs no Activity; the root
     * must still be a RelativeLayout.
     */
    public void setContentLayout(int layout) {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(context)
                .inflate(layout, null);
        addCenteredView(v);
    }

    /**
     * filtro is -1 for the plain icon, otherwise a colour resource id used to tint it through
     * createTintedDrawable. The icon is sized against a 720x1280 reference screen at 120 px each
     * way, so a 1080x1920 display gives 180x180. Both badge branches add the icon; a non-null bdg
     * also updates the badge.
     */
    public void setIcon(int icon, int filtro, String bdg) {
        this.setGravity(Gravity.CENTER);

        ImageView iv = new ImageView(context);

        if (filtro == -1)
            iv.setImageResource(icon);
        else
            iv.setImageDrawable(createTintedDrawable(icon,
                    getResources().getColor(filtro)));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        int width = (screenWidth * 120)/720;
        height = (height * 120)/1280;
        iv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        if (bdg != null) {
            addCenteredView(iv);
            setBadgeText(bdg);
        } else {
            addCenteredView(iv);

        }
    }


    /**
     * The first child keeps its own layout params. Any later child gets new wrap-content params
     * centred both ways, which replace those already set on the view. A null view is ignored.
     */
    public void addCenteredView(View v) {
        this.setGravity(Gravity.CENTER);
        if (v != null) {
            if (getChildCount() != 0) {
                RelativeLayout.LayoutParams params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(CENTER_VERTICAL);

                addView(v, params);
            } else {
                addView(v);
            }
        }
    }

    /**
     * Requires the inflated layout to contain extended_lay with bdgtop inside it. Each extended
     * item of type img or text gets its own global layout listener on bdgtop, so its size and
     * position are computed only after bdgtop has a measured size. Other types are skipped.
     */
    public void populateFromData(final Scenario_Dash.Data item) {

        final RelativeLayout extended_layout = (RelativeLayout) findViewById(R.id.extended_lay);


        it.evvaria.model.Scenario_Dash.Layout scenario_layout = item
                .getLayout();

        int colore;
        // No background colour falls back to grigio; otherwise Color.parseColor throws on an
        // unparseable string.
        if (scenario_layout.getBg_color() == null)
            colore = getResources().getColor(R.color.grigio);
        else {
            colore = Color.parseColor(scenario_layout.getBg_color());
        }
        setcolor(colore);
        // A disabled item is shown as paused.
        applyState(!item.isEnabled(), item.isRequireGPS(), item.isPausedFromUser());

        // Turns a file name into a drawable name: dashes become underscores and the last four
        // characters are cut, so "fan-on.png" becomes "fan_on". The replace keeps the length, so
        // the bound taken from the original name stays valid.
        setImage("" + scenario_layout.getImage().replace("-", "_").substring(0,scenario_layout.getImage().length()-4));

        final RelativeLayout top_layout = (RelativeLayout) extended_layout
                .findViewById(R.id.bdgtop);


        // Clears views from an earlier call so repeated population does not stack items.
        top_layout.removeAllViews();

        it.evvaria.model.Scenario_Dash.Extended[] extended_Lay = item
                .getExtended_layout();
        for (final it.evvaria.model.Scenario_Dash.Extended extendedItem : extended_Lay) {
            if (extendedItem.getType().equals("img")) {
                ViewTreeObserver vto = top_layout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {
                            // the layout is a grid of 6 columns and 4 rows
                            int width = top_layout.getWidth();
                            // Cell size uses integer division before the float store: a 600x400
                            // bdgtop gives col 100 and row 100, so colspan 2 and rowspan 1 make a
                            // 200x100 view.
                            int gridColumns = 6;
                            float col = width / gridColumns;
                            int height = top_layout.getHeight();
                            int gridRows = 4;
                            float row = height / gridRows;
                            int spanWidth = (int) (col * Integer.parseInt(extendedItem.getColspan()));
                            int spanHeight = (int) (row * Integer.parseInt(extendedItem.getRowspan()));
                            ImageView iv = new ImageView(context);

                            // Any value containing "http" is loaded by Glide; anything else is
                            // taken as a drawable file name and converted as for the scenario
                            // image.
                            if (extendedItem.getValue().contains("http")) {
                                com.bumptech.glide.Glide.with(context)
                                        .load(extendedItem.getValue())
                                        .into(iv);

                            } else {
                                // Failures in the name lookup are swallowed, so the view is still
                                // added and positioned, only without an image.
                                try {
                                    Resources res = getResources();
                                    int resID = res.getIdentifier("" + extendedItem.getValue().replace("-", "_").substring(0,extendedItem.getValue().length()-4), "drawable", context.getPackageName());

                                    iv.setImageResource(resID);
                                } catch (Exception e) {

                                }
                            }
                            iv.setLayoutParams(new LinearLayout.LayoutParams(
                                    spanWidth, spanHeight));
                            top_layout.addView(iv);

                            // startCell counts left to right, then top to bottom, over 6 columns:
                            // cell 8 sits in column 2, row 1, so with 100 px cells the offset is
                            // (200, 100).
                            iv.setTranslationX((((extendedItem
                                    .getStartCell() % 6)) * col));
                            iv.setTranslationY((((extendedItem
                                    .getStartCell() / 6)) * row));

                            // The listener removes itself after one run so the item is added only
                            // once; the older method name is used below Jelly Bean.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                                top_layout.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                top_layout.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        } catch (Exception e) {

                            // On any failure, such as a non-numeric span or a null field, the
                            // listener is still removed and the item is dropped.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {


                                top_layout.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {

                                top_layout.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });
            } else if (extendedItem.getType().equals("text")) {
                ViewTreeObserver vto = top_layout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {

                            // the layout is a grid of 6 columns and 4 rows
                            int width = top_layout.getWidth();
                            // Same grid computation as for images: 6 columns and 4 rows of
                            // bdgtop's measured size.
                            int gridColumns = 6;
                            float col = width / gridColumns;
                            int height = top_layout.getHeight();
                            int gridRows = 4;
                            float row = height / gridRows;
                            int spanWidth = (int) (col * Integer.parseInt(extendedItem.getColspan()));
                            int spanHeight = (int) (row * Integer.parseInt(extendedItem.getRowspan()));

                            AutoResizeTextView text = new AutoResizeTextView(context);

                            text.setText(extendedItem.getValue());
                            text.setMinTextSize(6);
                            // Without a style the text keeps the view's default colour and
                            // gravity. With a style, the colour goes through Color.parseColor, and
                            // a null decoration or alignment throws, which the catch turns into a
                            // dropped item.
                            if (extendedItem.getStyle() != null) {
                                text.setTextColor(Color.parseColor(extendedItem
                                        .getStyle().getColor()));

                                if (extendedItem.getStyle().getDecoration()
                                        .equalsIgnoreCase("bold")) {
                                    text.setTypeface(null, Typeface.BOLD);
                                } else if (extendedItem.getStyle().getDecoration()
                                        .equalsIgnoreCase("italic")) {

                                    text.setTypeface(null, Typeface.ITALIC);
                                } else if (extendedItem.getStyle().getDecoration()
                                        .equalsIgnoreCase("underline")) {

                                    // For underline the value is rendered as HTML, so any markup
                                    // it carries takes effect.
                                    text.setText(Html.fromHtml("" + extendedItem.getValue() + ""));
                                }
                                // Any alignment other than right or left centres the text.
                                if (extendedItem.getStyle().getTextAlign()
                                        .equalsIgnoreCase("right")) {
                                    text.setGravity(Gravity.RIGHT);
                                } else if (extendedItem.getStyle().getTextAlign()
                                        .equalsIgnoreCase("left")) {
                                    text.setGravity(Gravity.LEFT);
                                } else {
                                    text.setGravity(Gravity.CENTER);
                                }

                                if (extendedItem.getStyle().isSingleLine())
                                    text.setSingleLine();
                            }
                            text.setTextSize(80);
                            text.setLayoutParams(new LinearLayout.LayoutParams(
                                    spanWidth, spanHeight));

                            top_layout.addView(text);

                            // Placed by startCell on the same 6-column grid as images.
                            text.setTranslationX(((extendedItem.getStartCell() % 6) * col));
                            text.setTranslationY(((extendedItem.getStartCell() / 6) * row));

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                                top_layout.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {

                                top_layout.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }

                        } catch (Exception e) {

                            // As in the image branch, the listener is removed even when building
                            // the view fails.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {


                                top_layout.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {

                                top_layout.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * A count of "0" hides the badge container and any other text shows it. The inner TextView is
     * made visible and given the text even when its container is hidden. Null leaves the badge
     * unchanged.
     */
    public void setBadgeText(String bdg) {
        if (bdg != null) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.bdgrel);
            if (!bdg.equals("0")) {
                rl.setVisibility(View.VISIBLE);
            } else {
                rl.setVisibility(View.GONE);
            }
            TextView textBadget = (TextView) rl.findViewById(R.id.textView1);
            textBadget.setVisibility(View.VISIBLE);

            textBadget.setText(bdg);
        }
    }

    /**
     * A null colour falls back to grigio; otherwise the string must be parseable by
     * Color.parseColor.
     */
    public void setSubtitle(String pcolor, String subtitle) {

        TextView name = (TextView) findViewById(R.id.textView2);

        name.setTextColor((pcolor == null) ? getResources().getColor(R.color.grigio) : Color
                .parseColor(pcolor));

        name.setText(subtitle);
    }


    /**
     * Paused shows the pause overlay, or the manual icon when manual is set, dims to 60%, greys
     * both hexagon images and shrinks the cell to 90%. Not paused with require_gps checks
     * location; not paused without it hides the overlay and restores full opacity.
     */
    public void applyState(boolean pause, boolean require_gps, boolean manual) {

        if (pause == true) {
            findViewById(R.id.imageView_pause_scenario_cell).setVisibility(
                    View.VISIBLE);

            ((ImageView) findViewById(R.id.imageView_pause_scenario_cell))
                    .setImageResource(manual == true ? R.drawable.manual_mode
                            : R.drawable.pause);

            findViewById(R.id.esternorel).setAlpha(0.6f);
            findViewById(R.id.bdgtop).setAlpha(0.6f);
            ((ImageView) findViewById(R.id.imageView1)).setColorFilter(getResources()
                    .getColor(R.color.grigiochiaro));
            ((ImageView) findViewById(R.id.imageView_interno)).setColorFilter(getResources()
                    .getColor(R.color.grigiochiaro));

            this.setScaleX(0.9f);
            this.setScaleY(0.9f);

        } else {
            // When location is usable nothing below changes the views, so the overlay and alpha
            // keep what an earlier call set.
            if (require_gps) {
                final LocationManager manager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // Location counts as unavailable when neither network nor GPS provider is on, when
                // the stored position_enabled flag is false (true if never stored), or when fine
                // location permission is missing.
                if (!(manager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER))
                        || !context
                        .getSharedPreferences("EVVARIA",
                                Context.MODE_PRIVATE).getBoolean(
                        "position_enabled", true)
                        || android.support.v4.app.ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // Sets a static flag on HomeFragment and stores position_enabled as false
                    // synchronously with commit. Because this check reads that flag, later calls
                    // keep showing the location-off state until position_enabled is set back to
                    // true.
                    HomeFragment.promptAllowed = true;
                    context
                            .getSharedPreferences("EVVARIA",
                                    Context.MODE_PRIVATE).edit()
                            .putBoolean("position_enabled", false).commit();

                    findViewById(R.id.imageView_pause_scenario_cell)
                            .setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.imageView_pause_scenario_cell))
                            .setImageResource(R.drawable.ic_map_marker_off_white_36dp);
                    // Dimmed further, to 20%, than the paused state.
                    findViewById(R.id.esternorel).setAlpha(0.2f);
                    findViewById(R.id.bdgtop).setAlpha(0.2f);
                    ((ImageView) findViewById(R.id.imageView1)).setColorFilter(getResources()
                            .getColor(R.color.grigiochiaro));
                    ((ImageView) findViewById(R.id.imageView_interno)).setColorFilter(getResources()
                            .getColor(R.color.grigiochiaro));

                    return;
                }
            } else {
                // Only the overlay and alpha are reset here; grey filters are replaced by
                // setcolor, which populateFromData calls before this method.
                findViewById(R.id.imageView_pause_scenario_cell).setVisibility(
                        View.GONE);
                findViewById(R.id.esternorel).setAlpha(1f);
                findViewById(R.id.bdgtop).setAlpha(1f);
            }
        }
    }

    /**
     * Returns what setcolorTrans last stored; setcolor does not change it.
     */
    public String getColor() {
        return color;
    }

    /**
     * Same as populateFromData.
     */
    public void setExtended_Lay(Scenario_Dash.Data data) {
        populateFromData(data);
    }

    /**
     * image is a drawable name without extension; getIdentifier returns 0 when no such drawable
     * exists. The white filter replaces the drawable's own colours.
     */
    public void setImage(String image) {
        ImageView cella = (ImageView) findViewById(R.id.imageView_icona);
        cella.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.bianco));
        Resources res = getResources();
        int resID = res.getIdentifier(image , "drawable", context.getPackageName());
        cella.setImageResource(resID);
    }

    /**
     * Passing false changes nothing, so it cannot undo an earlier true; the dimming and 90% scale
     * match the paused state of applyState.
     */
    public void setManual(boolean manual) {
        if (manual) {
            findViewById(R.id.imageView_manual_scenario_cell).setVisibility(
                    View.VISIBLE);

            ((ImageView) findViewById(R.id.imageView_pause_scenario_cell))
                    .setImageResource(R.drawable.manual_mode);
            findViewById(R.id.esternorel).setAlpha(0.6f);
            findViewById(R.id.bdgtop).setAlpha(0.6f);
            ((ImageView) findViewById(R.id.imageView1)).setColorFilter(getResources()
                    .getColor(R.color.grigiochiaro));
            ((ImageView) findViewById(R.id.imageView_interno)).setColorFilter(getResources()
                    .getColor(R.color.grigiochiaro));

            this.setScaleX(0.9f);
            this.setScaleY(0.9f);
        }
    }

    /**
     * Tints the outer hexagon and the inner image with pcolor and the border white, replacing any
     * grey filter set by applyState or setManual. Child 0 must be the layout inflated by the
     * constructor.
     */
    public void setcolor(int pcolor) {

        if (context != null) {
            RelativeLayout rel = (RelativeLayout) getChildAt(0);
            ((ImageView)rel.findViewById(R.id.imageView1)).setColorFilter(pcolor);


            RelativeLayout innerLayout = (RelativeLayout) rel.findViewById(R.id.relativeLayoutinterno);
            ImageView iv = (ImageView) innerLayout.findViewById(R.id.imageView_border);
            ((ImageView) innerLayout.findViewById(R.id.imageView_interno))
                    .setColorFilter(pcolor);

            iv.setColorFilter(Color.WHITE);
        }
    }


    /**
     * The colour string is stored for getColor and must be parseable by Color.parseColor. A bitmap
     * filled with it and sized like hexagon_gray is masked by that image with DST_IN, as in
     * createTintedDrawable, giving a hexagon in that colour.
     */
    public void setcolorTrans(String color) {

        if (context != null) {
            this.color = color;
            Resources r = context.getResources();
            Bitmap baseBitmap = BitmapFactory.decodeResource(r,
                    R.drawable.hexagon_gray);
            // Create a bitmap for the background and draw the background color
            // to it
            Bitmap background = Bitmap.createBitmap(baseBitmap.getWidth(),
                    baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bgCanvas = new Canvas(background);
            bgCanvas.drawColor(Color.parseColor(color));
            // Create resulting bitmap using same config as source bitmap
            Bitmap result = Bitmap.createBitmap(baseBitmap.getWidth(),
                    baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Draw the appropriate bitmap and mask to the result canvas
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            resultCanvas.drawBitmap(background, 0, 0, null);
            resultCanvas.drawBitmap(baseBitmap, 0, 0, paint);

            paint.setXfermode(null);
            // Create a new BitmapDrawable
            Drawable drawable = new BitmapDrawable(r, result);

            // A cell without a background yet fades in from transparent.
            Drawable[] fadeLayers = {getBackground() != null ? getBackground() : new ColorDrawable(Color.TRANSPARENT), drawable};

            // Cross-fades over 2000 ms from the current background to the new hexagon.
            TransitionDrawable trans = new TransitionDrawable(fadeLayers);


            setBackgroundDrawable(null);
            setBackgroundDrawable(trans);
            trans.startTransition(2000);

            // After the same 2000 ms the transition is swapped for the plain drawable, so the old
            // background is no longer held as a layer; the one-second tick does nothing.
            CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    setBackgroundDrawable(drawable);
                }
            };
            countDownTimer.start();

        }

    }
}
