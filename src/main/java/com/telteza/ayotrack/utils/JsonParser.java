/*
 * Sends the username and password as a URL-encoded form POST to the URL, after routing it through
 * AppController.serverUrl. It then scans the response headers for Set-Cookie, stores the
 * name=value part of the first two cookies in two preferences files, and parses the body as JSON.
 * Any I/O or JSON error is logged and becomes an empty JSONObject, so callers check for missing
 * keys instead of catching exceptions.
 */
package com.telteza.ayotrack.utils;

import android.content.Context;
import android.util.Log;

import com.telteza.ayotrack.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a login form and returns the reply's JSON. The session cookies the server sets are kept
 * for the later requests, which send them back as "c1; c2".
 */
public class JsonParser {

	public JSONObject getJSONFromUrl(Context context, String url, String username, String password) {
		HttpURLConnection conn = null;
		try {
			byte[] form = ("username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(AppController.serverUrl(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form);
			out.close();

			List<String> cookies = new ArrayList<>();
			// Header index 0 is the status line, which has no key, so the scan starts at 1 and
			// stops at the first index with no key.
			for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
				if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
					cookies.add(conn.getHeaderField(i));
				}
			}
			// With fewer than two cookies nothing is written, and any values stored earlier stay
			// in place.
			if (cookies.size() >= 2) {
				// split(";")[0] drops the cookie's attributes, so "a=1; Path=/" is stored as
				// "a=1".
				Spreferences.saveString(context, "COOKIES", "VALUE_COOKIES", cookies.get(0).split(";")[0]);
				Spreferences.saveString(context, "COOKIES_2", "VALUE_COOKIES_2", cookies.get(1).split(";")[0]);
			}
			// Replies with code 400 or above come on the error stream, so a refused login still
			// yields its JSON body. A null stream ends the loop at once, and the empty text then
			// fails parsing into an empty object.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			Log.e("JsonParser", "No JSON from " + url, e);
			return new JSONObject();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
