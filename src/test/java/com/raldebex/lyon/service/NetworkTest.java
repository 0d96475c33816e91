/*
 * Exercises the four service classes against the server loaded from stubs/data.txt. It covers
 * synchronization and the calls that load more pages for news, calendar, polls and community,
 * posting and abuse reports before and after sign-in, and the localized errors when the server is
 * down. Each test starts from cleared static caches and a freshly started server and stops it
 * afterwards. Database writes are checked with until rather than at once.
 */
package com.raldebex.lyon.service;

import static com.raldebex.lyon.AppState.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.until;

import android.app.Application;
import android.content.Context;

import com.raldebex.lyon.AppState;
import com.raldebex.lyon.R;
import com.raldebex.lyon.activity.AccountsActivity;
import com.raldebex.lyon.database.DataProvider;
import com.raldebex.lyon.models.Incident;
import com.raldebex.lyon.models.RssItem;
import com.raldebex.lyon.models.Source;
import com.raldebex.lyon.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ClubServer;

/** Every sync, "more" and posting call against the club server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private ClubServer server;

	@Before
	public void start() throws Exception {
		// Caches are cleared before the server starts, so no list left by an earlier test hides
		// what this test loads.
		AppState.clearCaches();
		server = new ClubServer("stubs/data.txt");
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void newsLeaveOutSwitchedOffSitesAndGetMoreAppendsPageTwo() throws Exception {
		// Setting the lequipe preference to "0" switches that site off: its articles are absent
		// from the list, although the source list below still names it.
		context.getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("lequipe", "0").commit();
		UpdateRss.synchronization(context);
		List<RssItem> list = UpdateRss.getRssList();
		assertEquals("[Captain renews, Europe next, Stadium works, Tickets on sale, Coach speaks, Youth cup draw, Training resumes]", titles(list));
		List<String> sites = new ArrayList<String>();
		for (Source source : UpdateRss.listRssSource) {
			sites.add(source.getSite());
		}
		assertEquals("[lequipe, olweb, leprogres]", sites.toString());
		// Seven stored rows means only the kept articles reached the database.
		until(() -> stored(DataProvider.URI_RSS) == 7);
		// list is the object getRssList returned, and the page-two articles must show up in it: 7
		// + 2 = 9, with the last one at index 8.
		UpdateRss.getMore(context, 2);
		assertEquals(9, list.size());
		assertEquals("Lyon win the derby", list.get(8).getTitle());
	}

	@Test
	public void calendarSyncSplitsOrdersAndSaves() throws Exception {
		UpdateMatch.synchronization(context);
		// Results are expected in refs 3, 2, 1 while fixtures come as 4, 5.
		assertEquals("[3, 2, 1]", StoredDataTest.refs(UpdateMatch.getResults()));
		assertEquals("[4, 5]", StoredDataTest.refs(UpdateMatch.getFixtures()));
		until(() -> stored(DataProvider.URI_MATCH) == 5);
		// After the reset, the same two orders must come back from the database through
		// getListResults and getListFixtures.
		AppState.clearCaches();
		assertEquals("[3, 2, 1]", StoredDataTest.refs(UpdateMatch.getListResults(context)));
		assertEquals("[4, 5]", StoredDataTest.refs(UpdateMatch.getListFixtures(context)));
	}

	@Test
	public void loadIncidentsReturnsTheMatchsIncidentsByMinute() throws Exception {
		List<Integer> minutes = new ArrayList<Integer>();
		// Match 1's incidents must come back ascending by minute, the order that
		// Incident.compareTo gives.
		for (Incident incident : UpdateMatch.loadIncidents(context, 1)) {
			minutes.add(incident.getMinute());
		}
		assertEquals("[12, 40, 67, 75]", minutes.toString());
	}

	@Test
	public void pollsWithNothingStoredSyncThenMorePollsHoldBothPages() throws Exception {
		// With the cache cleared and nothing stored, getList alone must bring back the first ten
		// polls.
		assertEquals(10, UpdatePolls.getList(context).size());
		assertEquals("Europe or league?", UpdatePolls.listPoll.get(0).getTitle());
		until(() -> stored(DataProvider.URI_POLL) == 10);
		// morePolls with 10 must add two polls: 10 + 2 = 12, with the November poll last at index
		// 11.
		UpdatePolls.morePolls(context, 10);
		assertEquals(12, UpdatePolls.listPoll.size());
		assertEquals("Best goal of November?", UpdatePolls.listPoll.get(11).getTitle());
	}

	@Test
	public void communityWithNothingStoredSyncThenMoreCommunityHoldBothPages() throws Exception {
		assertEquals(10, UpdateCommunity.getList(context).size());
		assertEquals("Good night all", UpdateCommunity.listCommunity.get(0).getMessage());
		until(() -> stored(DataProvider.URI_COMMUNITY) == 10);
		// moreCommunity with 10 must add two messages to the ten already held, giving 12, with
		// Great derby! at index 11.
		UpdateCommunity.moreCommunity(context, 10);
		assertEquals(12, UpdateCommunity.listCommunity.size());
		assertEquals("Great derby!", UpdateCommunity.listCommunity.get(11).getMessage());
	}

	@Test
	public void pollActionsAnswerByTheServersReply() throws Exception {
		// Without a session cookie the call answers unknown and starts AccountsActivity, which the
		// shadow application reports as the next started activity.
		assertEquals("unknown", UpdatePolls.addVote(context, "1", 1));
		assertEquals(AccountsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

		AppState.signIn("supporter", "allez", R.id.connect);
		assertEquals("", UpdatePolls.addPoll(context, "New poll?", "test"));
		assertEquals("", UpdatePolls.addVote(context, "1", -1));
		assertEquals("", UpdatePolls.addAbuse(context, "2"));
		// Index 12 is the thirteenth poll row on the server, the one just posted after the twelve
		// already there.
		Map<String, String> poll = server.rows("poll").get(12);
		assertEquals("New poll? supporter", poll.get("title") + " " + poll.get("user"));
		assertEquals("2", server.rows("poll").get(0).get("iDislikeNum"));
		assertEquals("{kind=poll, id=2, user=supporter}", server.rows("abuse").get(0).toString());
		// An empty title and a vote value of 2 are both refused with error_save.
		assertEquals(context.getString(R.string.error_save), UpdatePolls.addPoll(context, "", "test"));
		assertEquals(context.getString(R.string.error_save), UpdatePolls.addVote(context, "1", 2));

		// A second signIn overwrites the stored cookie, so the following call runs as banni and
		// gets error_banish.
		AppState.signIn("banni", "allez", R.id.connect);
		assertEquals(context.getString(R.string.error_banish), UpdatePolls.addPoll(context, "Banned?", "test"));
	}

	@Test
	public void communityActionsAnswerByTheServersReply() throws Exception {
		// Like the poll calls, addCommunity without a session answers unknown and opens the
		// account screen.
		assertEquals("unknown", UpdateCommunity.addCommunity(context, "Hello", null, "test"));
		assertEquals(AccountsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

		AppState.signIn("supporter", "allez", R.id.connect);
		assertEquals("", UpdateCommunity.addCommunity(context, "Hello", "https://link.example", "test"));
		assertEquals("", UpdateCommunity.addAbuse(context, "3", "test"));
		Map<String, String> message = server.rows("community").get(12);
		assertEquals("Hello https://link.example supporter", message.get("message") + " " + message.get("link") + " " + message.get("user"));
		assertEquals("{kind=community, id=3, user=supporter}", server.rows("abuse").get(0).toString());
		// A null message and an abuse report for id 99 are both refused with error_save.
		assertEquals(context.getString(R.string.error_save), UpdateCommunity.addCommunity(context, null, null, null));
		assertEquals(context.getString(R.string.error_save), UpdateCommunity.addAbuse(context, "99", "test"));

		AppState.signIn("banni", "allez", R.id.connect);
		assertEquals(context.getString(R.string.error_banish), UpdateCommunity.addAbuse(context, "3", "test"));
	}

	@Test
	public void syncWithTheServerDownThrowsItsLocalizedMessage() throws Exception {
		// Stopping the server before any call makes every synchronization fail, and each must
		// throw an exception whose message is its section's localized string.
		server.stop();
		assertThrows(R.string.error_synchronize_rss, () -> { UpdateRss.synchronization(context); return null; });
		assertThrows(R.string.error_synchronize_calendar, () -> { UpdateMatch.synchronization(context); return null; });
		assertThrows(R.string.error_synchronize_polls, () -> { UpdatePolls.synchronization(context); return null; });
		assertThrows(R.string.error_synchronize_community, () -> { UpdateCommunity.synchronization(context); return null; });
	}

	/**
	 * fail() throws AssertionError, which is an Error and not an Exception, so a call that returns
	 * normally escapes the catch and fails the test.
	 */
	private void assertThrows(int message, Callable<Void> call) {
		try {
			call.call();
			fail();
		} catch (Exception e) {
			assertEquals(context.getString(message), e.getMessage());
		}
	}

	/**
	 * Collects the titles in list order, so one string comparison checks both content and order.
	 */
	private static String titles(List<RssItem> list) {
		List<String> titles = new ArrayList<String>();
		for (RssItem item : list) {
			titles.add(item.getTitle());
		}
		return titles.toString();
	}
}
