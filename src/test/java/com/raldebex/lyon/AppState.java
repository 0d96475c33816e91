/*
 * Gives the tests helpers that reset shared state and drive sign-in. clearCaches sets each service
 * class's static list and last-update fields to null, or reinitializes them through
 * UpdateRss.init. stored counts a table's rows through the content resolver. signIn builds
 * AccountsActivity, types the credentials, clicks a button and polls with Start.until until the
 * activity finishes or a toast appears.
 */
package com.raldebex.lyon;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.raldebex.lyon.activity.AccountsActivity;
import com.raldebex.lyon.service.UpdateCommunity;
import com.raldebex.lyon.service.UpdateMatch;
import com.raldebex.lyon.service.UpdatePolls;
import com.raldebex.lyon.service.UpdateRss;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Start;

/**
 * What the tests share: the service classes' static caches, which Robolectric keeps from one test
 * to the next, the rows the provider holds, and the account screen.
 */
public class AppState {

	public static void clearCaches() throws Exception {
		UpdateRss.init();
		UpdateMatch.lastUpdate = null;
		// These two fields are set through reflection with setAccessible(true), which reaches them
		// whatever their access modifier.
		for (String name : new String[] {"listResults", "listFixtures"}) {
			Field field = UpdateMatch.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		UpdatePolls.listPoll = null;
		UpdatePolls.lastUpdate = null;
		UpdateCommunity.listCommunity = null;
		UpdateCommunity.lastUpdate = null;
	}

	public static int stored(Uri uri) {
		// The cursor is closed after the count is read; the null arguments count every row of the
		// table the URI names.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	/** Fills the account screen, presses the button, and waits until it closes or shows its message. */
	public static Activity signIn(String user, String password, int button) throws Exception {
		final Activity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.user)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// The click starts a worker thread, so the caller needs the wait below before it checks
		// the cookie, the toast or isFinishing.
		activity.findViewById(button).performClick();
		Start.until(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
		return activity;
	}
}
