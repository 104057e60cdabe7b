/*
 * Runs once per resume on a daemon thread. It sends a GET request carrying the app version, a
 * fixed client name, the device model and fingerprint, the OS release and, if known, the MAC
 * address. On HTTP 200 it reads the body into memory and parses it as one JSON object. If the
 * object's title or message is non-empty, a ResultDialog is posted to the Scanner's handler so the
 * alert is shown on the main thread.
 */
package com.cyberix.vinscanner;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

final class VcRequestTask implements Runnable {
	
	private Scanner scanner;
	
	VcRequestTask(Scanner scanner) {
		this.scanner = scanner;
	}
	
	public final void run() {
		
		// Values are URI-encoded one by one; model and fingerprint share the p parameter, joined
		// by '|'.
		String address = "http://vinscanner.example/vc?v=" + Uri.encode(scanner.appVersion) + "&l=sampleclient&p=" + Uri.encode(Build.MODEL) + "|" +
			Uri.encode(Build.FINGERPRINT) + "&o=" + Uri.encode(Build.VERSION.RELEASE);
		
		// deviceMac is added as it is, with colons already removed in onCreate.
		if (Scanner.deviceMac != null) address += "&m=" + Scanner.deviceMac;
		
		try {
			
			final URL url = new URL(address);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.connect();
			
			final int responseCode = connection.getResponseCode();
			
			// Other status codes skip the body and go straight to disconnect.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				
				final InputStream in = connection.getInputStream();
				
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[0x1000]; // 4K
				
				int bytesRead;
				while ((bytesRead = in.read(buf)) != -1) {
					out.write(buf, 0, bytesRead);
				}
				in.close();
				
				// The body is decoded with the platform default charset. A body that is not a JSON
				// object causes a ClassCastException, which the catch below logs.
				final JSONTokener jsonTokener = new JSONTokener(out.toString());
				
				final JSONObject message = (JSONObject) jsonTokener.nextValue();
				
				// optString returns "" for a missing key, so the check below needs at least one
				// field with text.
				final String messageText = message.optString("message");
				final String title = message.optString("title");
				
				if ((messageText != null && messageText.length() > 0) || (title != null && title.length() > 0)) {
					scanner.handler.post(new ResultDialog(scanner, title, messageText));
				}
			}
			
			connection.disconnect();
		}
		catch (Exception ex) {
			// Network and parsing failures are only logged, and the scan goes on without a dialog.
			Log.e("VIN Scanner", "VC", ex);
		}
	}
}
