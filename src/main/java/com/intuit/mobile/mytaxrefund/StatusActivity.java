/*
 * Builds the e-file status screen, then asks the status service for the user's returns on a worker
 * thread and shows the answer back on the main thread. The follow-up buttons are set up before the
 * network check, so they work even when no lookup runs. Without a network, a dialog whose OK
 * button finishes the screen is shown and no thread starts. Otherwise the response body is parsed
 * into Filing objects, and each one becomes a TextView in the filings layout. Any failure, from
 * the request or from parsing, becomes an error dialog that leaves the screen open.
 */
package com.intuit.mobile.mytaxrefund;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the e-file status of each return a TT user filed, looked up by the SSN and ZIP code that
 * TTUserActivity passes on.
 */
public class StatusActivity extends BaseActivity {

	public static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * The e-file status service. It is a mutable static, so it can be pointed elsewhere before
	 * onCreate runs.
	 */
	public static String SERVER_URL = "https://efile-status.example/efile/status";

	/**
	 * These keys must match the extras TTUserActivity puts on its intent; EFileStatusTest checks
	 * both values come through.
	 */
	private static final String SSN_TAG = "SSNTAG";
	private static final String ZIPCODE_TAG = "ZIPCODETAG";

	/**
	 * Set in onCreate before the lookup thread starts, so showFilings always finds it.
	 */
	private LinearLayout filingsView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("E-file Status");
		setContentView(R.layout.status);
		filingsView = (LinearLayout) findViewById(R.id.filings);
		// true marks a TT user: EFileStatusTest shows the tell-friend button then opens
		// TellFriendActivity with IsTTUser set to true.
		setUpFollowUpButtons(true);

		if (!haveInternet(this)) {
			new AlertDialog.Builder(this).setMessage("No internet connection. Please try again later.")
					.setPositiveButton("OK", new StatusFinishDialogListener(this)).show();
			return;
		}

		// A missing extra is null here, so URLEncoder.encode throws a NullPointerException inside
		// the thread's try block and the user sees an error dialog.
		final String ssn = getIntent().getStringExtra(SSN_TAG);
		final String zipCode = getIntent().getStringExtra(ZIPCODE_TAG);
		// The lookup runs off the main thread; its result is shown back on it.
		new Thread(new Runnable() {
			public void run() {
				try {
					// SERVER_URL is read when the thread runs; with SSN 123456789 and ZIP 94043
					// the request is SERVER_URL?ssn=123456789&zip=94043.
					final List<Filing> filings = parseFilings(GeneralUtil.httpGet(SERVER_URL + "?ssn="
							+ URLEncoder.encode(ssn, "UTF-8") + "&zip=" + URLEncoder.encode(zipCode, "UTF-8")));
					runOnUiThread(new Runnable() {
						public void run() {
							showFilings(filings);
						}
					});
				} catch (final Exception e) {
					// The exception's message becomes the dialog text; EFileStatusTest shows that
					// for an unknown SSN and ZIP this is the server's own message.
					runOnUiThread(new Runnable() {
						public void run() {
							showError(e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The body must be a JSON array, or the JSONException goes back to the caller's catch and
	 * shows as an error. optString gives "" for a missing key, so an absent field shows as empty
	 * text rather than failing.
	 */
	private static List<Filing> parseFilings(String body) throws Exception {
		JSONArray array = new JSONArray(body);
		List<Filing> filings = new ArrayList<Filing>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			Filing filing = new Filing();
			filing.setFilingId(json.optString("filingId"));
			filing.setFilingName(json.optString("filingName"));
			filing.setTaxYear(json.optString("taxYear"));
			filing.setFiledStatus(json.optString("filedStatus"));
			filing.setFiledtimestamp(json.optString("filedtimestamp"));
			filing.setAgencyStatus(json.optString("agencyStatus"));
			filing.setAgencytimestamp(json.optString("agencytimestamp"));
			filing.setRefundtimestamp(json.optString("refundtimestamp"));
			filing.setFilingMessage(json.optString("filingMessage"));
			filing.setExtension(json.optString("extension"));
			filings.add(filing);
		}
		return filings;
	}

	/**
	 * An empty list adds no views and shows no message, so the screen stays blank.
	 */
	private void showFilings(List<Filing> filings) {
		for (Filing filing : filings) {
			TextView view = new TextView(this);
			view.setPadding(0, 0, 0, 24);
			view.setText(filing.getFilingName() + " " + filing.getTaxYear()
					+ "\nFiled: " + filing.getFiledStatus() + " " + filing.getFiledtimestamp()
					+ "\nAgency: " + filing.getAgencyStatus() + " " + filing.getAgencytimestamp()
					+ "\nRefund: " + filing.getRefundtimestamp()
					+ "\nExtension: " + filing.getExtension()
					+ "\n" + filing.getFilingMessage());
			filingsView.addView(view);
		}
	}

	/**
	 * The OK listener here, unlike the no-network one, leaves the screen open; EFileStatusTest
	 * checks it does not finish.
	 */
	private void showError(String message) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("OK", new StatusErrorDialogListener(this)).show();
	}
}
