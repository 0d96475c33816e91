/*
 * Collects a user name and password and sends them to the club server as a login or an
 * account-creation request, on a worker thread. When the first line of the reply is "ok", the
 * name=value part of its Set-Cookie header is kept in the shared preferences under "cookie". The
 * UI is touched again only through runOnUiThread, which either closes the screen or shows
 * R.string.error_account.
 */
package com.raldebex.lyon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldebex.lyon.R;
import com.raldebex.lyon.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects to an existing account or creates one, and keeps the session cookie where
 * Util.getCookie reads it.
 */
public class AccountsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts);
		// Both buttons share onClick, and any view id other than R.id.connect is treated as
		// account creation.
		findViewById(R.id.connect).setOnClickListener(this);
		findViewById(R.id.create).setOnClickListener(this);
	}

	/**
	 * Sends the user name and password off the main thread. On "ok" the session is stored and the
	 * screen closes; otherwise the failure message is shown and the screen stays open.
	 */
	@Override
	public void onClick(View view) {
		final String action = view.getId() == R.id.connect ? "login" : "createAccount";
		final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// The fields are read on the UI thread before the worker starts, so the request carries
		// the text as it was at the click.
		parameters.add(new BasicNameValuePair("user", ((EditText) findViewById(R.id.user)).getText().toString()));
		parameters.add(new BasicNameValuePair("password", ((EditText) findViewById(R.id.password)).getText().toString()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean connected = false;
				try {
					// URLEncodedUtils.format percent-encodes each value in UTF-8 and joins the
					// pairs with &, so user "a b" and password "x" give user=a+b&password=x.
					HttpResponse response = new DefaultHttpClient().execute(
							new HttpGet("https://api.example/secure/" + action + "?" + URLEncodedUtils.format(parameters, "UTF-8")));
					// Only the first line of the body is compared, so "ok" followed by further
					// lines still counts as success, and an empty body gives null, which fails the
					// equals.
					String line = new BufferedReader(new InputStreamReader(response.getEntity().getContent())).readLine();
					if ("ok".equals(line)) {
						// split(";")[0] keeps only name=value and drops attributes such as Path. A
						// reply without Set-Cookie throws here and is caught below, so nothing is
						// stored and connected stays false.
						String cookie = response.getFirstHeader("Set-Cookie").getValue().split(";")[0];
						getSharedPreferences(Util.PREFS_NAME, MODE_PRIVATE).edit().putString("cookie", cookie).commit();
						connected = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// connected is reassigned above, so it is copied into a final local that the UI
				// runnable can capture.
				final boolean done = connected;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (done) {
							finish();
						} else {
							Toast.makeText(AccountsActivity.this, R.string.error_account, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
}
