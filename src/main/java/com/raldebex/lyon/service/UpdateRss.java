/*
 * Holds the news article list and the site list in static fields, loaded from the local content
 * provider or fetched through NewsParser. synchronization fetches page 1, drops sites disabled in
 * preferences and builds the distinct site list. It then stamps lastUpdate and saves a copy on a
 * background thread. getMore appends later pages without filtering, sorting or saving. getList
 * reads only the cache or the database, never the server, so callers check needSynchronization
 * against its 15-minute window before fetching.
 */
package com.raldebex.lyon.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.lyon.R;
import com.raldebex.lyon.database.DataProvider;
import com.raldebex.lyon.models.RssItem;
import com.raldebex.lyon.models.Source;
import com.raldebex.lyon.parsers.NewsParser;
import com.raldebex.lyon.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpdateRss {
	public static Date lastUpdate = null;
	private static int timeToUpdate = 900000; //15mn
	private static List<RssItem> listRssItems = null;
	public static List<Source> listRssSource = null;
	public static Boolean fromWidget = false;
	public static RssItem currentArticle = null;
	public static Integer currentPosition = 0;

	/**
	 * Clears the cached state so the next getList reloads from the database and
	 * needSynchronization returns true.
	 */
	public static void init() {
		listRssItems = null;
		listRssSource = null;
		lastUpdate = null;
	}
	
	public static void setRssList(List<RssItem> allPosts){
		listRssItems = allPosts;
	}

	/**
	 * listRssItems must be non-null. The whole list is re-sorted after appending, unlike getMore.
	 */
	public static void addToRssList(List<RssItem> posts){
		listRssItems.addAll(posts);
		Collections.sort(listRssItems);
	}
	
	public static List<RssItem> getRssList() {
		return listRssItems;
	}
	
	public static boolean needSynchronization(Context context) {
		Date date = new Date();
		// With timeToUpdate at 900000 ms, a lastUpdate at 0 makes this true only after 900000.
		if (lastUpdate == null || date.getTime() > (lastUpdate.getTime() + timeToUpdate)) return true;
		return false;
	}
	
	/**
	 * An empty table yields an empty list, not a server call, unlike the poll version.
	 */
	public static List<RssItem> getList(Context context) throws Exception {
		if (listRssItems != null) {
			return listRssItems;
		} else {
			getFromDatabase(context);
			if (listRssItems != null){
				return listRssItems;
			}
		}
		return null;
	}
	
	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Lyon Foot News", "Get Rss from DB");
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null);
			listRssItems = new ArrayList<RssItem>();
			try {
				while(cur.moveToNext()){
					String title = cur.getString(cur.getColumnIndex("title"));
					String description = cur.getString(cur.getColumnIndex("description"));
					String link = cur.getString(cur.getColumnIndex("link"));
					String site = cur.getString(cur.getColumnIndex("site"));

					String image = cur.getString(cur.getColumnIndex("image"));

					// pubDate is stored as milliseconds since the epoch.
					Date date = new Date(cur.getLong(cur.getColumnIndex("pubDate")));
					RssItem item = new RssItem(title, description, date, link, site, image);
					listRssItems.add(item);
				}
				Collections.sort(listRssItems);
			} catch(Exception e) {
				e.printStackTrace();
				Log.e("Lyon Foot News", "Failed to get the Rss in the database.");
				// Reset so the next getList retries the database instead of keeping a partial
				// list.
				listRssItems = null;
				throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
			} finally{
				cur.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Rss in the database.");
			throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
		}
	}
	
	public static void synchronization(Context context) throws Exception {
		List<RssItem> tmpList;
		try {
			tmpList = NewsParser.getArticles(context, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}

		if (tmpList != null && tmpList.size()>0){
			
			lastUpdate = new Date();
			// Filtering by site preference happens before the list is cached and saved.
			// checkListSource below reads the unfiltered list, so disabled sites still appear in
			// listRssSource.
			listRssItems = getActive(context, tmpList);
			listRssSource = checkListSource(tmpList);
			saveDatabase(context);
		}
	}
	
	public static void getMore(Context context, int pageOffset) throws Exception {
		List<RssItem> tmpList;
		
		try {
			tmpList = NewsParser.getArticles(context, pageOffset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		
		if (tmpList != null && tmpList.size()>0){
			
			// Appended unsorted and unfiltered. Sites turned off in preferences can appear here.
			listRssItems.addAll(tmpList);
		}
	}
	
	/**
	 * One Source per distinct site, in first-seen order. For example, sites a, b, a give [a, b].
	 */
	private static List<Source> checkListSource(List<RssItem> listRss){
		List<Source> tmpList = new ArrayList<Source>();
		for (RssItem item : listRss) {
			boolean isNew = true;
			for (Source source : tmpList) {
				if (item.getSite().equals(source.getSite())){
					isNew = false;
					break;
				}
			}
			if (isNew){
				tmpList.add(new Source(item.getSite(), ""));
			}
		}
		return tmpList;
	}

	/**
	 * A site is kept unless its preference holds a value other than "1". A missing key counts as
	 * enabled.
	 */
	private static List<RssItem> getActive(Context context, List<RssItem> listRss){
		List<RssItem> tmpList = new ArrayList<RssItem>();
		SharedPreferences settings = context.getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE);
		for (RssItem item : listRss) {
			if (settings.getString(item.getSite(), "1").equals("1")){
				tmpList.add(item);
			}
		}
		return tmpList;
	}
	
	/**
	 * Runs on a new thread and returns at once. The table is emptied and refilled from
	 * listRssItems as it is when this is called, and errors are only logged.
	 */
	public static void saveDatabase(final Context context) throws Exception {
		// Copied on the calling thread so later appends do not reach the background write.
		// listRssItems must be non-null here.
		final List<RssItem> items = new ArrayList<RssItem>(listRssItems);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Lyon Foot News", "Save Rss in the DB");
				try {
					// Deletes every row first; the table is then refilled in list order.
					context.getContentResolver().delete(DataProvider.URI_RSS, null, null);
					for (RssItem item : items) {
						context.getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(item));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Lyon Foot News", "Failed to save the Rss in the database.");
				}
			}
		}).start();
	}


}
