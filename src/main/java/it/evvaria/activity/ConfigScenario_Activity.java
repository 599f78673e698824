package it.evvaria.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import it.evvaria.devices.ScenarioListFragment;
import it.evvaria.fragments.scenario.ScenarioNameFragment;
import it.evvaria.utils.AppUtils;

/**
 * New scenario wizard, started by HomeFragment for request 11. Page 0 asks the name
 * (ScenarioNameFragment keeps scenarioName in step with its field), page 1 lists the scenario
 * prototypes (ScenarioListFragment). Picking a prototype starts Create_Custom_Activity for request
 * 2 from this activity; its RESULT_OK is passed back so that the dashboard reloads.
 */
public class ConfigScenario_Activity extends AppCompatActivity {

	/**
	 * Name typed on page 0; ScenarioListFragment sends it to Create_Custom_Activity as "name".
	 */
	public static String scenarioName;

	static String[] tabTitles;
	ViewPager viewPager;
	Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_scenario_);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.add_title);

		// A new scenario starts unnamed, as its name field does.
		if (savedInstanceState == null)
			scenarioName = "";

		tabTitles = new String[]{getString(R.string.config_scenario_name_tab), getString(R.string.config_scenario_type_tab)};

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new ConfigScenarioPagerAdapter(getFragmentManager()));
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

		nextButton = (Button) findViewById(R.id.button_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The prototype list is reached only once the scenario has a name.
				if (position == 1 && (scenarioName == null || scenarioName.trim().length() == 0)) {
					viewPager.setCurrentItem(0);
					if (ScenarioNameFragment.nameField != null) {
						ScenarioNameFragment.nameField.setError(getString(R.string.noempty));
						ScenarioNameFragment.nameField.requestFocus();
					}
					return;
				}
				AppUtils.hideKeyboard(ConfigScenario_Activity.this);
				nextButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2: the scenario made from the picked prototype was saved.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the prototype list returns to the name page.
		if (viewPager.getCurrentItem() == 1) {
			viewPager.setCurrentItem(0);
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			AppUtils.hideKeyboard(this);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Page 0 the name, page 1 the prototype list.
	 */
	public static class ConfigScenarioPagerAdapter extends FragmentPagerAdapter {

		public ConfigScenarioPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			if (pos == 0)
				return new ScenarioNameFragment();
			return new ScenarioListFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}
}
