/*
 * Runs a Facebook share flow for the Activity passed in as context. loginToFacebook creates a
 * fresh Facebook object and async runner, then forces a dialog login that asks for no permissions.
 * A successful login opens a "stream.publish" dialog with a prompt and an attachment.
 * WallPostDialogListener logs out through the async runner, and shows managed dialog 1 when a
 * post_id comes back. loginToFacebook must run before any listener fires, because the listeners
 * use mFacebook and mAsyncRunner.
 */
package com.intuit.mobile.mytaxrefund;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TellFriendsOnFacebook {
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	Context mContext;
	private Facebook mFacebook;
	/**
	 * Created together with mFacebook and used only for logging out after the wall-post dialog.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	
	public TellFriendsOnFacebook(Context context) {
		mContext = context;
	}
	
	public void loginToFacebook() {
		// Each call replaces both objects, so every click starts from a new Facebook instance.
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		login();
	}

	private void login() {
		// FORCE_DIALOG_AUTH makes login run in the SDK's own dialog rather than through single
		// sign-on.
		mFacebook.authorize((Activity) mContext, new String[] {}, Facebook.FORCE_DIALOG_AUTH,  new LoginDialogListener());
	}
	
	private final class LoginDialogListener implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// Only success continues to the share dialog. The other three callbacks do nothing.
			fbDialogue();
		}
		@Override
		public void onFacebookError(FacebookError e) {
		}
		@Override
		public void onError(DialogError e) {

		}
		@Override
		public void onCancel() {
		}
	}
	
	private void fbDialogue(){
		try{
			Bundle params = new Bundle();

			String userMessagePromptKey = "user_message_prompt";
			String userMessagePromptText ="Tell your friends about MyTaxRefund!";

			params.putString(userMessagePromptKey, userMessagePromptText);
			
			String attachmentKey = "attachment";
			String attachmentParam1 = "name";
			String attachmentParam1Value ="TurboTax MyTaxRefund";
			JSONArray jsonArray = new JSONArray();
			JSONObject json = new JSONObject();

			JSONObject inner = new JSONObject();

			try{
				json.put(attachmentParam1, attachmentParam1Value);				

				jsonArray.put(0, inner);
				// The attachment becomes {"name":"TurboTax MyTaxRefund"}. If a JSONException is
				// thrown, the attachment is left out but the dialog still opens.
				params.putString(attachmentKey, json.toString());
			}catch(JSONException e){
			}
			
			// The outer catch swallows any exception from building or opening the dialog, so a
			// failure shows nothing to the user.
			mFacebook.dialog(mContext, "stream.publish", params, new WallPostDialogListener());
		}catch(Exception e){
		}
	}
	
	/**
	 * Casts the context to Activity and shows its managed dialog with id 1.
	 */
	private void displayFacebookPostSuccessMessage() {
		//Show successful dialogue
		((Activity) mContext).showDialog(1);
	}

	
	/**
	 * Provides both the single-argument and the state-taking callback forms, and every one is
	 * empty, so the logout result is never looked at.
	 */
	public final class LogoutRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {

		}

		@Override
		public void onIOException(IOException e) {

		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {

		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {

		}

		@Override
		public void onFacebookError(FacebookError e) {

		}

		public void onComplete(String response, Object state) {

		}

		public void onIOException(IOException e, Object state) {

		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {

		}

		public void onMalformedURLException(MalformedURLException e, Object state) {

		}

		public void onFacebookError(FacebookError e, Object state) {

		}
	}

	public final class WallPostDialogListener implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
			try {
				// A non-null post_id means the post went through, and only then is the success
				// dialog shown. Both branches log out. A null values bundle throws inside the try
				// and is swallowed.
				final String postId = values.getString("post_id");
				if (postId != null) {
					mAsyncRunner.logout(mContext, new LogoutRequestListener());
					displayFacebookPostSuccessMessage();
				} else {
					mAsyncRunner.logout(mContext, new LogoutRequestListener());
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {}

		@Override
		public void onError(DialogError e) {}

		@Override
		public void onCancel() {
			// Cancelling the post still logs out.
			mAsyncRunner.logout(mContext, new LogoutRequestListener());
		}
	}
}
