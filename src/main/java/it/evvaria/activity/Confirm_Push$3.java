/*
 * OK-button listener that holds the Confirm_Push activity and its input field; each click starts a
 * new Confirm_Push$3$1 post task that reads both.
 */
package it.evvaria.activity;

import android.content.DialogInterface;
import android.widget.EditText;

class Confirm_Push$3 implements DialogInterface.OnClickListener {
	 final  Confirm_Push activity;

	 Confirm_Push$3(Confirm_Push activity, EditText editText) {
		 this.activity = activity;
		 inputField = editText;
	}

	 final  EditText inputField;
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		new Confirm_Push$3$1(this).execute();
	}
	
	}
