package com.intuit.mobile.mytaxrefund;

import android.os.Bundle;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Shows the refund status of a user who filed another way, asked of the tax agency's refund-status
 * service with the filing status, SSN and refund amount that NonTTUserActivity passes on.
 */
public class IrsActivity extends BaseActivity {

	/**
	 * The refund-status service. It is a mutable static, so it can be pointed elsewhere before
	 * onCreate runs.
	 */
	public static String SERVER_URL = "https://refund-status.example/refund/status";

	private static final String FILINGSTATUS_TAG = "FILINGSTATUSTAG";
	private static final String SSN_TAG = "SSNTAG";
	private static final String REFUNDAMOUNT_TAG = "REFUNDAMOUNTTAG";

	private IRToast irToast = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Refund Status");
		setContentView(R.layout.irs);
		setUpFollowUpButtons(false);

		if (!haveInternet(this)) {
			showErrorToast("No internet connection. Please try again later.");
			return;
		}

		// The extra holds the spinner position; the service is asked with that item's label.
		int position = Integer.parseInt(getIntent().getStringExtra(FILINGSTATUS_TAG));
		final String filingStatus = getResources().getStringArray(R.array.filing_array)[position];
		final String ssn = getIntent().getStringExtra(SSN_TAG);
		final String refundAmount = getIntent().getStringExtra(REFUNDAMOUNT_TAG);
		new Thread(new Runnable() {
			public void run() {
				try {
					final String answer = new JSONObject(GeneralUtil.httpGet(SERVER_URL + "?ssn="
							+ URLEncoder.encode(ssn, "UTF-8") + "&filingStatus=" + URLEncoder.encode(filingStatus, "UTF-8")
							+ "&amount=" + URLEncoder.encode(refundAmount, "UTF-8"))).getString("message");
					runOnUiThread(new Runnable() {
						public void run() {
							((TextView) findViewById(R.id.refundStatus)).setText(answer);
							((TextView) findViewById(R.id.refundAmountText)).setText(
									"Refund amount: " + GeneralUtil.formatPreviewCurrencyAndAddSymbol(refundAmount));
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							showErrorToast(e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private void showErrorToast(String errorMessage) {
		if (irToast != null) {
			irToast.cancel();
		}
		irToast = new IRToast(this, errorMessage, IRToast.ErrorType);
		irToast.show();
	}
}
