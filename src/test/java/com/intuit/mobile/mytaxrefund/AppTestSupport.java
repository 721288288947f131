package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.intuit.mobile.analytics.datacapture.AnalyticsTestSupport;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Shared by the app's tests: the stub server, a fresh analytics state and waiting on the screens. */
class AppTestSupport {

	private static StubServer server;

	/** Resets analytics and points the screens' servers at the stub server, started once. */
	static StubServer setUp() throws Exception {
		AnalyticsTestSupport.reset();
		if (server == null) {
			server = StubServer.start();
		}
		StatusActivity.SERVER_URL = server.url("/efile/status");
		IrsActivity.SERVER_URL = server.url("/refund/status");
		GeneralUtil.deviceUUID = null;
		return server;
	}

	/** Runs the main looper until the condition holds, for work done off the main thread. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** The text of the latest IRToast shown. */
	static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.validationDialogText)).getText().toString();
	}
}
