/*
 * Two-tab screen for editing journey planning options: a bit mask of enabled public transport
 * modes and access features, toggled by checkbox rows, plus three spinner choices for walk time,
 * changes and walk speed. Values start from a retained OptionsSnapshot after a configuration
 * change, otherwise from default SharedPreferences, with an "options" intent extra taking priority
 * for the mask. Click and selection handlers only change fields; onBackPressed is where the four
 * values are written back to preferences.
 */
package eu.obsalin.transportlocator;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

public class TransportOptionsManager extends ActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Each enabled mode or feature contributes its modeFlag bit to this mask.
	 */
	int journeyOptions = JourneyPlanViewer.defaultOptions;

	/**
	 * These three hold spinner positions, not minutes, counts or speeds, and are stored as those
	 * indexes.
	 */
	int maxChanges = 2;
	int maxWalkTime = 1;
	int walkSpeed = 1;


	@Override
	public Object onRetainNonConfigurationInstance() {
		// Keeps the values being edited across a configuration change, since they are saved to
		// preferences only on back press.
		return new OptionsSnapshot(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journey_mot_options_dialog);

		OptionsSnapshot lastPageSnapshot = (OptionsSnapshot) getLastNonConfigurationInstance();
		// A snapshot takes priority so edits in progress are not replaced by persisted values
		// after a rotation.
		if (lastPageSnapshot != null) {
			lastPageSnapshot.applyTo(this);
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// If we have options sent through the intent, let them override any that are persisted
			if (getIntent().hasExtra("options"))
				journeyOptions = getIntent().getIntExtra("options", journeyOptions);
			else
				journeyOptions = prefs.getInt("jpOptions", journeyOptions);

			maxWalkTime = prefs.getInt("maxWalkTime", maxWalkTime);
			maxChanges = prefs.getInt("maxChanges", maxChanges);
			walkSpeed = prefs.getInt("walkSpeed", walkSpeed);
		}

		TabHost tabs = (TabHost) findViewById(R.id.dialog_root);
		// setup() must run before addTab because the TabHost comes from findViewById rather than a
		// TabActivity.
		tabs.setup();
		Resources res = getResources();

		TabHost.TabSpec spec = tabs.newTabSpec("tab1");
		spec.setContent(R.id.ptOptionsTab);
		spec.setIndicator(res.getString(R.string.menu_pt_options), res.getDrawable(R.drawable.ic_menu_pt_options));
		tabs.addTab(spec);

		// Set up public transport list
		ListView lv = (ListView) findViewById(R.id.ptListView);
		JourneyOptionAdapter moa = new JourneyOptionAdapter(this, TransportRegistry.transportModes, journeyOptions);
		lv.setAdapter(moa);
		lv.setOnItemClickListener(this);

		spec = tabs.newTabSpec("tab2");
		spec.setContent(R.id.itOptionsTab);
		spec.setIndicator(res.getString(R.string.menu_it_options), res.getDrawable(R.drawable.ic_menu_it_options));
		tabs.addTab(spec);

		// Set up on-foot list
		lv = (ListView) findViewById(R.id.itListView);
		moa = new JourneyOptionAdapter(this, TransportRegistry.accessFeatures, journeyOptions);
		lv.setAdapter(moa);
		lv.setOnItemClickListener(this);

		// Set up Spinners
		Spinner sp = (Spinner) findViewById(R.id.itMaxWalkTime);
		sp.setOnItemSelectedListener(this);
		// The listener is set first, so this selection also reaches onItemSelected with the same
		// index and leaves the field unchanged.
		sp.setSelection(maxWalkTime);

		sp = (Spinner) findViewById(R.id.itMaxChanges);
		sp.setOnItemSelectedListener(this);
		sp.setSelection(maxChanges);

		sp = (Spinner) findViewById(R.id.itWalkSpeed);
		sp.setOnItemSelectedListener(this);
		sp.setSelection(walkSpeed);
	}


	@Override
	public void onBackPressed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = prefs.edit();

		ed.putInt("jpOptions", journeyOptions);
		ed.putInt("maxWalkTime", maxWalkTime);
		ed.putInt("maxChanges", maxChanges);
		ed.putInt("walkSpeed", walkSpeed);
		// Committed before super.onBackPressed finishes the activity; leaving the screen in any
		// other way does not save the edits.
		ed.commit();

		super.onBackPressed();
	}


	@Override
	@SuppressWarnings("rawtypes")
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		CheckBox cb = (CheckBox) v.findViewById(R.id.mode_check_box);
		TransportMode tm = (TransportMode) TransportRegistry.transportModes.get(position);
		// Both lists use the row position as an index into their source list, so row order must
		// match TransportRegistry order.
		int indivOption = tm.modeFlag;

		int parentId = parent.getId();
		if (parentId == R.id.ptListView) {
			// Public transport
			cb.toggle();
			// Setting or clearing only this flag's bit leaves the others intact; for example a
			// mask of 0101 with flag 0100 unchecked becomes 0001.
			if (cb.isChecked())
				journeyOptions |= indivOption;
			else
				journeyOptions &= (~indivOption);
		}
		else if (parentId == R.id.itListView) {
			// Interchange
			cb = (CheckBox) v.findViewById(R.id.mode_check_box);
			cb.toggle();
			// Rows in this list map to accessFeatures, so the public mode looked up above is
			// replaced.
			tm = (TransportMode) TransportRegistry.accessFeatures.get(position);
			indivOption = tm.modeFlag;

			if (cb.isChecked())
				journeyOptions |= indivOption;
			else
				journeyOptions &= (~indivOption);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		int pId = parent.getId();

		// The spinner's position is stored directly, matching how onCreate restores it with
		// setSelection.
		if (pId == R.id.itMaxWalkTime)
			maxWalkTime =  position;
		else if (pId == R.id.itMaxChanges)
			maxChanges =  position;
		else if (pId == R.id.itWalkSpeed)
			walkSpeed =  position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

}
