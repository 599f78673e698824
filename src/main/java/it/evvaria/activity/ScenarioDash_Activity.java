/*
 * Shows one scenario, taken from the "data" extra, as a ViewPager of fragment tabs for control,
 * editing, notifications and, only when the scenario has an extended layout, info. The tab strip
 * and the titles are static: hideTabBadge can clear the notification badge without an activity
 * reference, and the static pager adapter reads the titles. onCreate must set tabTitles before the
 * adapter asks for page titles. Back and the home button first pop the fragment back stack and
 * only finish the activity once it is empty.
 */
package it.evvaria.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.evvaria.devices.NotificationFragment;
import it.evvaria.devices.ScenarioFormFragment;
import it.evvaria.devices.ScenarioFragment;
import it.evvaria.devices.ScenarioInfoFragment;
import it.evvaria.model.Scenario_Dash;
import it.evvaria.utils.SlidingTabLayout;

public class ScenarioDash_Activity extends AppCompatActivity {

	static SlidingTabLayout tabLayout;
		ViewPager viewPager;
	static String[] tabTitles;
		Scenario_Dash.Data scenario;
	ScenarioPagerAdapter pagerAdapter;
	ProgressDialog progressDialog;
	ActionBar actionBar;

	@Override
	public void onBackPressed() {
		// The count is read before super pops an entry, so zero means nothing was popped and the
		// activity is closing; the fade transition is applied only then.
		int numIndex = getFragmentManager().getBackStackEntryCount();
		super.onBackPressed();
		if(numIndex==0)
		{
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);  // qui si ottiene questo effetto
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenariodash);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		tabTitles = new String[]{getString(R.string.control), getString(R.string.edit),getString(R.string.not_dash),getString(R.string.info_scenario)};
		progressDialog = new ProgressDialog(this);
		actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		scenario = (Scenario_Dash.Data) getIntent().getSerializableExtra("data");
		actionBar.setTitle(scenario.getNome());
		actionBar.setSubtitle(scenario.getDescription());


		pagerAdapter = new ScenarioPagerAdapter(getFragmentManager(), scenario);


		viewPager = (ViewPager) findViewById(R.id.pager);



		// A limit of 4 covers every page the adapter can report, so no tab fragment is destroyed
		// when the user swipes away from it.
		viewPager.setOffscreenPageLimit(4);

		viewPager.setAdapter(pagerAdapter);

		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);


		tabLayout.setTabViewIds(R.layout.tab_indicator, android.R.id.text1);


		// Set a custom tab strip color
		tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.tab_selected_strip));


		// phones showing an extended layout get tabs that are not evenly distributed
		if(( getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) !=Configuration.SCREENLAYOUT_SIZE_LARGE
				&&( getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) !=Configuration.SCREENLAYOUT_SIZE_XLARGE && scenario.getExtended_layout()!=null )
		{
		tabLayout.setDistributeEvenly(false);}
		else
			tabLayout.setDistributeEvenly(true);
		tabLayout.setViewPager(viewPager);
		// The listener keeps the action bar title set to the scenario name while the pages scroll
		// and the scroll state changes.
		if (tabLayout != null)
		{
			tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{   actionBar.setTitle(scenario.getNome());
				 }

				@Override
				public void onPageSelected(int position)
				{

					// Selecting the fourth tab, the info page, hides the badge view inside that
					// tab.
					if(position==3)
					{
						tabLayout.getTabView().getChildAt(3).findViewById(R.id.b_in_tab).setVisibility(View.GONE);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{

					actionBar.setTitle(scenario.getNome());
				}
			});
		}
		// The third tab, notifications, shows a badge holding the "counter_notif" text when that
		// extra is present; otherwise its badge is hidden.
		if(getIntent().getStringExtra("counter_notif")!=null) {
			LinearLayout tabllayout = (LinearLayout) tabLayout.getTabView();
			tabllayout.getChildAt(2).findViewById(R.id.b_in_tab).setVisibility(View.VISIBLE);
			TextView tv = ((TextView) tabllayout.getChildAt(2).findViewById(R.id.textView1));
			tv.setText("" +
					"" + getIntent().getStringExtra("counter_notif") + "");
		}
		else {
			LinearLayout tabllayout = (LinearLayout) tabLayout.getTabView();
			tabllayout.getChildAt(2).findViewById(R.id.b_in_tab).setVisibility(View.GONE);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// getCurrentFocus can return null when no view has focus; the empty catch ignores
				// that failure and any other while hiding the keyboard.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}catch (Exception e){}
			if(getFragmentManager().getBackStackEntryCount()==0)
			   finish();
			else
				getFragmentManager().popBackStackImmediate();
		}
		// Returns false whether or not home was handled.
		return false;
	}
public static void hideTabBadge()
{
	// Works only after onCreate has set tabLayout. It reaches the badge by child index 2, the
	// notifications tab.
	tabLayout.getTabView().getChildAt(2).findViewById(R.id.b_in_tab).setVisibility(View.GONE);
}

	public static class ScenarioPagerAdapter extends FragmentPagerAdapter {

		Scenario_Dash.Data scenario;

		public ScenarioPagerAdapter(FragmentManager fm, Scenario_Dash.Data scenario) {
			super(fm);
			this.scenario = scenario;
		}

		@Override
		public Fragment getItem(int pos) {
			switch (pos) {

				case 0:
					Fragment f = new ScenarioFragment();
					Bundle b = new Bundle();

					b.putInt("scenarioID", scenario.getId());

					b.putBoolean("isEnabled", scenario.isEnabled());

					b.putBoolean("isManual",scenario.isManualMode());
					b.putBoolean("isRunnable",scenario.isRunnable());





					f.setArguments(b);
					return f;
				case 1:
					f = new ScenarioFormFragment();
					b = new Bundle();
					// The scenario id is left out when the description equals "Custom Scenario",
					// ignoring case, so that form gets only the prototype id. A null description
					// would throw here.
					if(!scenario.getDescription().equalsIgnoreCase("Custom Scenario"))
					{
						b.putString("scenarioID",""+scenario.getId());
					}
					b.putString("scenarioPortID", ""+scenario.getPrototype_id());
					f.setArguments(b);
					return f;
				case 2:
					f = new NotificationFragment();
					b = new Bundle();
					b.putInt("scenarioID", scenario.getId());
					b.putBoolean("details",true);
					f.setArguments(b);
					return f;
				case 3:
					f = new ScenarioInfoFragment();
					b = new Bundle();
					b.putSerializable("extended", scenario);
					f.setArguments(b);
					return f;

			}
			// Reached only for a position above 3; getCount never reports more than four pages.
			return new ScenarioFragment();
		}

		@Override
		public int getCount() {

			// Without an extended layout the count is 3, so the info page and case 3 are never
			// requested.
			if(scenario.getExtended_layout()==null)
			{
				return 3;
			}
			else
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String title = "";
			// v is position plus one, and every case reads tabTitles[position]. For example,
			// position 2 gives v 3 and the third title. Any other position gives an empty string.
			int v = position+1;
			switch (v) {
				case 1:
					title =tabTitles[position];
					break;
				case 2:
					title = tabTitles[position];
					break;
				case 3:
					title = tabTitles[position];
					break;
				case 4:
					title = tabTitles[position];
					break;
			}
			return title;
		}



	}}
