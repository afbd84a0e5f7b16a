package com.syvirex.minigolf;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyHttp {

	private long mResponseLen;

	/**
	 * HTTP GET of url (with the query params when not null); the answer's body, or null when it fails
	 */
	public InputStream doGet(String url, String params) {
		// Reset first, so a failed request leaves 0 rather than the previous answer's length.
		mResponseLen = 0;
		if (params != null) {
			url += "?" + params;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Gives -1 when the answer carries no length.
			mResponseLen = conn.getContentLengthLong();
			return conn.getInputStream();
		} catch (Exception e) {
			Log.v("MyHttp", "doGet(): " + url + " exception:" + e.getMessage());
			return null;
		}
	}

	public long getResponseLen() {
		return mResponseLen;
	}
}
