/*
 * Keeps the club's match calendar in two static lists shared by the whole process: played matches
 * (results) and upcoming ones (fixtures). The lists come either from the local content provider
 * via getFromDatabase or from an HTTPS XML feed via synchronization. In both paths a match goes to
 * results when it has a home score and to fixtures otherwise. After a download, saveDatabase
 * rewrites the stored rows on a background thread, and needSynchronization uses lastUpdate to
 * decide when to download again. Incidents for a single match can be read from the database or
 * from the network; they are returned to the caller and not cached here.
 */
package com.raldebex.lyon.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.lyon.R;
import com.raldebex.lyon.database.DataProvider;
import com.raldebex.lyon.models.Incident;
import com.raldebex.lyon.models.Match;

import java.io.InputStream;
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
import org.w3c.dom.NodeList;

/**
 * Object used to update Calendar and Results of the OL.
 *
 */
public class UpdateMatch {

	/**
	 * Interval in milliseconds that must pass after lastUpdate before another download is reported
	 * as needed; 60000 is one minute.
	 */
	public static int timeToUpdate = 60000;
	/**
	 * Set only after a successful synchronization, never by getFromDatabase, so after an app start
	 * with data read from the database the first check still asks for a download.
	 */
	public static Date lastUpdate;
	/**
	 * Matches that have a home score, sorted in reverse of Match's natural order; null until a
	 * database read or a download fills it.
	 */
	private static List<Match> listResults;
	/**
	 * Matches without a home score, sorted in Match's natural order; null until first filled.
	 */
	private static List<Match> listFixtures;
	public static Match currentMatch;

	public static List<Match> getResults(){
		return listResults;
	}
	public static List<Match> getFixtures(){
		return listFixtures;
	}

	/**
	 * The comparison is strict: with lastUpdate at 1000 ms it returns false at 61000 and true from
	 * 61001.
	 */
	public static boolean needSynchronization(Context context){
		Date date = new Date();
		if(lastUpdate == null || (date.getTime()>(lastUpdate.getTime() + timeToUpdate)))
			return true;
		return false;
	}

	/**
	 * Errors from the database read are printed and swallowed, so null means neither memory nor
	 * storage yielded a list. getFromDatabase assigns fresh lists before reading rows, so a
	 * failure partway through returns the rows read so far, not null.
	 */
	public static List<Match> getListResults(Context context){
		List<Match> list = UpdateMatch.getResults();
		if(list != null)
			return list;

		try {
			UpdateMatch.getFromDatabase(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		list = UpdateMatch.getResults();
		if(list != null)
			return list;

		return null;
	}

	/**
	 * One getFromDatabase call fills both lists, so after a successful getListResults this returns
	 * the cached fixtures without another query.
	 */
	public static List<Match> getListFixtures(Context context){
		List<Match> list = UpdateMatch.getFixtures();
		if(list != null)
			return list;

		try {
			UpdateMatch.getFromDatabase(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		list = UpdateMatch.getFixtures();
		if(list != null)
			return list;

		return null;
	}

	/**
	 * Rebuilds both lists from every row of the match table, discarding whatever was in memory.
	 */
	public static void getFromDatabase(Context context) throws Exception{
		Log.i("Lyon Foot News", "Get Calendar from DB");
		try{
			Cursor cursor = context.getContentResolver().query(DataProvider.URI_MATCH, DataProvider.projection_match, null, null, null);

			listResults =  new ArrayList<Match>();
			listFixtures =  new ArrayList<Match>();
			try{
				while(cursor.moveToNext()){
					Integer ref = null;
					// getString is used as a NULL test so an absent column stays null instead of
					// becoming a number from getInt.
					if(cursor.getString(cursor.getColumnIndex("ref")) != null){
						ref = cursor.getInt(cursor.getColumnIndex("ref"));
					}
					String journee = null;
					if(cursor.getString(cursor.getColumnIndex("journee")) != null){
						journee = cursor.getString(cursor.getColumnIndex("journee"));
					}
					// The date column is read as epoch milliseconds.
					Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
					String clubDomicile = cursor.getString(cursor.getColumnIndex("clubDomicile"));
					String clubExterieur = cursor.getString(cursor.getColumnIndex("clubExterieur"));
					Integer nbButDomicile = null;
					Integer nbButExterieur = null;
					// Only the home score is tested; the away score is read under the same
					// condition, so both goals are set or both stay null.
					if(cursor.getString(cursor.getColumnIndex("nbButClubDomicile")) != null){
						nbButDomicile = cursor.getInt(cursor.getColumnIndex("nbButClubDomicile"));
						nbButExterieur = cursor.getInt(cursor.getColumnIndex("nbButClubExterieur"));
					}
					Date dateReporte = null;
					// An empty string is treated like NULL here, for tv and for competition.
					if(cursor.getString(cursor.getColumnIndex("dateMatchReporte")) != null && !cursor.getString(cursor.getColumnIndex("dateMatchReporte")).equals("")){
						dateReporte = new Date(cursor.getLong(cursor.getColumnIndex("dateMatchReporte")));
					}
					String tv = null;
					if(cursor.getString(cursor.getColumnIndex("tv")) != null && !cursor.getString(cursor.getColumnIndex("tv")).equals("")){
						tv = cursor.getString(cursor.getColumnIndex("tv"));
					}
					String competition = null;
					if(cursor.getString(cursor.getColumnIndex("competition")) != null && !cursor.getString(cursor.getColumnIndex("competition")).equals("")){
						competition = cursor.getString(cursor.getColumnIndex("competition"));
					}

					Match match = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButDomicile, nbButExterieur, dateReporte, tv, competition);

					// The split rule matches synchronization: a home score means the match was
					// played.
					if(nbButDomicile != null){
						listResults.add(match);
					}else{
						listFixtures.add(match);
					}
				}

				Collections.sort(listResults, Collections.reverseOrder());
				Collections.sort(listFixtures);

			}catch(Exception e){
				e.printStackTrace();
				Log.e("Lyon Foot News", "Failed to get the Calendar in the database.");
				// The original cause only reaches the log; callers get a localized message.
				throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
			}finally{
				// Runs whether or not reading rows failed, so the cursor is closed on every path
				// after the query returns.
				cursor.close();
			}
		}catch(InterruptedException e){
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Calendar in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
		}
	}

	/**
	 * Returns at once; deleting and inserting happen later on a new thread, and errors there are
	 * only logged, never reported to the caller.
	 */
	public static void saveDatabase(final Context context) throws Exception{
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("Lyon Foot News", "Save Calendar in the DB");
				try{
					//Vacuum DB
					context.getContentResolver().delete(DataProvider.URI_MATCH, null, null);

					//Insert all Results
					for(Match match : listResults){
						// One row is inserted per match, using the values built by
						// DataProvider.addMatch; all rows were deleted first, so the table mirrors
						// the lists.
						context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
					}

					//Insert all Fixtures
					if(UpdateMatch.getFixtures() == null || UpdateMatch.getFixtures().isEmpty()){
						Log.i("Lyon Foot News", "listFixtures is empty !");
					}
					// Fixtures are inserted after results, so both kinds share the one table.
					for(Match match : listFixtures){
						context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
					}
				}catch(Exception e){
					Log.e("Lyon Foot News",e.getMessage(),e);
				}
			}
		}).start();
	}

	public static void synchronization(Context context) throws Exception{
		Log.i("Lyon Foot News", "Synchronization of the Calendar");

		try {
			//Set up the connexion
			URL url = new URL("https://api.example/secure/rencontres?clubId=651");
			// Only a connect timeout of 7 seconds is set; no read timeout is set.
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(7000);

			//Execute a GET request
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				//Parse the response
				List<Match> listeRencontreResults = new ArrayList<Match>();
				List<Match> listeRencontreFixtures = new ArrayList<Match>();
				// The body is parsed only after a 200 response, since getResponseCode is what
				// sends the GET request.
				InputStream in = conn.getInputStream();
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(in);
				Element racine = doc.getDocumentElement();
				// getElementsByTagName searches all descendants, so match elements are found at
				// any depth under the root.
				NodeList listeMatch = racine.getElementsByTagName("match");
				if(listeMatch.getLength()>0){
					for(int i = 0; i<listeMatch.getLength(); i++){
						Element elementMatch = (Element)listeMatch.item(i);

						// item(0) yields null when a tag is missing, which the checks below rely
						// on; when a tag repeats, the first occurrence is used.
						Element elementRef = (Element)elementMatch.getElementsByTagName("ref").item(0);
						Element elementJournee = (Element)elementMatch.getElementsByTagName("journee").item(0);
						Element elementDate = (Element)elementMatch.getElementsByTagName("date").item(0);
						Element elementClubDomicile = (Element)elementMatch.getElementsByTagName("clubDomicile").item(0);
						Element elementClubExterieur = (Element)elementMatch.getElementsByTagName("clubExterieur").item(0);
						Element elementButDomicile = (Element)elementMatch.getElementsByTagName("nbButClubDomicile").item(0);
						Element elementButExterieur = (Element)elementMatch.getElementsByTagName("nbButClubExterieur").item(0);
						Element elementDateReporte = (Element)elementMatch.getElementsByTagName("dateMatchReporte").item(0);
						Element elementTv = (Element)elementMatch.getElementsByTagName("tv").item(0);
						Element elementCompetition = (Element)elementMatch.getElementsByTagName("competition").item(0);

						Integer ref = null;
						// The literal text "null" counts as absent for journee, tv and
						// competition, but not for ref, where it would fail Integer.valueOf.
						if(elementRef != null && elementRef.getFirstChild() != null){
							ref = Integer.valueOf(elementRef.getFirstChild().getNodeValue());
						}
						String journee = null;
						if(elementJournee != null && elementJournee.getFirstChild() != null
								&& !elementJournee.getFirstChild().getNodeValue().equals("null")){
							journee = elementJournee.getFirstChild().getNodeValue();
						}
						// Date and both clubs are required: a missing element or text throws and
						// aborts the whole synchronization.
						Date date = new Date(elementDate.getFirstChild().getNodeValue());
						String clubDomicile = elementClubDomicile.getFirstChild().getNodeValue();
						String clubExterieur = elementClubExterieur.getFirstChild().getNodeValue();
						Integer nbButDomicile = null;
						Integer nbButExterieur = null;
						// The away score is read only when the home score exists, and it must then
						// be present.
						if(elementButDomicile != null && elementButDomicile.getFirstChild() != null){
							nbButDomicile = Integer.valueOf(elementButDomicile.getFirstChild().getNodeValue());
							nbButExterieur = Integer.valueOf(elementButExterieur.getFirstChild().getNodeValue());
						}
						Date dateReporte = null;
						if(elementDateReporte != null && elementDateReporte.getFirstChild() != null){
							dateReporte = new Date(elementDateReporte.getFirstChild().getNodeValue());
						}
						String tv = null;
						if(elementTv != null && elementTv.getFirstChild() != null
								&& !elementTv.getFirstChild().getNodeValue().equals("null")){
							tv = elementTv.getFirstChild().getNodeValue();
						}
						String competition = null;
						if(elementCompetition != null && elementCompetition.getFirstChild() != null
								&& !elementCompetition.getFirstChild().getNodeValue().equals("null")){
							competition = elementCompetition.getFirstChild().getNodeValue();
						}

						Match match = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButDomicile, nbButExterieur, dateReporte,tv,competition);

						// Uses the same split rule as the database read: a home score means
						// played.
						if(match.getNbButClubDomicile() != null){
							listeRencontreResults.add(match);
						}else{
							listeRencontreFixtures.add(match);
						}
					}
				}

				//Set up the new Matchs
				lastUpdate = new Date();
				//Results
				listResults =  new ArrayList<Match>();
				// The shared lists are replaced only after every match parsed, so any failure
				// above leaves the previous lists and lastUpdate untouched.
				listResults.addAll(listeRencontreResults);
				Collections.sort(listResults,Collections.reverseOrder());
				//Fixtures
				listFixtures =  new ArrayList<Match>();
				listFixtures.addAll(listeRencontreFixtures);
				// The new lists are then handed to saveDatabase, which rewrites the table on its
				// own thread.
				Collections.sort(listFixtures);

				//Save in DB
				saveDatabase(context);

			}else{
				Log.e("Lyon Foot News", "Failed to Synchronize the Calendar");
				// This exception is caught just below and replaced with one carrying the same
				// message.
				throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
			}

		} catch (Exception e) {
			// Every failure, including a non-200 response, ends as a plain Exception with the
			// synchronize error text.
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to Synchronize the Calendar");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
		}
	}

	public static List<Incident> getIncidentsFromDatabase(Context context, Integer matchRef) throws Exception{
		Log.i("Lyon Foot News", "Get Incidents from DB");
		try{
			// The match reference is appended as a path segment, so a null matchRef becomes the
			// text "null" in the URI.
			Uri uri = Uri.parse(DataProvider.URI_INCIDENT +"/"+matchRef);
			Cursor cursor = context.getContentResolver().query(uri, DataProvider.projection_incident, null, null, null);

			List<Incident> listIncidents =  new ArrayList<Incident>();
			try{
				while(cursor.moveToNext()){
					String type = null;
					if(cursor.getString(cursor.getColumnIndex("type")) != null){
						type = cursor.getString(cursor.getColumnIndex("type"));
					}
					String info = null;
					if(cursor.getString(cursor.getColumnIndex("info")) != null){
						info = cursor.getString(cursor.getColumnIndex("info"));
					}
					String player = null;
					if(cursor.getString(cursor.getColumnIndex("player")) != null){
						player = cursor.getString(cursor.getColumnIndex("player"));
					}
					String playerOut = null;
					if(cursor.getString(cursor.getColumnIndex("playerOut")) != null){
						playerOut = cursor.getString(cursor.getColumnIndex("playerOut"));
					}
					Integer minute = null;
					if(cursor.getString(cursor.getColumnIndex("minute")) != null){
						minute = cursor.getInt(cursor.getColumnIndex("minute"));
					}
					Integer team = null;
					if(cursor.getString(cursor.getColumnIndex("team")) != null){
						team = cursor.getInt(cursor.getColumnIndex("team"));
					}

					// matchRef comes from the argument, not from a column.
					Incident incident = new Incident(matchRef, type, info, player, playerOut, minute, team);

					listIncidents.add(incident);
				}

				// Incidents are ordered by Incident's natural order before being returned.
				Collections.sort(listIncidents);

			}catch(Exception e){
				e.printStackTrace();
				Log.e("Lyon Foot News", "Failed to get the Incidents in the database.");
				// The calendar error message is reused for incident failures.
				throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
			}finally{
				cursor.close();
			}

			return listIncidents;
		}catch(InterruptedException e){
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Incidents in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
		}
	}

	/**
	 * Unlike synchronization, nothing here wraps exceptions: network and XML parse errors reach
	 * the caller as they are, and the result is neither cached nor saved.
	 */
	public static List<Incident> loadIncidents(Context context, Integer matchRef) throws Exception{
		//Set up the connexion
		URL url = new URL("https://api.example/secure/incidents?matchRef="+matchRef);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setConnectTimeout(7000);

		List<Incident> listIncidents = new ArrayList<Incident>();

		//Execute a GET request
		if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
			//Parse the response
			InputStream in = conn.getInputStream();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(in);
			Element racine = doc.getDocumentElement();
			NodeList listeIncident = racine.getElementsByTagName("incident");
			// A feed with no incident elements returns an empty list, not null.
			if(listeIncident.getLength()>0){
				for(int i = 0; i<listeIncident.getLength(); i++){
					Element elementIncident = (Element)listeIncident.item(i);

					Element elementType = (Element)elementIncident.getElementsByTagName("type").item(0);
					Element elementInfo = (Element)elementIncident.getElementsByTagName("info").item(0);
					Element elementPlayer = (Element)elementIncident.getElementsByTagName("player").item(0);
					Element elementPlayerOut = (Element)elementIncident.getElementsByTagName("playerOut").item(0);
					Element elementMinute = (Element)elementIncident.getElementsByTagName("minute").item(0);
					Element elementTeam = (Element)elementIncident.getElementsByTagName("team").item(0);

					String type = null;
					if(elementType != null && elementType.getFirstChild() != null
							&& !elementType.getFirstChild().getNodeValue().equals("null")){
						type = elementType.getFirstChild().getNodeValue();
					}
					String info = null;
					if(elementInfo != null && elementInfo.getFirstChild() != null
							&& !elementInfo.getFirstChild().getNodeValue().equals("null")){
						info = elementInfo.getFirstChild().getNodeValue();
					}
					String player = null;
					if(elementPlayer != null && elementPlayer.getFirstChild() != null
							&& !elementPlayer.getFirstChild().getNodeValue().equals("null")){
						player = elementPlayer.getFirstChild().getNodeValue();
					}
					String playerOut = null;
					if(elementPlayerOut != null && elementPlayerOut.getFirstChild() != null
							&& !elementPlayerOut.getFirstChild().getNodeValue().equals("null")){
						playerOut = elementPlayerOut.getFirstChild().getNodeValue();
					}
					Integer minute = null;
					if(elementMinute != null && elementMinute.getFirstChild() != null
							&& !elementMinute.getFirstChild().getNodeValue().equals("null")){
						// Integer.valueOf throws NumberFormatException on text that isn't a whole
						// number, which aborts the whole load.
						minute = Integer.valueOf(elementMinute.getFirstChild().getNodeValue());
					}
					Integer team = null;
					if(elementTeam != null && elementTeam.getFirstChild() != null
							&& !elementTeam.getFirstChild().getNodeValue().equals("null")){
						team = Integer.valueOf(elementTeam.getFirstChild().getNodeValue());
					}

					Incident incident = new Incident(matchRef, type, info, player, playerOut, minute, team);
					listIncidents.add(incident);
				}

				Collections.sort(listIncidents);
			}
		}else{
			// A non-200 response logs and throws the calendar synchronization message.
			Log.e("Lyon Foot News", "Failed to Synchronize the Calendar");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
		}
		return listIncidents;
	}




}
