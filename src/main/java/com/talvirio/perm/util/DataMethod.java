/*
 * Wraps the Android calls the screens repeat: toasts built from string resources, the connectivity
 * check, and HTTP calls to the server. requestServer builds on openServer, adding the optional
 * POST body, the status check and reading the whole answer as text, and disconnects however it
 * ends.
 */
package com.talvirio.perm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.talvirio.perm.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Small helpers shared by the screens: toasts, strings, the network state and the app's server.
 */
public class DataMethod {

	public static void showShortToast(int resId, Object[] formatArgs, Context context) {
		// The text is looked up and formatted through getString below before the short toast is
		// shown.
		Toast.makeText(context, getString(context, resId, formatArgs), Toast.LENGTH_SHORT).show();
	}

	public static String getString(Context context, int resId, Object... formatArgs) {
		return context.getString(resId, formatArgs);
	}

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and counts as offline; a network that exists but is not yet
		// connected is offline too.
		return info != null && info.isConnected();
	}

	/**
	 * A connection to the given path of the app's server, whose address is the setting server_url.
	 */
	public static HttpURLConnection openServer(Context context, String path) throws IOException {
		// The path is appended to server_url as is, so the two must join with exactly one slash
		// between them.
		URL url = new URL(context.getString(R.string.server_url) + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Connecting may take up to 5 seconds and each read up to 10 before a
		// SocketTimeoutException, which callers receive as an IOException.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/**
	 * Asks the app's server for a path, posting the body when there is one, and gives back the
	 * answer's text. Any answer but 200 is an IOException.
	 */
	public static String requestServer(Context context, String path, String postBody) throws IOException {
		HttpURLConnection conn = openServer(context, path);
		try {
			if (postBody != null) {
				// setDoOutput makes HttpURLConnection send a POST; with a null body the request
				// stays a GET.
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(postBody.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits for the answer, so the body must be
			// written before this.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// The delimiter \A matches only at the start of the input, so next returns the whole
			// body as one token; an empty body has no token and gives an empty string.
			Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			// Runs on success and on every exception, the status one included.
			conn.disconnect();
		}
	}
}
