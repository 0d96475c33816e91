/*
 * Builds one block of text on a worker thread, in the fixed order news, results, fixtures, polls
 * and community, and hands it to the R.id.text view through runOnUiThread. Each section first runs
 * its service's needSynchronization and synchronization pair, then reads that service's list. A
 * synchronization error is therefore written as a line and the section still lists what the list
 * call returns. Results and fixtures both come from the single UpdateMatch synchronization.
 */
package com.raldebex.lyon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.raldebex.lyon.R;
import com.raldebex.lyon.models.Community;
import com.raldebex.lyon.models.Match;
import com.raldebex.lyon.models.Poll;
import com.raldebex.lyon.models.RssItem;
import com.raldebex.lyon.service.UpdateCommunity;
import com.raldebex.lyon.service.UpdateMatch;
import com.raldebex.lyon.service.UpdatePolls;
import com.raldebex.lyon.service.UpdateRss;

/**
 * The launcher: shows the news, the calendar, the polls and the community messages.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	/**
	 * Each time the app becomes active, every cache that needs it is synchronized on a background
	 * thread, then what the caches hold is shown. A failing synchronization shows its message
	 * under its section, followed by what the database held. With nothing stored, the polls and
	 * the messages ask the server once more, and a second failure shows its message too.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The activity is captured as the context for the static service calls made off the main
		// thread.
		final Context context = this;
		// onResume runs on every return to the screen, so each return starts a new thread; nothing
		// here stops one that is still running.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final StringBuilder text = new StringBuilder();
				try {
					text.append(getString(R.string.news)).append('\n');
					try {
						if (UpdateRss.needSynchronization(context)) UpdateRss.synchronization(context);
					} catch (Exception e) {
						text.append(e.getMessage()).append('\n');
					}
					// Only titles are shown. An exception from getList itself is not caught here:
					// it jumps to the outer catch, and the remaining sections are left out.
					for (RssItem item : UpdateRss.getList(context)) {
						text.append(item.getTitle()).append('\n');
					}

					text.append('\n').append(getString(R.string.results)).append('\n');
					try {
						if (UpdateMatch.needSynchronization(context)) UpdateMatch.synchronization(context);
					} catch (Exception e) {
						text.append(e.getMessage()).append('\n');
					}
					for (Match match : UpdateMatch.getListResults(context)) {
						// A result line reads home club, home goals, " - ", away goals, away club,
						// for example Lyon 1 - 1 Lens, which MainActivityTest expects.
						text.append(match.getClubDomicile()).append(' ').append(match.getNbButClubDomicile()).append(" - ")
								.append(match.getNbButClubExterieur()).append(' ').append(match.getClubExterieur()).append('\n');
					}
					text.append('\n').append(getString(R.string.fixtures)).append('\n');
					// Fixtures print only the two clubs, for example Lille - Lyon.
					for (Match match : UpdateMatch.getListFixtures(context)) {
						text.append(match.getClubDomicile()).append(" - ").append(match.getClubExterieur()).append('\n');
					}

					text.append('\n').append(getString(R.string.polls)).append('\n');
					try {
						if (UpdatePolls.needSynchronization(context)) UpdatePolls.synchronization(context);
					} catch (Exception e) {
						text.append(e.getMessage()).append('\n');
					}
					// Unlike the other lists, the poll list has its own catch, so a failing
					// getList adds its message and the community section still follows.
					try {
						for (Poll poll : UpdatePolls.getList(context)) {
							text.append(poll.getTitle()).append('\n');
						}
					} catch (Exception e) {
						text.append(e.getMessage()).append('\n');
					}

					text.append('\n').append(getString(R.string.community)).append('\n');
					try {
						if (UpdateCommunity.needSynchronization(context)) UpdateCommunity.synchronization(context);
					} catch (Exception e) {
						text.append(e.getMessage()).append('\n');
					}
					for (Community community : UpdateCommunity.getList(context)) {
						text.append(community.getUser()).append(": ").append(community.getMessage()).append('\n');
					}
				} catch (Exception e) {
					// Appends the message of whatever escaped a section and still displays the
					// text gathered so far.
					text.append(e.getMessage()).append('\n');
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TextView) findViewById(R.id.text)).setText(text);
					}
				});
			}
		}).start();
	}
}
