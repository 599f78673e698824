package it.evvaria.devices;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.evvaria.activity.R;

/**
 * NFC screen of the drawer. While it shows, Main_mybees keeps foreground dispatch off, so a tag
 * written by NfcWriteFragment reaches Nfc_Activity (NDEF filter "application/it.evvaria.activity"),
 * which has Service_NFC toggle the actuators on it. The button opens NfcWriteFragment to write a
 * new tag.
 */
public class NfcReadFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nfc_read_fragment, container, false);
		view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.content_frame, new NfcWriteFragment())
						.addToBackStack(null).commit();
			}
		});
		return view;
	}
}
