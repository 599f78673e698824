/*
 * Shows a three-tab pager for editing a bulb actuator's configuration: a color wheel, a
 * white-temperature slider with a preset list, and a grid of timed effects. Each tab writes into
 * the shared static Edit_Actuator_Activity.configuration and then calls the activity's
 * sendConfiguration. That method packs the configuration with the bee_id and id intent extras and
 * sends it through CommandSender. The wheel and slider tabs debounce with a one-second
 * CountDownTimer, so only the last value of a drag is sent. The effect tab sends at once when its
 * dialog is confirmed or its reset view is tapped.
 */
package it.evvaria.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynodex.colopickerview.ColorListener;
import com.cynodex.colopickerview.ColorPickerView;
import com.cynodex.colopickerview.ColorSeekBar;

import it.evvaria.command.CommandSender;
import it.evvaria.model.Actuators;

import java.util.ArrayList;
import java.util.Arrays;

public class BulbColorPicker extends AppCompatActivity {

    /**
     * The adapter that provides the fragments for each of the sections.
     */
    SectionsPagerAdapter sectionsAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager viewPager;



    /**
     * Reads the shared configuration at call time rather than a copy, so whatever any tab wrote
     * last is what goes out; missing bee_id or id extras fall back to 0.
     */
    protected void sendConfiguration(){
        Actuators.Data  data = new Actuators.Data();
        data.setBeeID(getIntent().getIntExtra("bee_id",0));
        data.setId(getIntent().getIntExtra("id", 0));
        data.setConfiguration(Edit_Actuator_Activity.configuration);
        CommandSender sender = new CommandSender(BulbColorPicker.this);
        sender.sendActuatorCommand(data,1.0f,null,false);
    }

    @Override
    public void onBackPressed() {
        // Finishing here sends nothing on exit, so the bulb keeps only the values the tabs already
        // sent.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulb_color_picker);



        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsAdapter);


        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The two listeners keep tabs and pages in step both ways: swiping selects the matching
        // tab, and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));


    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            Log.d("FINISH","FINISH 1");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A fragment showing one section of the color picker.
     */
    public static class ColorFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Pending debounce timer, shared by this fragment's wheel and slider listeners; it is set
         * back to null when it fires.
         */
        CountDownTimer colorTimer;

        private ColorListener colorListener = new ColorListener() {
            @Override
            public void onColorSelected(int selectedColor, boolean isAutoSelect) {
                int [] rgb = {255,255,255,0};

                // Red, green and blue are shifted out of the packed int and alpha is dropped,
                // leaving the fourth slot at 0; for example 0xFF336699 becomes [51, 102, 153, 0].
                rgb[0] = (selectedColor>>16) & 0xFF;
                rgb[1] = (selectedColor>>8) & 0xFF;
                rgb[2] = (selectedColor) & 0xFF;

                Log.d("COLOR SELECTED " + isAutoSelect, "" + Arrays.toString(rgb) );

                // Repeats of the last color and the value 0 are not stored. Mode 0 is also what
                // makes the effect grid highlight no cell, so picking a wheel color leaves any
                // effect.
                if(lastColor != selectedColor && selectedColor !=0)
                {
                    lastColor = selectedColor;
                    Edit_Actuator_Activity.configuration.setColor(rgb);
                    Edit_Actuator_Activity.configuration.setRandom(0);
                    Edit_Actuator_Activity.configuration.setMode(0);
                }

                // Each event cancels the previous timer, so events at 0, 400 and 900 ms send once,
                // at about 1900 ms. The timer restarts even when the color was filtered out above.
                if(colorTimer!=null) colorTimer.cancel();

                colorTimer = new CountDownTimer(1000, 500) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        BulbColorPicker act = (BulbColorPicker) ColorFragment.this.getActivity();
                        // getActivity returns null once the fragment is detached, and then nothing
                        // is sent.
                        if (act != null) act.sendConfiguration();
                        colorTimer =null;
                    }
                }.start();



            }
        };
        private ColorPickerView colorPickerView ;
        /**
         * Static, so one value is shared by every ColorFragment in the pager, and the wheel and
         * slider tabs compare against each other's last color.
         */
        private static int lastColor;
        private View rootView;

        /**
         * Kept public and empty so the framework can recreate the fragment, which then finds its
         * section again in the arguments Bundle.
         */
        public ColorFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static ColorFragment newInstance(int sectionNumber) {
            ColorFragment fragment = new ColorFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_bulb_color_picker, container, false);
            colorPickerView = (ColorPickerView) rootView.findViewById(R.id.colorPickerView);
            colorPickerView.setColorListener(colorListener);


            // Section numbers come from SectionsPagerAdapter as 1 to 3; any other value leaves
            // only the color wheel with its listener and no label text.
            switch(getArguments().getInt(ARG_SECTION_NUMBER)){
                case 1:
                    TextView textView = (TextView) rootView.findViewById(R.id.section_label);
                    textView.setText("Seleziona il colore della tua lampadina, una volta scelta la lampadina cambier\u00e0 automaticamente colore per anteprima");

                    break;


                case 2:
                    TextView textViewK = (TextView) rootView.findViewById(R.id.section_label);
                    textViewK.setText("Imposta i gradi Kelvin della tua lampadina, dal bianco caldo al bianco freddo. Una volta scelta la lampadina cambier\u00e0 automaticamente colore per anteprima");

                    colorPickerView.setVisibility(View.GONE);

                    final ColorSeekBar colorSlider = (ColorSeekBar) rootView.findViewById(R.id.colorSlider);
                    final  Spinner spinner =  (Spinner) rootView.findViewById(R.id.white_spinner);
                    spinner.setVisibility(View.VISIBLE);
                    String[] items = new String[]{
                            "Candela",
                            "Luce Solare Alba/Tramonto",
                            "Tungsteno 100W",
                            "Tubo Fluorescente Warm White",
                            "Lampada Alogena",
                            "Luce della Luna",
                            "Luce a led bianca",
                            "Bianco Neutro",
                            "Tubo fluorescente daylight",
                            "Cielo Nuvoloso",
                            "Tubo Fluorescente Sky White",
                            "Cielo Limpido"
                    };
                    // Serves both as the slider's gradient seeds and as the spinner lookup:
                    // picking spinner entry n moves the slider to kelvinColor[n].
                    int [] kelvinColor ={
                            0xFFFF8C27,
                            0xFFFF952C,
                            0xFFFFB470,
                            0xFFFFDBAC,
                            0xFFFFEECB,
                            0xFFFFF8E0,
                            0xFFFFFAEB,
                            0xFFFFFAF0,
                            0xFFFFFFFF,
                            0xFFF9FBFF,
                            0xFFEAF2FF,
                            0xFFD5E6FF,
                            0xFF429FFF
                    };
                    spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
                    colorSlider.setVisibility(View.VISIBLE);


                    colorSlider.setBarHeight(50);
                    colorSlider.setColorSeeds(kelvinColor);

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Moving the slider programmatically is expected to fire its color
                            // listener, which then stores and debounces the value like a drag.
                            colorSlider.setColor(kelvinColor[position]);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });



                    colorSlider.setShowAlphaBar(true);
                    colorSlider.setThumbHeight(20);
                    colorSlider.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
                        @Override
                        public void onColorChange(int i, int alpha, int color) {

                            //convert RGBA to RGBW
                            int [] rgbw = {255,255,255,0};
                            // Unlike the wheel, the slider's alpha fills the fourth slot as the
                            // white channel; for example color 0xFFFFAA33 with alpha 128 gives
                            // [255, 170, 51, 128].
                            rgbw [0] = (color>>16) & 0xFF;
                            rgbw [1] = (color>>8) & 0xFF;
                            rgbw [2] = (color) & 0xFF;
                            rgbw [3] = alpha ;

                            Log.d("COLOR SELECTED ", "" + Arrays.toString(rgbw));

                            // Mode is left unchanged here, so an active effect stays selected and
                            // runs with the new color.
                            if(lastColor != color && color !=0)
                            {
                                lastColor = color;
                                Edit_Actuator_Activity.configuration.setColor(rgbw);
                                Edit_Actuator_Activity.configuration.setRandom(0);
                            }

                            if(colorTimer!=null) colorTimer.cancel();

                            colorTimer = new CountDownTimer(1000, 500) {
                                @Override
                                public void onTick(long l) {

                                }

                                @Override
                                public void onFinish() {
                                    // A detached fragment's null activity ends in the caught
                                    // exception, so nothing is sent and the timer is still
                                    // cleared.
                                    try {
                                        BulbColorPicker act = (BulbColorPicker) ColorFragment.this.getActivity();
                                        act.sendConfiguration();
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    colorTimer =null;
                                }
                            }.start();


                        }
                    });




                    break;


                case 3:


                    TextView textViewEffect = (TextView) rootView.findViewById(R.id.section_label);
                    textViewEffect.setText("Imposta l'effetto da impostare alla tua lampadina. Una volta scelto la lampadina avvier\u00e0 l'effetto per anteprima");

                    colorPickerView.setVisibility(View.GONE);

                    final GridView  gridLayout =     (GridView) rootView.findViewById(R.id.effectsLayout);

                    View reset = rootView.findViewById(R.id.resetEffects);
                    reset.setVisibility(View.VISIBLE);

                    // Three columns hold the three effects, one row in total.
                    gridLayout.setNumColumns(3);
                    gridLayout.setVisibility(View.VISIBLE);

                    ArrayList<String> effects = new ArrayList<String>();
                    effects.add("Intermittente");
                    effects.add("Stroboscopica");
                    effects.add("Cromoterapia");

                    final LayoutInflater layoutInflater = (LayoutInflater)getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // getCount follows the effects list, and its positions 0 to 2 are the ones the
                    // Ok handler maps to modes 1 to 3.
                    final BaseAdapter adapter = new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return effects.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return position;
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }

                        // A fresh cell is inflated on every call, ignoring convertView, so each
                        // redraw re-reads the mode. The active test compares mode minus one to the
                        // position: mode 1 lights cell 0, mode 3 lights cell 2, and mode 0 lights
                        // none.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // inflate the layout
                            View cview =layoutInflater.inflate(R.layout.hexagongrid, parent, false);
                            // highlight the effect that is currently active
                            if(Edit_Actuator_Activity.configuration.getMode()-1 ==position)
                                ((ImageView) cview.findViewById(R.id.hexagon)).setColorFilter(getContext().getResources().getColor(R.color.bludone));
                            TextView tview = (TextView)cview.findViewById(R.id.hexagon_text);
                            tview.setText(effects.get(position));
                            return cview;

                        }
                    };

                    reset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Clears the effect and the random flag, sends at once without
                            // debounce, then redraws the grid so no cell stays highlighted.
                            Edit_Actuator_Activity.configuration.setMode(0);
                            Edit_Actuator_Activity.configuration.setRandom(0);
                            BulbColorPicker bcp = (BulbColorPicker) ColorFragment.this.getActivity();
                            bcp.sendConfiguration();
                            adapter.notifyDataSetChanged();

                        }
                    });


                    gridLayout.setAdapter(adapter);

                    gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                            // A tap only opens a period dialog; the configuration changes only on
                            // Ok, and Cancel leaves it as it was.
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ColorFragment.this.getActivity());
                            builder.setTitle(R.string.period);

                            final LinearLayout container = new LinearLayout(ColorFragment.this.getActivity());
                            container.setWeightSum(4);
                            container.setOrientation(LinearLayout.VERTICAL);
                            container.setPadding(20,20,20,20);
                            container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            final SeekBar bar = new SeekBar(ColorFragment.this.getActivity());
                            int maxValue = 12;
                            // The label below reads progress as milliseconds, so the maximum of
                            // 120000 shows as 120.0 s.
                            bar.setMax(maxValue*10000);

                            LinearLayout.LayoutParams seekParam = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT );
                            seekParam.setMargins(20,20,20,20);
                            seekParam.gravity = Gravity.END;
                            bar.setLayoutParams(seekParam);
                            // Starts from the stored period, so the dialog shows the last
                            // confirmed value whichever effect is tapped.
                            bar.setProgress(Edit_Actuator_Activity.configuration.getPeriod());


                            final TextView periodText = new TextView(ColorFragment.this.getActivity());
                            periodText.setText(String.format("%.1f s",bar.getProgress()/(float)1000));

                            periodText.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT ));

                            container.addView(periodText);
                            container.addView(bar);

                            builder.setView(container);


                            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                    // Clamps to 300, which shows as 0.3 s. setProgress fires this
                                    // listener again with 300, and that call just refreshes the
                                    // label.
                                    if(i<300) seekBar.setProgress(300);

                                    periodText.setText(String.format("%.1f s",bar.getProgress()/(float)1000));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });


                            builder .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The period is stored before the mode, so each effect gets
                                    // the same value in milliseconds, for example 2500 for 2.5 s.
                                    Edit_Actuator_Activity.configuration.setPeriod(bar.getProgress());

                                    // Cell 0 maps to mode 1, cell 1 to mode 2, and cell 2 to mode
                                    // 3. Only mode 3 turns random on and overwrites the color with
                                    // [255, 255, 255, 255].
                                    switch(position)
                                    {
                                        case 0:
                                            Edit_Actuator_Activity.configuration.setMode(1)   ;
                                            Edit_Actuator_Activity.configuration.setRandom(0);
                                            ((BulbColorPicker) ColorFragment.this.getActivity()).sendConfiguration();
                                            break;

                                        case 1:
                                            Edit_Actuator_Activity.configuration.setMode(2)   ;
                                            Edit_Actuator_Activity.configuration.setRandom(0);
                                            ((BulbColorPicker) ColorFragment.this.getActivity()).sendConfiguration();
                                            break;
                                        case 2:
                                            Edit_Actuator_Activity.configuration.setMode(3)   ;
                                            Edit_Actuator_Activity.configuration.setRandom(1);
                                            Edit_Actuator_Activity.configuration.setColor(new int[]{255, 255, 255, 255});
                                            ((BulbColorPicker) ColorFragment.this.getActivity()).sendConfiguration();
                                            break;
                                    }

                                    // Redraws so the highlight moves to the cell that was just
                                    // confirmed.
                                    adapter.notifyDataSetChanged();




                                }

                            });
                            builder .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            builder.show();

                        }
                    });



                    break;
            }


            return rootView;
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if(item.getItemId() == android.R.id.home) {
                Log.d("FINISH","FINISH 2");
                // Same home handling as the activity, for a menu item routed to this fragment.
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * getItem maps pager position 0 to 2 onto section numbers 1 to 3, and getCount reports three
     * pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }



        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position yet,
            // so each section is built once and then reused.
            return ColorFragment.newInstance(position + 1);


        }

        @Override
        public int getCount() {
            return 3;
        }



    }

}
