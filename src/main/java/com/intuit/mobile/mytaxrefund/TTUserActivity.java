/*
 * Collects a 9-character SSN and a 5-character ZIP code, checks their lengths, and starts
 * StatusActivity with both as string extras. The values live in static strings. SaveData copies
 * the view text into them on pause and after a successful check, onCreate writes them back into
 * the new views, and onStop blanks them. GetStatus is reached from the Go button, the done button
 * and the keyboard Go action on the ZIP field. The SSN field's Next action moves focus to the ZIP
 * field.
 */
package com.intuit.mobile.mytaxrefund;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.intuit.mobile.analytics.datacapture.DataCapture;

public class TTUserActivity extends BaseActivity {

	private static final String SSN_TAG = "SSNTAG";
	private static final String ZIPCODE_TAG = "ZIPCODETAG";

	/**
	 * The string fields are static and shared across instances. onPause saves them and onStop
	 * clears them.
	 */
	private EditText myEditZipCode; // ZIP Code for this user
	private EditText myEditSSN; // SSN for this user
	private static String mySSN = null; // SSN for this user
	private static String myZipCode = null; // ZIP Code for this user

	private Button buttonDone;
	private TextView editTextzipcode, editTextSSN;
	private IRToast irToast = null;
	private TextView textView1, textView2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Your Info");
		setContentView(R.layout.ttuserentry);
		
		myEditZipCode = (EditText) findViewById(R.id.zipcode);
		if (myEditZipCode != null) {
			if (myZipCode != null && myZipCode.length() > 0)
				myEditZipCode.setText(myZipCode);

			myEditZipCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_GO) {
						GetStatus();
						handled = true;
					}
					return handled;
				}
			});
		}
		
		myEditZipCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					myEditZipCode.setTextColor(Color.parseColor("#007AC9"));
					myEditZipCode.setHintTextColor(Color.parseColor("#007AC9"));
				} else {
					myEditZipCode.setTextColor(Color.parseColor("#C8C8C8"));
					myEditZipCode.setHintTextColor(Color.parseColor("#C8C8C8"));

				}
			}
		});
		
		// Runs after setContentView, since it looks up the views it restyles.
		updateTextViews();
		Button go = (Button) findViewById(R.id.goButton);
		if (go != null)
			go.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					GetStatus();
				}
			});

		final Button doneButton = (Button) findViewById(R.id.done_button);
		if (doneButton != null)
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					GetStatus();
				}
			});

		Typeface tfLight = Typeface.createFromAsset(getAssets(), "AvenirLTPro-Light.ttf");
		doneButton.setTypeface(tfLight);

		myEditSSN = (EditText) findViewById(R.id.ssn);
		if (myEditSSN != null) {
			if (mySSN != null && mySSN.length() > 0)
				myEditSSN.setText(mySSN);

			// Gaining focus empties the SSN field, discarding any value restored from the static
			// copy; losing focus only resets the colors.
			myEditSSN.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						myEditSSN.setText("");
						myEditSSN.setTextColor(Color.parseColor("#007AC9"));
						myEditSSN.setHintTextColor(Color.parseColor("#007AC9"));
					} else {
						myEditSSN.setTextColor(Color.parseColor("#C8C8C8"));
						myEditSSN.setHintTextColor(Color.parseColor("#C8C8C8"));
					}
				}
			});
			
			// Next moves focus to the ZIP field directly, so the keyboard goes from SSN to ZIP.
			myEditSSN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						myEditZipCode.requestFocus();
						handled = true;
					}
					return handled;
				}
			});

		}

	}

	private void updateTextViews() {
		Typeface tfLight = Typeface.createFromAsset(getAssets(), "AvenirLTPro-Light.ttf");
		textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setTypeface(tfLight);

		textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setTypeface(tfLight);

		editTextzipcode = (EditText) findViewById(R.id.zipcode);
		editTextzipcode.setTypeface(tfLight);
		
		editTextSSN = (EditText) findViewById(R.id.ssn);
		editTextSSN.setTypeface(tfLight);

	}
	/**
	 * Hides the keyboard through the ZIP field's window token before checking. IsValidData calls
	 * SaveData on success, so the extras carry the current text.
	 */
	protected void GetStatus() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myEditZipCode.getWindowToken(), 0);
		if (IsValidData()) {
			Intent status = new Intent(this, StatusActivity.class);
			status.putExtra(SSN_TAG, mySSN);
			status.putExtra(ZIPCODE_TAG, myZipCode);
			FlurryUtil.sendFlurryViewEvent("EFileStatusViewTTUser");
			DataCapture.trackPageView("EFileStatusViewTTUser");
			startActivity(status);
		}
	}
	
	private void showErrorToast(String errorMessage) {
		if (irToast != null) {
			irToast.cancel();
		}
		irToast = new IRToast(this, errorMessage);
		irToast.show();
	}

	/**
	 * At most one toast is shown per call. When both fields fail, a single combined message is
	 * used; for example, SSN "123456789" with ZIP "9410" shows only the ZIP message.
	 */
	protected boolean IsValidData() {
		boolean isValid = false;
		boolean isSsnOk = true;
		boolean isZipOk = true;

		// An exact character count: "12345" passes, while "12345-6789" has 10 characters and
		// fails.
		if (myEditZipCode != null && myEditZipCode.length() != 5) {
			isZipOk = false;
		}

		if (myEditSSN != null && myEditSSN.length() != 9) {
			isSsnOk = false;
		}

		if (!isSsnOk && !isZipOk) {
			showErrorToast("Please check your social security number and ZIP code.");
		} else if (!isSsnOk)
			showErrorToast("Please check your social security number.");
		else if (!isZipOk) {
			showErrorToast("Please check your ZIP code.");
		}

		if (isSsnOk && isZipOk) {
			SaveData();
			isValid = true;
		}
		return isValid;
	}

	@Override
	public void onPause() {
		SaveData();
		super.onPause();
	}

	// Save the ssn and zip code values.
	protected void SaveData() {
		mySSN = (myEditSSN != null) ? myEditSSN.getText().toString() : "";
		myZipCode = (myEditZipCode != null) ? myEditZipCode.getText().toString() : "";
	}

	/**
	 * onStop follows onPause, so the values SaveData just stored are blanked whenever the screen
	 * is fully hidden, including when StatusActivity opens over it. The extras have already been
	 * copied into the Intent by then.
	 */
	@Override
	public void onStop() {
		// reset all values when the activity is stopped
		mySSN = "";
		myZipCode = "";
		super.onStop();
	}
}
