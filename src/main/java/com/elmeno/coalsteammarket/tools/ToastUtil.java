/*
 * Wraps Toast.makeText(...).show() in one static call; the private constructor keeps the class
 * from being instantiated.
 */
package com.elmeno.coalsteammarket.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil
{
	private ToastUtil() {}

	public static void show(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
