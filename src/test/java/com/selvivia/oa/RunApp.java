/*
 * Prints the launcher screen, fills in the local server's address, taps OK and prints the login
 * screen that follows; nothing is asserted beyond reaching that screen.
 */
package com.selvivia.oa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.ui.more.ServerSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the program (see README): the OA server stand-in on 127.0.0.1, then the app under
 * Robolectric from its launcher; prints the first screen, types the stand-in's address there and
 * prints the login screen it leads to.
 */
public class RunApp extends AppTestCase {

	@Test
	public void run() throws Exception {
		ServerSettingActivity first = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
		print("OA server stand-in at " + serverAddress() + "; first screen", first);
		type(first, R.id.address_edt, serverAddress());
		click(first, R.id.bt_ok);
		print("After OK", startedActivity(LoginActivity.class));
	}

	private static void print(String title, Activity activity) {
		System.out.println("== " + title + ": " + activity.getClass().getSimpleName());
		// Starts from the decor view, the root of everything in the window.
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Text if any, else the hint in parentheses, else nothing and the view is skipped; an
			// empty field with hint Account prints as [(Account)].
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (shown.length() > 0) {
				// Brackets mark editable fields.
				System.out.println((view instanceof EditText ? "  [" + shown + "]" : "  " + shown));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
