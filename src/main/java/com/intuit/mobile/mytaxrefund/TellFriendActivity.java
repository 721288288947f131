/*
 * A "tell your friends" screen with one Facebook button and one Twitter button. Each click first
 * logs an analytics event to both DataCapture and FlurryUtil, named by whether the launching
 * intent marked the user as a TT user. A Facebook click then starts the login-and-share flow in
 * TellFriendsOnFacebook, and a Twitter click opens TwitterActivity. The activity also keeps its
 * own Facebook object for a separate authorize, feed dialog and logout sequence: a successful
 * authorize leads to postOnMyWall, and the other authorize outcomes and every feed-dialog outcome
 * end in logoutFromFacebook.
 */
package com.intuit.mobile.mytaxrefund;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.intuit.mobile.analytics.datacapture.DataCapture;

import java.io.IOException;
import java.net.MalformedURLException;

public class TellFriendActivity extends BaseActivity {
	/**
	 * Read from the "IsTTUser" extra in onCreate. It picks the TTUser or NonTTUser event name on
	 * both buttons and stays false when the extra is absent.
	 */
	boolean isTTUser;
	/**
	 * Used by showFacebookDialog, postOnMyWall, onActivityResult and logoutFromFacebook. It is a
	 * separate object from the one TellFriendsOnFacebook builds for the button.
	 */
	Facebook facebook;

	public TellFriendActivity() {
		isTTUser = false;
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tellfriend);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Tell Your Friends");

		// StrictMode exists from API level 9. permitAll turns off every thread-policy check for
		// the calling thread, so blocking calls made from these handlers are not flagged.
		if (Build.VERSION.SDK_INT >= 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			isTTUser = intent.getBooleanExtra("IsTTUser", false);
		}

		// Built once with this activity as its context. TellFriendsOnFacebook casts that context
		// to Activity for authorize and showDialog.
		final TellFriendsOnFacebook tellFb = new TellFriendsOnFacebook(this);
		final Button fb = (Button) findViewById(R.id.button_facebook);
		// If the layout has no such button, the listener is simply not attached.
		if (fb != null) {
			fb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (isTTUser) {
						DataCapture.trackEvent("TellAFriendFBTTUser");
						FlurryUtil.sendFlurryViewEvent("TellAFriendFBTTUser");
					} else {
						DataCapture.trackEvent("TellAFriendFBNonTTUser");
						FlurryUtil.sendFlurryViewEvent("TellAFriendFBNonTTUser");
					}
					tellFb.loginToFacebook();
				}
			});
		}

		final Button tw = (Button) findViewById(R.id.button_twitter);
		if (tw != null) {
			tw.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (isTTUser) {
						DataCapture.trackEvent("TellAFriendTwitterTTUser");
						FlurryUtil.sendFlurryViewEvent("TellAFriendTwitterTTUser");
					} else {
						DataCapture.trackEvent("TellAFriendTwitterNonTTUser");
						FlurryUtil.sendFlurryViewEvent("TellAFriendTwitterNonTTUser");
					}
					Intent activity = new Intent(TellFriendActivity.this, TwitterActivity.class);
					startActivity(activity);
				}
			});
		}
	}

	public void showFacebookDialog() {
		// Clears any existing session before authorizing, so login starts from a signed-out state.
		logoutFromFacebook();
		// authorize facebook
		facebook.authorize(this, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				// Only a successful login reaches the feed dialog. Error and cancel paths just
				// clear the session.
				postOnMyWall();
			}

			public void onFacebookError(FacebookError error) {
				logoutFromFacebook();
			}

			public void onError(DialogError e) {
				logoutFromFacebook();
			}

			public void onCancel() {
				logoutFromFacebook();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the Facebook object so a pending authorize can finish. The session
		// is then cleared for every result, whatever the request code.
		facebook.authorizeCallback(requestCode, resultCode, data);
		logoutFromFacebook();
	}

	public void postOnMyWall() {
		// Feed-dialog fields: name, picture, caption and description. The "properties" value is a
		// JSON-style string that maps each platform label to link text and an href.
		Bundle parameters = new Bundle();
		parameters.putString("name", "MyTaxRefund");
		parameters.putString("picture",
				"https://fbcdn-photos-a.akamaihd.net/photos-ak-snc1/v85005/236/252287014822400/app_1_252287014822400_3000.gif");
		parameters.putString("caption", "by TurboTax");
		parameters
				.putString(
						"description",
						"Ka-Ching! I just found out when I'll get my refund with MyTaxRefund app by TurboTax. Download it for FREE");
		parameters
				.putString("properties",
						"{'iPhone/iPad':{'text':'App Store','href':'http://links.example/mtr11fbi'},'Android':{'text':'Android Market','href':'http://links.example/mtr11fba'}}");

		// All four outcomes log out, so no session outlives the share attempt.
		facebook.dialog(this, "feed", parameters, new DialogListener() {
			public void onComplete(Bundle values) {
				logoutFromFacebook();
			}

			public void onFacebookError(FacebookError e) {
				logoutFromFacebook();
			}

			public void onError(DialogError e) {
				logoutFromFacebook();
			}

			public void onCancel() {
				logoutFromFacebook();
			}
		});
	}

	public void logoutFromFacebook() {
		// logout can throw these two checked exceptions. They are only printed, so callers never
		// learn that logout failed.
		try {
			facebook.logout(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items and does not call super.
		return true;
	}

}
