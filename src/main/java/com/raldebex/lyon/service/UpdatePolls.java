/*
 * Keeps a poll list in static fields, filled from the local content provider or, when that gives
 * nothing, from a server XML feed. It also sends new polls, votes and abuse reports. getList tries
 * the cached list, then getFromDatabase, then synchronization. synchronization parses the "poll"
 * elements through parseData, sorts them, replaces listPoll, stamps lastUpdate and hands a copy to
 * saveDatabase, which rewrites the table on a background thread. morePolls appends later server
 * results to listPoll, so listPoll must already be non-null when it runs. The three send methods
 * build a GET query with the session cookie and turn the first response line into a message
 * string.
 */
package com.raldebex.lyon.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.lyon.R;
import com.raldebex.lyon.activity.AccountsActivity;
import com.raldebex.lyon.database.DataProvider;
import com.raldebex.lyon.models.Poll;
import com.raldebex.lyon.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePolls {
	/**
	 * Shared cache: null means not loaded yet. getFromDatabase sets it back to null when a read
	 * fails.
	 */
	public static List<Poll> listPoll = null;
	/**
	 * Set only by a synchronization that received at least one poll.
	 */
	public static Date lastUpdate = null;
	public static int timeToUpdate = 10000; // 10s

	public static boolean needSynchronization(Context context) {
		Date date = new Date();
		// With lastUpdate at 1000 ms, this is true only once the clock passes 11000. At exactly
		// 11000 it still returns false.
		if (lastUpdate == null || date.getTime() > (lastUpdate.getTime() + timeToUpdate)) return true;
		return false;
	}
	
	/**
	 * A successful database read always leaves listPoll non-null, even for an empty table. The
	 * server is asked when that list is empty.
	 */
	public static List<Poll> getList(Context context) throws Exception {
		if (listPoll!=null){
			return listPoll;
		} else {
			// get from database
			getFromDatabase(context);
			if (listPoll!=null && !listPoll.isEmpty()){
				return listPoll;
			} else {
				// Synchronize with server
				synchronization(context);
				if (listPoll!=null){
					return listPoll;
				}
			}
		}
		// Not reached: the database read leaves listPoll non-null or throws, and synchronization
		// never sets it to null.
		return null;
	}
	
	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Lyon Foot News", "Get Poll from DB");
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(DataProvider.URI_POLL, DataProvider.projection_poll, null, null, null);
			// Created before any row is read, so an empty table leaves an empty, non-null list.
			listPoll = new ArrayList<Poll>();
			try {
				while(cur.moveToNext()){
					String id = null;
					// A NULL column leaves the field null. Checking the string first also keeps
					// NULL counts below as null instead of passing them through getInt.
					if (cur.getString(cur.getColumnIndex("id"))!=null){
						id = cur.getString(cur.getColumnIndex("id"));
					}
					String user = null;
					if (cur.getString(cur.getColumnIndex("user"))!=null){
						user = cur.getString(cur.getColumnIndex("user"));
					}
					String title = null;
					if (cur.getString(cur.getColumnIndex("title"))!=null){
						title = cur.getString(cur.getColumnIndex("title"));
					}
					// Dates are stored as milliseconds since the epoch.
					Date date = new Date(cur.getLong(cur.getColumnIndex("date")));
					Date lastComment = new Date(cur.getLong(cur.getColumnIndex("lastComment")));
					Integer iLikeNum = null;
					if (cur.getString(cur.getColumnIndex("iLikeNum"))!=null){
						iLikeNum = cur.getInt(cur.getColumnIndex("iLikeNum"));
					}
					Integer iDislikeNum = null;
					if (cur.getString(cur.getColumnIndex("iDislikeNum"))!=null){
						iDislikeNum = cur.getInt(cur.getColumnIndex("iDislikeNum"));
					}
					Integer iDontcareNum = null;
					if (cur.getString(cur.getColumnIndex("iDontcareNum"))!=null){
						iDontcareNum = cur.getInt(cur.getColumnIndex("iDontcareNum"));
					}
					Integer nbComments = null;
					if (cur.getString(cur.getColumnIndex("nbComments"))!=null){
						nbComments = cur.getInt(cur.getColumnIndex("nbComments"));
					}

					Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
					listPoll.add(poll);
				}
				// Uses Poll's own ordering, the same order synchronization produces.
				Collections.sort(listPoll);
			} catch(Exception e) {
				e.printStackTrace();
				Log.e("Lyon Foot News", "Failed to get the Poll in the database.");
				// Cleared so getList reads the database again next time instead of returning a
				// half-filled list.
				listPoll = null;
				throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
			} finally{
				// Runs on both success and failure, so the cursor is released either way.
				cur.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Poll in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
		}
	}
	
	/**
	 * Returns at once and writes on a new thread. The table is emptied and refilled from listPoll
	 * as it is when this is called, so it is replaced, not merged. Errors are only logged and
	 * never reach the caller.
	 */
	public static void saveDatabase(final Context context) throws Exception {
		// The copy is taken on the calling thread, so later changes to listPoll, such as morePolls
		// appending, do not reach this write. listPoll must be non-null here.
		final List<Poll> polls = new ArrayList<Poll>(listPoll);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Lyon Foot News", "Save Poll in the DB");
				try {
					// Deletes every row first; the inserts then rebuild the table in list order.
					context.getContentResolver().delete(DataProvider.URI_POLL, null, null);
					for (Poll poll : polls) {
						context.getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(poll));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Lyon Foot News", "Failed to save the Poll in the database.");
				}
			}
		}).start();
	}
	
	/**
	 * Builds one Poll per element, using the first matching child tag for each field. id, user,
	 * title and the four count tags must exist with text, or a NullPointerException or
	 * NumberFormatException ends the whole parse. synchronization or morePolls then wraps that in
	 * their error message.
	 */
	private static ArrayList<Poll> parseData(NodeList nodesPoll){
		int i = 0;
		Element elementPoll;
		ArrayList<Poll> tmpList = new ArrayList<Poll>();

		while(i < nodesPoll.getLength()){
			elementPoll = (Element) nodesPoll.item(i);
			Element idEl = (Element) elementPoll.getElementsByTagName("id").item(0);
			Element userEl = (Element) elementPoll.getElementsByTagName("user").item(0);
			Element titleEl = (Element) elementPoll.getElementsByTagName("title").item(0);

			Element dateEl = (Element) elementPoll.getElementsByTagName("date").item(0);
			Element lastCommentEl = (Element) elementPoll.getElementsByTagName("lastComment").item(0);
			Element iLikeNumEl = (Element) elementPoll.getElementsByTagName("iLikeNum").item(0);
			Element iDislikeNumEl = (Element) elementPoll.getElementsByTagName("iDislikeNum").item(0);
			Element iDontcareNumEl = (Element) elementPoll.getElementsByTagName("iDontcareNum").item(0);
			Element nbCommentsEl = (Element) elementPoll.getElementsByTagName("nbComments").item(0);

			String id = idEl.getFirstChild().getNodeValue();
			String user = userEl.getFirstChild().getNodeValue();
			// A parser can split text into several child nodes, for example around an entity or a
			// CDATA section. All siblings are joined back into one string.
			if (userEl.getChildNodes().getLength() > 1){
				Node n = userEl.getFirstChild().getNextSibling();
		        while (n != null) { 
		            user = user + n.getNodeValue();
		            n = n.getNextSibling();
		        }
			}
			String title = titleEl.getFirstChild().getNodeValue();
			if (titleEl.getChildNodes().getLength() > 1){
				Node n = titleEl.getFirstChild().getNextSibling();
		        while (n != null) { 
		            title = title + n.getNodeValue();
		            n = n.getNextSibling();
		        }
			}
			Date date = null;
			// date and lastComment are optional: a missing tag, no child or empty text gives null.
			if (dateEl != null && dateEl.getFirstChild() != null && !dateEl.getFirstChild().getNodeValue().equals("")){
				// Uses the deprecated Date(String) parsing rules. Text those rules reject throws
				// IllegalArgumentException.
				date = new Date(dateEl.getFirstChild().getNodeValue());
			}
			Date lastComment = null;
			if (lastCommentEl != null && lastCommentEl.getFirstChild() != null && !lastCommentEl.getFirstChild().getNodeValue().equals("")){
				lastComment = new Date(lastCommentEl.getFirstChild().getNodeValue());
			}
			// For example, <iLikeNum>12</iLikeNum> gives 12. Text that is not a plain integer,
			// including surrounding spaces, throws NumberFormatException.
			int iLikeNum = Integer.valueOf(iLikeNumEl.getFirstChild().getNodeValue());
			int iDislikeNum = Integer.valueOf(iDislikeNumEl.getFirstChild().getNodeValue());
			int iDontcareNum = Integer.valueOf(iDontcareNumEl.getFirstChild().getNodeValue());
			int nbComments = Integer.valueOf(nbCommentsEl.getFirstChild().getNodeValue());
	
			Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
			tmpList.add(poll);
			
			i++;
		}
		
		return tmpList;
	}
	
	/**
	 * Any failure, including the non-OK branch's own throw, is caught below and rethrown with the
	 * same localized message, so callers see only that message.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("Lyon Foot News", "Synchronization of the Polls");
		try{
			URL url = new URL("https://api.example/secure/getPolls?api_version=2&club=ol&language=" + Util.getLanguage(context));
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
		        ArrayList<Poll> tmpListPoll = new ArrayList<Poll>();
				InputStream stream = conn.getInputStream();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(stream);
				Element root = dom.getDocumentElement();
				NodeList items = root.getElementsByTagName("poll");
				// With no poll elements, tmpListPoll stays empty and nothing below changes.
				if (items.getLength()>0){
					tmpListPoll = parseData(items);
				}
				if (tmpListPoll != null && tmpListPoll.size()>0){
					// The clock is stamped only when polls arrive. After an empty reply,
					// needSynchronization keeps returning true.
					lastUpdate = new Date();
					// A new list object replaces the old one, so references taken earlier keep the
					// old contents.
					listPoll = new ArrayList<Poll>();
					listPoll.addAll(tmpListPoll);
					Collections.sort(listPoll);
					// Called after sorting, so rows are written in sorted order. It returns before
					// the write finishes.
					saveDatabase(context);
				}
			} else {
				Log.e("Lyon Foot News", "Failed to Synchronize the Polls");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
			}
		} catch(Exception e){
			Log.e("Lyon Foot News", "Failed to Synchronize the Polls");
			e.printStackTrace();
			throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
		}
	}
	
	/**
	 * nbPolls is sent as the min query parameter. Unlike synchronization, this does not stamp
	 * lastUpdate or save to the database.
	 */
	public static void morePolls(Context context, int nbPolls) throws Exception {
		Log.i("Lyon Foot News", "MorePolls");
		try{
			URL url = new URL("https://api.example/secure/getPolls?api_version=2&club=ol&language=" + Util.getLanguage(context) + "&min=" + nbPolls);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
		        ArrayList<Poll> tmpListPoll = new ArrayList<Poll>();
				InputStream stream = conn.getInputStream();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(stream);
				Element root = dom.getDocumentElement();
				NodeList items = root.getElementsByTagName("poll");
				if (items.getLength()>0){
					tmpListPoll = parseData(items);
				}
				if (tmpListPoll != null && tmpListPoll.size()>0){
					// Only the new block is sorted. The combined list is not re-sorted, so it is
					// ordered block by block.
					Collections.sort(tmpListPoll);
					listPoll.addAll(tmpListPoll);
				}
			} else {
				Log.e("Lyon Foot News", "Failed to add more Polls");
				throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
			}
		} catch(Exception e){
			Log.e("Lyon Foot News", "Failed to add more Polls");
			// The original exception is neither printed nor kept as the cause.
			throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
		}
	}

	/**
	 * A null title or device is sent as an empty value. Returns an empty string when the first
	 * response line matches none of the checked phrases. Returns "unknown" after opening
	 * AccountsActivity, and otherwise returns a localized error string.
	 */
	public static String addPoll(Context context, String title, String device){
		HttpResponse response;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
	        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	        if (title!=null){
	        	parameters.add(new BasicNameValuePair("title", title));
	        } else {
	        	parameters.add(new BasicNameValuePair("title", ""));
	        }
	        if (device!=null){
	        	parameters.add(new BasicNameValuePair("device", device));
	        } else {
	        	parameters.add(new BasicNameValuePair("device", ""));
	        }
	        parameters.add(new BasicNameValuePair("club", "ol"));
	        parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
	
	        // Parameters are form-encoded in UTF-8. For example, the title "Who wins?" becomes
	        // title=Who+wins%3F.
	        String url = "https://api.example/secure/addPoll?" + URLEncodedUtils.format(parameters, "UTF-8");
			HttpGet request = new HttpGet(url);
        	// The cookie from Util.getCookie carries the login session the server checks.
        	request.setHeader("Cookie", Util.getCookie(context));
	        response = httpClient.execute(request);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line is read. An empty body makes line null, and the
			// NullPointerException lands in the catch as error_save.
			String line = rd.readLine();
			// These are substring tests checked in order. A line containing both "banish" and
			// "failed" returns the banish message.
			if (line.contains("banish")){
				return context.getResources().getString(R.string.error_banish);
			} else if (line.contains("user unknown") || line.contains("not logged in")){
				/*
				 *  user unknown or user not logged
				 */
				Intent myIntent = new Intent(context, AccountsActivity.class);
				// Opens the account screen so the user can log in; the caller gets the marker
				// "unknown" instead of a message.
				context.startActivity(myIntent);
				return "unknown";
			} else if (line.contains("failed")){
				return context.getResources().getString(R.string.error_save);
			}
		} catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }		
        // Reached only when no phrase matched.
        return "";
	}
	
	/**
	 * Same request and reply handling as addPoll. score is sent as its decimal text, for example 1
	 * as "1", and a null pollId or score is sent empty.
	 */
	public static String addVote(Context context, String pollId, Integer score){
		HttpResponse response;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
	        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	        if (pollId!=null){
	        	parameters.add(new BasicNameValuePair("pollId", pollId));
	        } else {
	        	parameters.add(new BasicNameValuePair("pollId", ""));
	        }
	        if (score!=null){
	        	parameters.add(new BasicNameValuePair("score", score.toString()));
	        } else {
	        	parameters.add(new BasicNameValuePair("score", ""));
	        }
	        parameters.add(new BasicNameValuePair("club", "ol"));
	        parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
	
	        String url = "https://api.example/secure/addVote?" + URLEncodedUtils.format(parameters, "UTF-8");
			HttpGet request = new HttpGet(url);
        	request.setHeader("Cookie", Util.getCookie(context));
	        response = httpClient.execute(request);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = rd.readLine();
			if (line.contains("banish")){
				return context.getResources().getString(R.string.error_banish);
			} else if (line.contains("user unknown") || line.contains("not logged in")){
				/*
				 *  user unknown or user not logged
				 */
				Intent myIntent = new Intent(context, AccountsActivity.class);
				context.startActivity(myIntent);
				return "unknown";
			} else if (line.contains("failed")){
				return context.getResources().getString(R.string.error_save);
			}
		} catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }	
        return "";
	}
	
	/**
	 * Same request and reply handling as addPoll, sending only pollId plus club and language.
	 */
	public static String addAbuse(Context context, String pollId){
		HttpResponse response;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
	        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	        if (pollId!=null){
	        	parameters.add(new BasicNameValuePair("pollId", pollId));
	        } else {
	        	parameters.add(new BasicNameValuePair("pollId", ""));
	        }
	        parameters.add(new BasicNameValuePair("club", "ol"));
	        parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
	
	        String url = "https://api.example/secure/addAbusePoll?" + URLEncodedUtils.format(parameters, "UTF-8");
			HttpGet request = new HttpGet(url);
        	request.setHeader("Cookie", Util.getCookie(context));
	        response = httpClient.execute(request);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = rd.readLine();
			if (line.contains("banish")){
				return context.getResources().getString(R.string.error_banish);
			} else if (line.contains("user unknown") || line.contains("not logged in")){
				/*
				 *  user unknown or user not logged
				 */
				Intent myIntent = new Intent(context, AccountsActivity.class);
				context.startActivity(myIntent);
				return "unknown";
			} else if (line.contains("failed")){
				return context.getResources().getString(R.string.error_save);
			}
		} catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
        return "";
	}


}
