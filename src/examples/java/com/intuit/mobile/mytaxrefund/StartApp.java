package com.intuit.mobile.mytaxrefund;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.intuit.mobile.analytics.datacapture.DataCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app as Android would, under Robolectric: the stub server runs on 127.0.0.1, the app's
 * server settings point at it, the launcher activity starts, and what its screen shows is printed.
 * Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		StatusActivity.SERVER_URL = server.url("/efile/status");
		IrsActivity.SERVER_URL = server.url("/refund/status");
		try {
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			DataCapture.setServerURL(server.url("/analytics/json"));
			System.out.println("Screen: " + launcher.getSupportActionBar().getTitle());
			printButtons(launcher.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void printButtons(View view) {
		if (view instanceof Button && view.isShown()) {
			System.out.println("Button: " + ((Button) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printButtons(group.getChildAt(i));
			}
		}
	}
}
