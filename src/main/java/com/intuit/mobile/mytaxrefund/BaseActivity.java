/*
 * Shared base for the app's screens: on creation it styles the action bar with an up button, then
 * sets up DataCapture analytics with GeneralUtil's device ID and a server chosen by DEBUGMACRO,
 * and only then calls the superclass. The lifecycle callbacks come in pairs: DataCapture tracking
 * is turned off in onPause and back on in onResume, and a Flurry session opens in onStart and
 * closes in onStop. The options menu can finish the screen, start a feedback email, show a share
 * dialog, show a legal dialog or show a dialog of store links. The share dialog logs events named
 * by the starting intent's IsTTUser extra, then hands off to Facebook or Twitter.
 */
package com.intuit.mobile.mytaxrefund;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.intuit.mobile.analytics.datacapture.DataCapture;

public abstract class BaseActivity extends SherlockActivity {

	/**
	 * When true, onCreate turns on DataCapture logging and uses the QA server instead of the
	 * production one. It is read only in onCreate, so a change affects only screens created
	 * afterwards.
	 */
	public static boolean DEBUGMACRO = false;

	/**
	 * FlurryUtil.getFlurryPubID reads this to choose a Flurry key; false selects the default key.
	 */
	public static final boolean isAmazonAppStore = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar)); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Runs on every screen creation in this order: initialize, device ID, app ID, server, then
		// tracking. The device ID comes from GeneralUtil's static cache, then shared preferences,
		// and only when both are empty from the identity service.
		DataCapture.initialize(this.getApplicationContext());
		String dis = GeneralUtil.getDeviceIdFromDIS(this.getApplicationContext());
		DataCapture.setDeviceID(dis);	
		DataCapture.setAppID("YOUR_DATACAPTURE_APP_ID");
		if (DEBUGMACRO) {
			DataCapture.enableLogging();
			DataCapture.setServerURL("https://qa.analytics-gateway.example/analytics/json");
		} else { 
			DataCapture.setServerURL("https://analytics-gateway.example/analytics/json");
		}

		// Tracking is turned on here and again in onResume; onPause is the only method here that
		// turns it off.
		DataCapture.enableTracking();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. A null
	 * NetworkInfo, meaning no network at all, counts as offline. Roaming and non-roaming
	 * connections both give true.
	 */
	public boolean haveInternet(Context ctx)
	{
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) {
			result = false;
		}
		else {
			if (netInfo.isRoaming()) {
				// here is the roaming option you can change it if you want
				// to disable internet while roaming, just return false
				result = true;
			}
			else {
				result = true;
			}
		}

		return result; 
	}

	@Override
	public void onPause() {
		super.onPause();
		// The superclass runs first; DataCapture then stays off from pause until onResume.
		DataCapture.disableTracking();
	}

	@Override
	public void onResume() {
		super.onResume();
		DataCapture.enableTracking();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each onStart opens a Flurry session that the matching onStop closes, and FlurryUtil tags
		// the session with the device ID.
		FlurryUtil.startFlurry(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryUtil.endFlurry(this);
	}

	/**
	 * Dialog 1 is the Facebook post confirmation that TellFriendsOnFacebook shows on this screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			return new AlertDialog.Builder(this).setMessage("Your post went through. Thanks for telling your friends!")
					.setPositiveButton("OK", null).create();
		}
		// Any id other than 1 goes to the platform's default handling.
		return super.onCreateDialog(id);
	}

	/**
	 * Wires the result screens' two buttons: tell your friends, with the IsTTUser extra, and rate
	 * this app.
	 */
	protected void setUpFollowUpButtons(final boolean isTTUser) {
		// Both buttons must exist in the calling screen's layout, or findViewById returns null and
		// the call throws. isTTUser is captured here so the tell-friends screen receives the
		// caller's value.
		findViewById(R.id.button_tell_friends).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tellFriend = new Intent(BaseActivity.this, TellFriendActivity.class);
				tellFriend.putExtra("IsTTUser", isTTUser);
				startActivity(tellFriend);
			}
		});
		findViewById(R.id.button_rate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseActivity.this, RatingActivity.class));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every branch, unknown ids included, falls through to return true, so each item counts as
		// handled.
		switch (item.getItemId()) {

		case android.R.id.home:
			// The up button just finishes this screen instead of navigating to a parent screen.
			finish();
			break;

		case R.id.menu_feedback:
			showFeedback();
			break;

		case R.id.menu_share:
			tellFriend();
			break;

		case R.id.menu_legal:
			// custom dialog
			final Dialog dialog = new Dialog(this);
			// Window features must be requested before setContentView, so the title is removed
			// first.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_about);
			// Applies the light font to the about dialog's title, description and OK button.
			updateAboutDialogComponents(dialog);

			Button dialogOk = (Button) dialog.findViewById(R.id.button_ok);
			dialogOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		case R.id.menu_otherapps:

			// Store-links dialog: each of its three buttons opens a store page through an
			// ACTION_VIEW intent, and Close dismisses the dialog.
			final Dialog dialogAlert = new Dialog(this);
			dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialogAlert.setContentView(R.layout.dialog_otherapps_google);

			Button dialogTTU = (Button) dialogAlert.findViewById(R.id.button_ttu);
			dialogTTU.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("https://play.google.com/store/apps/details?id=com.intuit.turbotax.mobile"));
					startActivity(intent);
				}
			});
			// The font is loaded from assets again on each tap, and only the title uses it here.
			Typeface tfLight = Typeface.createFromAsset(getAssets(), "AvenirLTPro-Light.ttf");
			TextView textViewTitle =(TextView) dialogAlert.findViewById(R.id.textViewTitle);
			textViewTitle.setTypeface(tfLight);
			Button closeButton = (Button) dialogAlert.findViewById(R.id.close);
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogAlert.dismiss();
				}
			});		
			Button dialogTaxCaster = (Button) dialogAlert.findViewById(R.id.button_taxcaster);
			dialogTaxCaster.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("https://play.google.com/store/apps/details?id=com.intuit.mobile.taxcaster"));
					startActivity(intent);
				}
			});
			
			Button dialogMint = (Button) dialogAlert.findViewById(R.id.button_mint);
			dialogMint.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("https://play.google.com/store/apps/details?id=com.mint"));
					startActivity(intent);
				}
			});
			
			dialogAlert.show();
			break;

		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}	

    
	/**
	 * Opens a chooser of apps that handle ACTION_SEND, prefilled with the recipient, a subject and
	 * a body template of blank fields for the user to complete.
	 */
	public void showFeedback() {

    	Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);
		intentEmail.setType("plain/text");
			String[] emailAddress = {"feedback@app.example"};
			intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
    	String subject = "MyTaxRefund Feedback from my Android";
		intentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    	String emailBody = "Feedback: \nDevice: \nEmail Address: \n\nApp Version: \nOS: ";
    	intentEmail.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		startActivity(Intent.createChooser(intentEmail, "Choose App to Send Email:"));	
    	
    }
	/**
	 * The three lookups assume the dialog_about layout provides these ids.
	 */
	private void updateAboutDialogComponents(Dialog dialog) {
		Typeface tfLight = Typeface.createFromAsset(getAssets(), "AvenirLTPro-Light.ttf");
		if (tfLight != null) {
			TextView textViewTitle =(TextView) dialog.findViewById(R.id.textViewTitle);
			textViewTitle.setTypeface(tfLight);
			TextView textViewDescription =(TextView) dialog.findViewById(R.id.textViewDescription);
			textViewDescription.setTypeface(tfLight);
			Button buttonOk =(Button) dialog.findViewById(R.id.button_ok);
			buttonOk.setTypeface(tfLight);
		}
	}

	/**
	 * Same styling for the share dialog's title and its Facebook and Twitter buttons.
	 */
	private void updateDialogComponents(Dialog dialog) {

		Typeface tfLight = Typeface.createFromAsset(getAssets(), "AvenirLTPro-Light.ttf");
		if (tfLight != null) {
			TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
			textViewTitle.setTypeface(tfLight);
			Button buttonFacebook = (Button) dialog.findViewById(R.id.dialog_facebook);
			buttonFacebook.setTypeface(tfLight);
			Button buttonTwitter = (Button) dialog.findViewById(R.id.dialog_twitter);
			buttonTwitter.setTypeface(tfLight);
		}
	}

    

    /**
     * Logs the share page view to both analytics services, then shows a dialog whose Facebook and
     * Twitter buttons each dismiss it, log an event and continue to that service.
     */
    public void tellFriend()
    {
		DataCapture.trackPageView("TellAFriendTTUser");
		FlurryUtil.sendFlurryViewEvent("TellAFriendTTUser");

    		final Dialog dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.dialog_friend);

		updateDialogComponents(dialog);

		Button closeButton = (Button) dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button dialogFacebook = (Button) dialog.findViewById(R.id.dialog_facebook);
		dialogFacebook.setOnClickListener(new OnClickListener() {
						// Built once when the listener is created, so every Facebook tap on this
						// dialog uses the same helper, tied to this activity.
						final TellFriendsOnFacebook tellFb = new TellFriendsOnFacebook(BaseActivity.this); 
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				boolean isTTUser = false;
				String fixedPath = null;
				// The flag comes from the intent that started this screen, not from
				// setUpFollowUpButtons. A missing intent or extra gives false. For example, a
				// screen started with IsTTUser true logs TellAFriendFBTTUser; otherwise it logs
				// TellAFriendFBNonTTUser.
				Intent intent = getIntent();
				if (intent != null) {
					isTTUser = intent.getBooleanExtra("IsTTUser", false);
				}
				
				if (isTTUser) {
					fixedPath =  "TellAFriendFBTTUser";
					DataCapture.trackEvent(fixedPath);
					FlurryUtil.sendFlurryViewEvent(fixedPath);
				}
				else {
					fixedPath =  "TellAFriendFBNonTTUser";
					DataCapture.trackEvent(fixedPath);
					FlurryUtil.sendFlurryViewEvent(fixedPath);
				}
				tellFb.loginToFacebook();
			}
		});
		
		Button dialogTwitter = (Button) dialog.findViewById(R.id.dialog_twitter);
		dialogTwitter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				boolean isTTUser = false;
				String fixedPath = null;
				// Same flag lookup as the Facebook branch; the event is logged before the Twitter
				// screen starts.
				Intent intent = getIntent();
				if (intent != null) {
					isTTUser = intent.getBooleanExtra("IsTTUser", false);
				}
				
				if (isTTUser) {
					fixedPath =  "TellAFriendTwitterTTUser";
					DataCapture.trackEvent(fixedPath);
					FlurryUtil.sendFlurryViewEvent(fixedPath);
				}
				else {
					fixedPath =  "TellAFriendTwitterNonTTUser";
					DataCapture.trackEvent(fixedPath);
					FlurryUtil.sendFlurryViewEvent(fixedPath);
				}
				
				Intent activity = new Intent(BaseActivity.this, TwitterActivity.class);
				startActivity(activity);
			}
		});
		dialog.show();	
    }    


}
