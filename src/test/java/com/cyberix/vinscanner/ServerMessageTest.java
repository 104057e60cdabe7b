/*
 * Runs the activity against VcServer on a free loopback port, routed through the JVM's HTTP proxy
 * properties, and checks the dialog that the server's answer produces. A newer version shows the
 * update message until its button is pressed, and the same version shows no dialog. After each
 * test the proxy properties and the server are cleared, so they do not reach later tests.
 */
package com.cyberix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageTest {
	
	private ServerSocket server;
	
	// The message server stand-in, reached through the JVM's proxy setting.
	private AlertDialog resumeWithNewestVersion(final String newest) throws Exception {
		
		// Port 0 lets the system choose a free port, which getLocalPort then reads back.
		server = VcServer.start(0, newest);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		
		Robolectric.buildActivity(SampleScanner.class).setup();
		// The answer arrives in the background, so up to thirty rounds of idling, about three
		// seconds, are allowed for the dialog to appear before null is returned.
		for (int round = 0; round < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; round++) SampleRun.idle(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	@After
	public void stopServer() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.close();
	}
	
	@Test
	public void newerVersionShowsTheMessageUntilOk() throws Exception {
		
		final AlertDialog dialog = resumeWithNewestVersion("5.3");
		assertEquals("Update available", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 5.3 is out; this is 5.2.", shadowOf(dialog).getMessage().toString());
		
		// Clicking the negative button and then running the main looper must close the dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		SampleRun.idle(0);
		assertFalse(dialog.isShowing());
	}
	
	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		assertNull(resumeWithNewestVersion("5.2"));
	}
}
