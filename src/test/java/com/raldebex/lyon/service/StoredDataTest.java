/*
 * Checks that rows written to the DataProvider content provider come back from the Update* readers
 * in the expected order, under Robolectric. News, polls and community posts are saved through each
 * class's saveDatabase after its static list is filled, and the test waits with until for the
 * provider to hold both rows. Matches and incidents are inserted straight through the
 * ContentResolver. The tests share AppState's caches and the Update* static fields, so caches are
 * cleared before each test and the poll and community lists are nulled before reading back.
 */
package com.raldebex.lyon.service;

import static com.raldebex.lyon.AppState.stored;
import static org.junit.Assert.assertEquals;
import static stubs.Start.until;

import android.content.ContentValues;
import android.content.Context;

import com.raldebex.lyon.AppState;
import com.raldebex.lyon.database.DataProvider;
import com.raldebex.lyon.models.Community;
import com.raldebex.lyon.models.Incident;
import com.raldebex.lyon.models.Match;
import com.raldebex.lyon.models.Poll;
import com.raldebex.lyon.models.RssItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the caches read back from the provider, with no server. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void clear() throws Exception {
		// Runs before every test so that none starts from lists an earlier test left in AppState's
		// caches.
		AppState.clearCaches();
	}

	@Test
	public void newsAreSavedAndReadBackNewestFirst() throws Exception {
		UpdateRss.setRssList(Arrays.asList(new RssItem("old", "d", new Date(1000), "l", "olweb", null),
				new RssItem("new", "d", new Date(2000), "l", "olweb", "i")));
		UpdateRss.saveDatabase(context);
		// Runs the main looper until stored reports two news rows; reading back sooner could find
		// fewer.
		until(() -> stored(DataProvider.URI_RSS) == 2);
		UpdateRss.init();
		List<RssItem> list = UpdateRss.getList(context);
		assertEquals("new", list.get(0).getTitle());
		assertEquals("old", list.get(1).getTitle());
	}

	@Test
	public void storedMatchesSplitIntoResultsNewestFirstAndFixturesSoonestFirst() {
		// Matches 1 and 2 carry scores (2-0 at 1000, 0-0 at 2000) while 3 and 4 have null scores,
		// dated 4000 and 3000. The asserts expect results [2, 1], newest first, and fixtures [4,
		// 3], soonest first, so a 0-0 score still counts as a result.
		insertMatch(new Match(1, "1", new Date(1000), "Lyon", "Nice", 2, 0, null, null, null));
		insertMatch(new Match(2, "2", new Date(2000), "Lens", "Lyon", 0, 0, null, "tv", "Ligue 1"));
		insertMatch(new Match(3, null, new Date(4000), "Lyon", "Lille", null, null, null, null, null));
		insertMatch(new Match(4, "4", new Date(3000), "Brest", "Lyon", null, null, new Date(5000), null, null));
		assertEquals("[2, 1]", refs(UpdateMatch.getListResults(context)));
		assertEquals("[4, 3]", refs(UpdateMatch.getListFixtures(context)));
	}

	@Test
	public void storedIncidentsOfOneMatchComeByMinute() throws Exception {
		// Minutes go in as 50 then 10 for match 7, with a row for match 8 in between. The read
		// must drop match 8 and return 10 before 50.
		insertIncident(7, 50);
		insertIncident(8, 30);
		insertIncident(7, 10);
		List<Incident> list = UpdateMatch.getIncidentsFromDatabase(context, 7);
		assertEquals(2, list.size());
		assertEquals(10, (int) list.get(0).getMinute());
		assertEquals(50, (int) list.get(1).getMinute());
	}

	@Test
	public void pollsAreSavedAndReadBackNewestFirst() throws Exception {
		UpdatePolls.listPoll = new ArrayList<Poll>(Arrays.asList(new Poll("1", "u", "old", new Date(1000), new Date(1500), 1, 2, 3, 4),
				new Poll("2", "u", "new", new Date(2000), null, 0, 0, 0, 0)));
		UpdatePolls.saveDatabase(context);
		until(() -> stored(DataProvider.URI_POLL) == 2);
		// Set to null once both rows are stored, so the saved list is no longer held in listPoll
		// when getList runs.
		UpdatePolls.listPoll = null;
		List<Poll> list = UpdatePolls.getList(context);
		assertEquals("new", list.get(0).getTitle());
		// The old poll was built with counts 1, 2, 3, 4, and its getIDislikeNum must read 2 after
		// the round trip.
		assertEquals(2, (int) list.get(1).getIDislikeNum());
	}

	@Test
	public void communityIsSavedAndReadBackNewestFirst() throws Exception {
		UpdateCommunity.listCommunity = new ArrayList<Community>(Arrays.asList(new Community("1", "u", "old", null, new Date(1000)),
				new Community("2", "v", "new", "https://link", new Date(2000))));
		UpdateCommunity.saveDatabase(context);
		until(() -> stored(DataProvider.URI_COMMUNITY) == 2);
		// As with polls, the static list is dropped before reading back.
		UpdateCommunity.listCommunity = null;
		List<Community> list = UpdateCommunity.getList(context);
		assertEquals("new", list.get(0).getMessage());
		assertEquals("old", list.get(1).getMessage());
	}

	private void insertMatch(Match match) {
		// The ContentValues come from DataProvider.addMatch, so every field of the Match is stored
		// as the provider lays it out.
		context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
	}

	private void insertIncident(int matchRef, int minute) {
		// Only matchRef, type and minute are set, which is all the incident read needs for its
		// filter and order.
		ContentValues values = new ContentValues();
		values.put("matchRef", matchRef);
		values.put("type", "goal");
		values.put("minute", minute);
		context.getContentResolver().insert(DataProvider.URI_INCIDENT, values);
	}

	/**
	 * Joins the refs with List.toString, giving e.g. "[2, 1]", so a single assertEquals checks
	 * both membership and order.
	 */
	static String refs(List<Match> matches) {
		List<Integer> refs = new ArrayList<Integer>();
		for (Match match : matches) {
			refs.add(match.getRef());
		}
		return refs.toString();
	}
}
