/*
 * Shows or hides the soft keyboard for an EditText through the activity's InputMethodManager; the
 * private constructor leaves only the static helpers.
 */
package com.elmeno.coalsteammarket.tools;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil
{
	private KeyboardUtil() {}

	public static void openSoftKeyboard(Activity context, EditText et) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput( et, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeSoftKeyboard(Activity context, EditText et) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hiding relies on the field's window token, with flags 0.
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
}
