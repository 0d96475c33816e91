/*
 * Stores the app's cached items in the SQLite file lyon.db, with five tables created on first
 * open, and serves them through ContentProvider calls whose URI path picks the table. The static
 * addX methods turn a model object into ContentValues keyed by the same column names as the
 * projection arrays, converting every Date to epoch milliseconds. Callers build values with addX,
 * insert them at the matching URI_ constant and read them back with the matching projection.
 */
package com.raldebex.lyon.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.lyon.models.Community;
import com.raldebex.lyon.models.Match;
import com.raldebex.lyon.models.Poll;
import com.raldebex.lyon.models.RssItem;

import java.util.Date;

/**
 * The application's stored news, calendar, incidents, polls and community messages, one table
 * each, addressed as content://com.raldebex.lyon.provider/<table>. Incidents of one match are
 * addressed as URI_INCIDENT/<matchRef>.
 */
public class DataProvider extends ContentProvider {
	/**
	 * Every URI below is this prefix plus a table name, so the last path segment doubles as the
	 * table name in insert, delete and update.
	 */
	private static final String BASE_URI = "content://com.raldebex.lyon.provider/";
	public static final Uri URI_RSS = Uri.parse(BASE_URI + "rss");
	public static final Uri URI_MATCH = Uri.parse(BASE_URI + "matches");
	public static final Uri URI_INCIDENT = Uri.parse(BASE_URI + "incidents");
	public static final Uri URI_POLL = Uri.parse(BASE_URI + "polls");
	public static final Uri URI_COMMUNITY = Uri.parse(BASE_URI + "communities");

	/**
	 * Each projection lists the columns of one table in creation order, so passing it to query
	 * fetches the whole row.
	 */
	public static final String[] projection_rss = {"title", "description", "link", "site", "pubDate", "image"};
	public static final String[] projection_match = {"ref", "journee", "date", "clubDomicile", "clubExterieur",
			"nbButClubDomicile", "nbButClubExterieur", "dateMatchReporte", "tv", "competition"};
	public static final String[] projection_incident = {"matchRef", "type", "info", "player", "playerOut", "minute", "team"};
	public static final String[] projection_poll = {"id", "user", "title", "date", "lastComment", "iLikeNum",
			"iDislikeNum", "iDontcareNum", "nbComments"};
	public static final String[] projection_community = {"id", "user", "message", "link", "date"};

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here. The file is opened and the tables are created on the
		// first getReadableDatabase or getWritableDatabase call, at schema version 1.
		helper = new SQLiteOpenHelper(getContext(), "lyon.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Date columns are INTEGER and hold the milliseconds written by millis, or NULL
				// when the model's date was null.
				db.execSQL("CREATE TABLE rss (title TEXT, description TEXT, link TEXT, site TEXT, pubDate INTEGER, image TEXT)");
				db.execSQL("CREATE TABLE matches (ref INTEGER, journee TEXT, date INTEGER, clubDomicile TEXT, clubExterieur TEXT,"
						+ " nbButClubDomicile INTEGER, nbButClubExterieur INTEGER, dateMatchReporte INTEGER, tv TEXT, competition TEXT)");
				db.execSQL("CREATE TABLE incidents (matchRef INTEGER, type TEXT, info TEXT, player TEXT, playerOut TEXT, minute INTEGER, team INTEGER)");
				db.execSQL("CREATE TABLE polls (id TEXT, user TEXT, title TEXT, date INTEGER, lastComment INTEGER, iLikeNum INTEGER,"
						+ " iDislikeNum INTEGER, iDontcareNum INTEGER, nbComments INTEGER)");
				db.execSQL("CREATE TABLE communities (id TEXT, user TEXT, message TEXT, link TEXT, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A URI with two segments, such as incidents/7, is read as a per-match request: any
		// selection the caller passed is replaced by matchRef = 7, and the first segment names the
		// table.
		if (uri.getPathSegments().size() > 1) {
			selection = "matchRef = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		// A null projection returns every column; a null sortOrder leaves the order to SQLite.
		return helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails, and that
		// number is appended to the URI, for example rss/-1.
		long id = helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The table is the last path segment, so delete and update need the plain table URI, such
		// as URI_MATCH, with the filter given in selection.
		return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/**
	 * Keeps a null date as null, so ContentValues stores NULL instead of failing on getTime.
	 */
	private static Long millis(Date date) {
		return date == null ? null : date.getTime();
	}

	public static ContentValues addRss(RssItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("description", item.getDescription());
		values.put("link", item.getLink());
		values.put("site", item.getSite());
		values.put("pubDate", millis(item.getPubDate()));
		values.put("image", item.getImage());
		return values;
	}

	/**
	 * ref and both scores are Integer and may be null; a null score is stored as NULL.
	 */
	public static ContentValues addMatch(Match match) {
		ContentValues values = new ContentValues();
		values.put("ref", match.getRef());
		values.put("journee", match.getJournee());
		values.put("date", millis(match.getDate()));
		values.put("clubDomicile", match.getClubDomicile());
		values.put("clubExterieur", match.getClubExterieur());
		values.put("nbButClubDomicile", match.getNbButClubDomicile());
		values.put("nbButClubExterieur", match.getNbButClubExterieur());
		values.put("dateMatchReporte", millis(match.getDateMatchReporte()));
		values.put("tv", match.getTv());
		values.put("competition", match.getCompetition());
		return values;
	}

	/**
	 * date and lastComment both pass through millis, while the vote and comment counts are stored
	 * as given.
	 */
	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put("id", poll.getId());
		values.put("user", poll.getUser());
		values.put("title", poll.getTitle());
		values.put("date", millis(poll.getDate()));
		values.put("lastComment", millis(poll.getLastComment()));
		values.put("iLikeNum", poll.getILikeNum());
		values.put("iDislikeNum", poll.getIDislikeNum());
		values.put("iDontcareNum", poll.getIDontcareNum());
		values.put("nbComments", poll.getNbComments());
		return values;
	}

	/**
	 * date is the only converted column; a null link is stored as NULL.
	 */
	public static ContentValues addCommunity(Community community) {
		ContentValues values = new ContentValues();
		values.put("id", community.getId());
		values.put("user", community.getUser());
		values.put("message", community.getMessage());
		values.put("link", community.getLink());
		values.put("date", millis(community.getDate()));
		return values;
	}
}
