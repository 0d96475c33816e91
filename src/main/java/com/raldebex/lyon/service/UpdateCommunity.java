package com.raldebex.lyon.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.lyon.R;
import com.raldebex.lyon.activity.AccountsActivity;
import com.raldebex.lyon.database.DataProvider;
import com.raldebex.lyon.models.Community;
import com.raldebex.lyon.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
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

/**
 * - Synchronize the list of Community from the server to display in the application.
 * - Get the list of Community to display from the application structure.
 * - Save the Community database of application.
 * - Send information of the application for the Server.
 *
 */
public class UpdateCommunity {

	public static Date lastUpdate = null;
	
	public static List<Community> listCommunity = null;

	//timeToUpdate define the time between the application become active and the update of Community.
	//timeToUpdate = 1000 = 1 second to update the list of Community
	public static int timeToUpdate = 1000;
		
	/**
	 * Return if a synchronization is necessary, the lastUpdate is set to NULL or if the timeToUpdate has expired.
	 * @param context
	 * @return boolean : true if necessary
	 */
	public static boolean needSynchronization(Context context){
		
		Date now = new Date();
		
		// The list is stale once more than timeToUpdate milliseconds have passed. For example,
		// with the last update at 10 000 ms and timeToUpdate 1000, syncing is needed from 10 001
		// ms. A null lastUpdate always forces it.
		if(lastUpdate == null || now.getTime() > (lastUpdate.getTime() + timeToUpdate))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Get the list of Community from the application structure. If there is no Community in the structure an operation get these from the database application.
	 * If there is no Community in the structure and the database application, an operation of synchronization is started to get these from the server.
	 * @param context
	 * @return List of Community to display in the application.
	 */
	public static List<Community> getList(Context context) throws Exception{

		// The sources are tried in order: memory, then the local database, then the server when the
		// database holds no rows. Null is returned only if the server step also leaves
		// listCommunity unset.
		if(listCommunity != null)
		{
			return listCommunity;
		}
		else
		{	
			getFromDatabase(context);
			if(listCommunity != null && !listCommunity.isEmpty())
			{
				return listCommunity;
			}
			else
			{
				synchronization(context);
				if(listCommunity != null)
				{
					return listCommunity;
				}	
			}	
		}
		return null;
	}
	
	/**
	 * Get the list of Community from the database of the application. 
	 * @param context
	 */
	public static void getFromDatabase(Context context) throws Exception{

		Log.i("Lyon Foot News", "Get Community from DB");
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(DataProvider.URI_COMMUNITY, DataProvider.projection_community, null, null, null);
			// The list is rebuilt from scratch on each read, so rows are never duplicated across
			// calls.
			listCommunity = new ArrayList<Community>();
			
			try{
				while(cursor.moveToNext())
				{
					String id = null;
					// A null column keeps the field null rather than storing an empty string.
					if(cursor.getString(cursor.getColumnIndex("id")) != null )
					{
						id = cursor.getString(cursor.getColumnIndex("id"));
					}
					
					String user = null;
					if(cursor.getString(cursor.getColumnIndex("user")) != null )
					{
						user = cursor.getString(cursor.getColumnIndex("user"));
					}
					
					String message = null;
					if(cursor.getString(cursor.getColumnIndex("message")) != null )
					{
						message = cursor.getString(cursor.getColumnIndex("message"));
					}
					
					String link = null;
					if(cursor.getString(cursor.getColumnIndex("link")) != null )
					{
						link = cursor.getString(cursor.getColumnIndex("link"));
					}
					
					Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
					
					Community community = new Community(id, user, message, link, date);
					listCommunity.add(community);
				}
				// The order comes from Community's own comparison, the same one used after a
				// server sync.
				Collections.sort(listCommunity);
			}
			catch(Exception e){
				e.printStackTrace();
				Log.e("Lyon Foot News", "Failed to get the Community in the database.");
				listCommunity = null;
				// Any row failure is replaced by a single localized message, so callers can show
				// it directly.
				throw new Exception(context.getResources().getString(R.string.error_get_community_database));
			}
			finally{
				// The cursor is closed even when reading a row throws.
				cursor.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to get the Community in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_community_database));
		}
	}
	/**
	 * Save the list of Community in database on a new thread.
	 * @param context
	 */
	public static void saveDatabase(final Context context) throws Exception{
		
		// The write runs off the calling thread, so synchronization can return before the rows are
		// stored.
		final List<Community> communities = new ArrayList<Community>(listCommunity);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					// This replaces the whole table: all rows are deleted, then what
					// listCommunity held when the save was called is inserted. Errors are only
					// logged, and the caller has already returned by then.
					context.getContentResolver().delete(DataProvider.URI_COMMUNITY, null, null);
					for (Community community : communities) {
						context.getContentResolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(community));
					}
				}
				catch(Exception e){
					e.printStackTrace();
					Log.e("Lyon Foot News", "Failed to save the Community in the database.");
				}
			}
		}).start();
	}
	
	/**
	 * Parse the data from XML to define a List of Community.
	 * @param nodes
	 * @return ArrayList<Community>: list of Community to display in the application.
	 */
	private static ArrayList<Community> parseData(NodeList nodes) {
		ArrayList<Community> liste = new ArrayList<Community>();
		
		for (int counter = 0; counter < nodes.getLength(); counter++) {

			Element node = (Element) nodes.item(counter);
            Element nodeIdElement = (Element)node.getElementsByTagName("id").item(0);
            Element nodeUserElement = (Element)node.getElementsByTagName("user").item(0);
            Element nodeMessageElement = (Element)node.getElementsByTagName("message").item(0);
            Element nodeDateElement = (Element)node.getElementsByTagName("date").item(0);       
            Element nodeLinkElement = null;
            if(node.getElementsByTagName("link") != null)
            {
            	nodeLinkElement = (Element)node.getElementsByTagName("link").item(0);            
            }
            Element nodeVerifiedUserElement = (Element)node.getElementsByTagName("verifiedUser").item(0); 
            
            // id, user and message must each exist and have a text child. Otherwise
            // getFirstChild() yields null and the whole parse fails.
            String id = nodeIdElement.getFirstChild().getNodeValue();
            
            String user = nodeUserElement.getFirstChild().getNodeValue();
            // A value can arrive as several child nodes, for example text split around a CDATA
            // section. They are joined in document order to rebuild the full string.
            if(nodeUserElement.getChildNodes().getLength() > 1)
            {
            	Node nodeChild = nodeUserElement.getFirstChild().getNextSibling();
            	while(nodeChild != null)
                {
            		user += nodeChild.getNodeValue();
            		nodeChild = nodeChild.getNextSibling();
                }
            }
            
            String message = nodeMessageElement.getFirstChild().getNodeValue();
            if(nodeMessageElement.getChildNodes().getLength() > 1)
            {
            	Node nodeChild = nodeMessageElement.getFirstChild().getNextSibling();
            	while(nodeChild != null)
                {
            		message += nodeChild.getNodeValue();
            		nodeChild = nodeChild.getNextSibling();
                }
            }
            
            Date date = null;
            // date is optional. A missing or empty element leaves it null instead of failing the
            // parse.
            if(nodeDateElement != null && nodeDateElement.getFirstChild() != null && !nodeDateElement.getFirstChild().getNodeValue().equals(""))
            {
            	date = new Date(nodeDateElement.getFirstChild().getNodeValue());
            }
            
            String link = null;
            // link is optional and stays null when absent or empty. Its pieces are concatenated
            // the same way as user and message.
            if(nodeLinkElement != null && nodeLinkElement.getFirstChild() != null)
            {
            	link = nodeLinkElement.getFirstChild().getNodeValue();
            	if(nodeLinkElement.getChildNodes().getLength() > 1)
            	{
            		Node nodeChild = nodeLinkElement.getFirstChild().getNextSibling();
                	while(nodeChild != null)
                    {
                		link += nodeChild.getNodeValue();
                		nodeChild = nodeChild.getNextSibling();
                    }
            	}         	 
            }
                                
            Community data = new Community(id, user, message, link, date);
            liste.add(data);       
        }
		
		return liste;
	}
	
	/**
	 * Synchronize and create the list of Community from the data of the server. After download and parse XML's data, the list of Community is saved in database. 
	 * @param context
	 */
	public static void synchronization(Context context) throws Exception{
		
		Log.i("Lyon Foot News", "Synchronization of the Community");
			
		try{			    		
			URL url = new URL("https://community-host.example/secure/getCommunity?api_version=2&club=ol&language="
					+ Util.getLanguage(context));
			
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    		int code = connection.getResponseCode();
    		// Any status other than 200 is treated as a failure. It is thrown here and then
    		// rewrapped by the catch below with the same message.
    		if (code == HttpURLConnection.HTTP_OK) {

    			ArrayList<Community> liste = new ArrayList<Community>();
				
    			InputStream input = connection.getInputStream();  
        		
        		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder = factory.newDocumentBuilder();
    					
    			Document dom = builder.parse(input);
    			Element root = dom.getDocumentElement(); 
    			
    			NodeList items = root.getElementsByTagName("community");

    			if(items.getLength() > 0)
    			{
    				liste = parseData(items);
    			}	

				// lastUpdate is set only when the server returns at least one community. An empty
				// reply leaves the list and timestamp unchanged, so needSynchronization keeps
				// returning true.
				if (liste != null && liste.size() > 0) {
					
					lastUpdate = new Date();
					listCommunity = new ArrayList<Community>();
					listCommunity.addAll(liste);
					Collections.sort(listCommunity);
					
					saveDatabase(context);				
				}
    		}
			else{
				Log.e("Lyon Foot News", "Failed to Synchronize the Community");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
    		}			
		}
		catch(Exception e){
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to Synchronize the Community");
			// Every failure, whether network, status or XML, reaches the caller as this one
			// localized message.
			throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
		}
	}
	
	/**
	 * Add more communities from the server according to the parameter min. 
	 * @param context
	 * @param min : number of communities has been already download.
	 */
	public static void moreCommunity(Context context, int min) throws Exception{
		
		Log.i("Lyon Foot News", "More Communities");
			
		try{			    		
			URL url = new URL("https://community-host.example/secure/getCommunity?api_version=2&club=ol&language="
					+ Util.getLanguage(context) + "&min=" + min);
			
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    		int code = connection.getResponseCode();
    		if (code == HttpURLConnection.HTTP_OK) {

    			ArrayList<Community> liste = new ArrayList<Community>();
				
    			InputStream input = connection.getInputStream();  
        		
        		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder = factory.newDocumentBuilder();
    					
    			Document dom = builder.parse(input);
    			Element root = dom.getDocumentElement(); 
    			
    			NodeList items = root.getElementsByTagName("community");

    			if(items.getLength() > 0)
    			{
    				liste = parseData(items);
    			}	

				if (liste != null && liste.size() > 0) {
					
					// Only the new page is sorted before it is appended, so the combined list
					// stays ordered only if every fetched item sorts after those already held.
					Collections.sort(liste);
					
					// Requires listCommunity to be non-null. Otherwise the NullPointerException is
					// caught and rethrown as the localized add-more error. This path neither saves
					// to the database nor moves lastUpdate.
					listCommunity.addAll(liste);
				}
    		}
			else{
				Log.e("Lyon Foot News", "Failed to add more communities");
				throw new Exception(context.getResources().getString(R.string.error_add_more_community));
    		}			
		}
		catch(Exception e){
			e.printStackTrace();
			Log.e("Lyon Foot News", "Failed to add more communities");
			throw new Exception(context.getResources().getString(R.string.error_add_more_community));
		}
	}
	
	/**
	 * Add a new message in the forums.
	 * @param context
	 * @param message
	 * @param link
	 * @param device
	 * @return String : "" if no error, "unknown" if the login is unknown or localized error messages.
	 */
	public static String addCommunity(Context context, String message, String link, String device){

		String messageToReturn = "";
		
		try {
			
			HttpClient client = new DefaultHttpClient();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			// A null argument is sent as an empty value, so the server always receives every
			// parameter.
			if(message != null)
			{
				parameters.add(new BasicNameValuePair("message", message));
			}
			else
			{
				parameters.add(new BasicNameValuePair("message", ""));
			}
			
			if(link != null)
			{
				parameters.add(new BasicNameValuePair("link", link));
			}
			else
			{
				parameters.add(new BasicNameValuePair("link", ""));
			}
			
			if(device != null)
			{
				parameters.add(new BasicNameValuePair("device", device));
			}
			else
			{
				parameters.add(new BasicNameValuePair("device", ""));
			}
			
			parameters.add(new BasicNameValuePair("club", "ol"));	
			parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));			
			
			// Parameters are percent-encoded as UTF-8, so message text may contain spaces or
			// accented characters.
			String query = "https://community-host.example/secure/addCommunity?" + URLEncodedUtils.format(parameters, "UTF-8");
			
			HttpGet getRequest = new HttpGet(query);
			// The stored session cookie identifies the poster. Without a valid one, the server
			// answers with the "not logged in" or "user unknown" case below.
			getRequest.setHeader("Cookie", Util.getCookie(context));
			HttpResponse getResponse = client.execute(getRequest);               
	        BufferedReader reader = new BufferedReader(new InputStreamReader(getResponse.getEntity().getContent()));
	        
	        // Only the first response line is inspected. An empty body makes readLine() return
	        // null, which the catch turns into the save error.
	        String line = reader.readLine();
	        // The checks run in this order, so "banish" wins over the other markers. A line
	        // matching none of them counts as success and returns "".
	        if(line.contains("banish"))
	        {
	        	messageToReturn = context.getResources().getString(R.string.error_banish);
	        }
	        else if(line.contains("user unknown") || line.contains("not logged in"))
	        {
	        	messageToReturn = "unknown";
	        	// Open the activity to connect to an existing account or Create an account
				Intent intent = new Intent(context, AccountsActivity.class);
				// The account screen is started from the caller's context before "unknown" is
				// returned.
				context.startActivity(intent);
	        }
	        else if(line.contains("failed"))
	        {
	        	messageToReturn = context.getResources().getString(R.string.error_save);
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a network error, is reported as the generic save error rather
			// than thrown.
			messageToReturn = context.getResources().getString(R.string.error_save);
		}  
		
		return messageToReturn;
	}
	
	/**
	 * Add a abuse in the forums; corresponding to the messageId
	 * @param context
	 * @param messageId
	 * @param device
	 * @return String : "" if no error, "unknown" if the login is unknown or localized error messages.
	 */
	public static String addAbuse(Context context, String messageId, String device){

		String messageToReturn = "";
		
		try {
			
			HttpClient client = new DefaultHttpClient();
			
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			if(messageId != null)
			{
				parameters.add(new BasicNameValuePair("messageId", messageId));
			}
			else
			{
				parameters.add(new BasicNameValuePair("messageId", ""));
			}
			
			if(device != null)
			{
				parameters.add(new BasicNameValuePair("device", device));
			}
			else
			{
				parameters.add(new BasicNameValuePair("device", ""));
			}
			
			parameters.add(new BasicNameValuePair("club", "ol"));	
			parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));			
			
			String query = "https://community-host.example/secure/addAbuse?" + URLEncodedUtils.format(parameters, "UTF-8");
			
			HttpGet getRequest = new HttpGet(query);
			// The cookie ties the abuse report to the logged-in account, the same way as when
			// posting a message.
			getRequest.setHeader("Cookie", Util.getCookie(context));
			HttpResponse getResponse = client.execute(getRequest);               
	        BufferedReader reader = new BufferedReader(new InputStreamReader(getResponse.getEntity().getContent()));
	        
	        // The reply is read exactly as in addCommunity: the first line only, with "banish"
	        // checked first and an unmatched line meaning success.
	        String line = reader.readLine();
	        if(line.contains("banish"))
	        {
	        	messageToReturn = context.getResources().getString(R.string.error_banish);
	        }
	        else if(line.contains("user unknown") || line.contains("not logged in"))
	        {
	        	messageToReturn = "unknown";
	        	// Open the activity to connect to an existing account or Create an account
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
	        }
	        else if(line.contains("failed"))
	        {
	        	messageToReturn = context.getResources().getString(R.string.error_save);
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			messageToReturn = context.getResources().getString(R.string.error_save);
		}  
		
		return messageToReturn;
	}
}
