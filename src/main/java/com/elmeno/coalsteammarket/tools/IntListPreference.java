package com.elmeno.coalsteammarket.tools;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list setting stored as an int, since the screens read the row counts with getInt.
 */
public class IntListPreference extends ListPreference
{
	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Integer.parseInt throws NumberFormatException on a non-number, so every entry value of
		// such a list must be an integer.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// An unset value reads as "0", whatever default is passed in.
		return String.valueOf(getPersistedInt(0));
	}
}
