/*
 * Checks the account screen against the server loaded from stubs/data.txt. Creating an account
 * stores a session that a later poll post uses as its author. A login with a wrong password, made
 * after the preferences are wiped, must show the error toast, keep the screen open and leave no
 * cookie.
 */
package com.raldebex.lyon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;

import com.raldebex.lyon.AppState;
import com.raldebex.lyon.R;
import com.raldebex.lyon.service.UpdatePolls;
import com.raldebex.lyon.utils.Util;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void createdAccountPostsAndAWrongPasswordStoresNoSession() throws Exception {
		ClubServer server = new ClubServer("stubs/data.txt");
		server.start();
		try {
			AppState.signIn("newfan", "secret", R.id.create);
			// An empty string from addPoll means success, and the last poll row on the server must
			// carry the new account's name.
			assertEquals("", UpdatePolls.addPoll(context, "Is it working?", "test"));
			List<Map<String, String>> polls = server.rows("poll");
			assertEquals("newfan", polls.get(polls.size() - 1).get("user"));

			// Clearing the preferences first makes the empty-cookie check prove that the failed
			// login stored nothing, rather than that an earlier cookie survived.
			context.getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
			Activity activity = AppState.signIn("newfan", "wrong", R.id.connect);
			assertEquals(context.getString(R.string.error_account), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
			assertEquals("", Util.getCookie(context));
		} finally {
			server.stop();
		}
	}
}
