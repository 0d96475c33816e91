/*
 * Runs the main screen twice: first with the server up, then with it stopped and the caches reset,
 * so the second screen can only come from the database. Both screens must show one sample line of
 * each section, and the second must also show every section's synchronization error.
 */
package com.raldebex.lyon.activity;

import static com.raldebex.lyon.AppState.stored;
import static org.junit.Assert.assertTrue;
import static stubs.Start.until;

import android.content.Context;

import com.raldebex.lyon.AppState;
import com.raldebex.lyon.R;
import com.raldebex.lyon.database.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ClubServer;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One expected line per section, in screen order: news, result, fixture, poll, and community
	 * as user: message.
	 */
	private static final String[] ITEMS = {"Match preview", "Lyon 1 - 1 Lens", "Lille - Lyon", "Europe or league?", "gone: Good night all"};

	@Test
	public void screenShowsTheServersItemsThenWhatTheDatabaseHeldWhenItIsDown() throws Exception {
		AppState.clearCaches();
		ClubServer server = new ClubServer("stubs/data.txt");
		server.start();
		try {
			assertShows(Start.screen(), ITEMS);
		} finally {
			server.stop();
		}
		// Polls until the four tables hold 10, 5, 10 and 10 rows, before the offline run relies on
		// them.
		until(() -> stored(DataProvider.URI_RSS) == 10 && stored(DataProvider.URI_MATCH) == 5
				&& stored(DataProvider.URI_POLL) == 10 && stored(DataProvider.URI_COMMUNITY) == 10);

		AppState.clearCaches();
		String screen = Start.screen();
		assertShows(screen, ITEMS);
		assertShows(screen, context.getString(R.string.error_synchronize_rss), context.getString(R.string.error_synchronize_calendar),
				context.getString(R.string.error_synchronize_polls), context.getString(R.string.error_synchronize_community));
	}

	private static void assertShows(String screen, String... lines) {
		for (String line : lines) {
			// Requiring the trailing newline means each expected text must end a line, not just
			// appear inside one.
			assertTrue(line + " in " + screen, screen.contains(line + "\n"));
		}
	}
}
