/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (a sign-in service, not rebuilt
 * here): logout runs Facebook.logout and reports the outcome to its listener.
 */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void logout(Context context, RequestListener listener) {
		try {
			listener.onComplete(facebook.logout(context));
		} catch (MalformedURLException e) {
			listener.onMalformedURLException(e);
		} catch (IOException e) {
			listener.onIOException(e);
		}
	}

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}
}
