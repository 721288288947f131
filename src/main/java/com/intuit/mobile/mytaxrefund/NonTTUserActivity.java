/*
 * Collects a filing status, a 9-character SSN and a refund amount, checks them, and starts
 * IrsActivity with them as string extras. The entered values live in static strings. SaveData
 * copies the view text into them on pause and after a successful check, onCreate writes them back
 * into the new views, and onDestroy blanks them. The spinner listener sets the filing status text
 * and its position, and the position is what gets passed on. GetStatus is reached from the Go
 * button, the done button and the keyboard's Go action on the refund field, and it runs
 * IsValidData before launching.
 */
package com.intuit.mobile.mytaxrefund;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.intuit.mobile.analytics.datacapture.DataCapture;

import java.util.ArrayList;
import java.util.Arrays;

public class NonTTUserActivity extends BaseActivity {
	// Extra keys used to pass the entered data to IrsActivity.
	private static final String FILINGSTATUS_TAG = "FILINGSTATUSTAG";

	private static final String SSN_TAG = "SSNTAG";

	private static final String REFUNDAMOUNT_TAG = "REFUNDAMOUNTTAG";

	/**
	 * The string fields are static, so they are shared by every instance of this screen. SaveData
	 * fills them on pause, and onCreate writes them back into the freshly inflated views.
	 */
	private EditText myEditSSN; // ssn for this user
	private EditText myEditRefundAmount; // refund amount value for this
												// user
	private Spinner mySpinnerFilingStatus; // filing status for this user
	private static String myFilingStatus = null; // filing status for this user
	/**
	 * Held as a decimal string so it can travel as a String extra; onCreate turns it back into a
	 * position with Integer.parseInt.
	 */
	private static String myFilingStatusIndex = null; // filing status for this
														// user
	private static String mySSN = null; // ssn for this user
	private static String myRefundAmount = null; // refund amount value for this
													// user
	private IRToast irToast = null;
	private TextView editTextrefundAmount, editTextSSN;
	private TextView textView1, textView2;
	private ArrayAdapter<CharSequence> adapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nonttuserentry);
		getSupportActionBar().setTitle("Your Info");
		
		// Must come after setContentView, because it looks up the views it restyles with
		// findViewById.
		updateTextViews();

		myEditSSN = (EditText) findViewById(R.id.ssn);
		if (myEditSSN != null) {
			if (mySSN != null && mySSN.length() > 0)
				myEditSSN.setText(mySSN);
		}

		// Gaining focus clears the field, so an SSN restored from the static copy is wiped once
		// the user taps into it; losing focus only changes the colors.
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
		
		mySpinnerFilingStatus = (Spinner) findViewById(R.id.filingStatus);
		if (mySpinnerFilingStatus != null) {
			// The resource array is copied into a list because the adapter below reads rows from
			// it by position.
			CharSequence[] filingArray = this.getResources().getStringArray(R.array.filing_array);
			ArrayList<CharSequence> filingArrayList = new ArrayList<CharSequence>();
			filingArrayList.addAll(Arrays.asList(filingArray));
			
			// Spinner adapter that renders every row with the light font and a fixed text color.
			class MySpinnerAdapter extends ArrayAdapter<CharSequence> {
				Typeface tf;
				ArrayList<CharSequence> spinnerItems;
				int res;
				public MySpinnerAdapter(Context _context, int _resource, ArrayList<CharSequence> _items) {
					super(_context, _resource, _items);
					res = _resource;
					spinnerItems = _items;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return getCustomView(position, convertView, parent);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return getCustomView(position, convertView, parent);
				}
				
				/**
				 * Inflates a new row on every call without reusing convertView, so the closed
				 * spinner and its dropdown rows share the same layout, font and color.
				 */
				private View getCustomView(int position, View convertView, ViewGroup parent) {
					tf= Typeface.createFromAsset(getAssets(), "AvenirLTPro-Light.ttf");
	
					LayoutInflater inflater = getLayoutInflater();
					View row = inflater.inflate(R.layout.my_spinner_textview, parent, false);
					TextView label = (TextView) row.findViewById(R.id.spinnerText);
					label.setTypeface(tf);
					label.setTextColor(Color.parseColor("#4d5052"));
					label.setText(spinnerItems.get(position));
					return row;
				}
			}
			
			adapter = new MySpinnerAdapter(this, R.layout.my_spinner_textview, filingArrayList);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mySpinnerFilingStatus.setAdapter(adapter);

			// Attached before the saved selection is restored, so the setSelection call below also
			// passes through the listener and rewrites the same static values.
			mySpinnerFilingStatus.setOnItemSelectedListener(new MyOnItemSelectedListener());

			// The listener sets the status text and the index together, and onDestroy blanks them
			// together, so a non-empty status means the index holds a number parseInt can read.
			if (myFilingStatusIndex != null && myFilingStatus.length() > 0) {
				int pos = Integer.parseInt(myFilingStatusIndex);
				mySpinnerFilingStatus.setSelection(pos, true);
			}

		}

		myEditRefundAmount = (EditText) findViewById(R.id.refundAmount);
		if (myEditRefundAmount != null) {
			if (myRefundAmount != null && myRefundAmount.length() > 0)
				myEditRefundAmount.setText(myRefundAmount);

			// Only the keyboard's Go action runs GetStatus and returns true to consume it; any
			// other action returns false and keeps its default handling.
			myEditRefundAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
		
		// Unlike the SSN field, focus here only switches colors and keeps the typed amount.
		myEditRefundAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					myEditRefundAmount.setTextColor(Color.parseColor("#007AC9"));
					myEditRefundAmount.setHintTextColor(Color.parseColor("#007AC9"));
				} else {
					myEditRefundAmount.setTextColor(Color.parseColor("#C8C8C8"));
					myEditRefundAmount.setHintTextColor(Color.parseColor("#C8C8C8"));

				}
			}
		});
		

		// The Go button, the done button and the keyboard Go action all funnel into the same
		// GetStatus path.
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

	}

	private void updateTextViews() {
		Typeface tfLight = Typeface.createFromAsset(getAssets(), "AvenirLTPro-Light.ttf");
		textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setTypeface(tfLight);

		textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setTypeface(tfLight);

		editTextrefundAmount = (EditText) findViewById(R.id.refundAmount);
		editTextrefundAmount.setTypeface(tfLight);
		
		editTextSSN = (EditText) findViewById(R.id.ssn);
		editTextSSN.setTypeface(tfLight);

	}
	
	/**
	 * The keyboard is hidden first, whatever the result. IsValidData calls SaveData when every
	 * check passes, so the static strings read into the extras hold the current view text.
	 */
	protected void GetStatus() {
		if (myEditRefundAmount != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(myEditRefundAmount.getWindowToken(), 0);
		}
		if (IsValidData()) {
			Intent irs = new Intent(this, IrsActivity.class);
			irs.putExtra(FILINGSTATUS_TAG, myFilingStatusIndex);
			irs.putExtra(SSN_TAG, mySSN);
			irs.putExtra(REFUNDAMOUNT_TAG, myRefundAmount);
			DataCapture.trackPageView("IrsViewNonTTUser");
			FlurryUtil.sendFlurryViewEvent("IrsViewNonTTUser");
			startActivity(irs);
		}
	}
	
	/**
	 * Cancelling the previous toast means that only the newest message is visible when several
	 * checks fail in one pass.
	 */
	private void showErrorToast(String errorMessage) {
		if (irToast != null) {
			irToast.cancel();
		}
		irToast = new IRToast(this, errorMessage);
		irToast.show();
	}

	/**
	 * Every failing check shows a toast, and each one cancels the one before. For example, an
	 * 8-digit SSN and an empty amount leave only "Please check your refund amount." on screen.
	 */
	protected boolean IsValidData() {
		boolean isValid = false;
		boolean isFilingStatusOk = true;
		boolean isSsnOk = true;
		boolean isRefundAmountOk = true;

		// A null status passes this check; only an empty string or the exact placeholder text
		// fails it.
		if (myFilingStatus != null && (myFilingStatus.length() == 0 || myFilingStatus.equals("Select a filing status..."))) {
			isFilingStatusOk = false;
		}

		if (myEditRefundAmount != null && myEditRefundAmount.length() == 0) {
			isRefundAmountOk = false;
		}

		// An exact character count: "123456789" passes, while "123-45-678" has 10 characters and
		// fails.
		if (myEditSSN != null && myEditSSN.length() != 9)
			isSsnOk = false;

		if (!isFilingStatusOk)
			showErrorToast("Please choose a filing status.");

		if (!isSsnOk)
			showErrorToast("Please check your social security number.");

		if (!isRefundAmountOk)
			showErrorToast("Please check your refund amount.");

		if (isFilingStatusOk && isSsnOk && isRefundAmountOk) {
			SaveData();
			isValid = true;
		}
		return isValid;
	}

	@Override
	public void onPause() {

		// Saving before super.onPause keeps the statics current for the next onCreate of this
		// screen.
		SaveData();

		super.onPause();
	}

	// Save the filing status, ssn and refund amount values.
	protected void SaveData() {
		// The status text is not read from the spinner here; it is left as the listener set it,
		// with null turned into "".
		myFilingStatus = (myFilingStatus != null && myFilingStatus.length() > 0) ? myFilingStatus : "";
		mySSN = (myEditSSN != null) ? myEditSSN.getText().toString() : "";
		myRefundAmount = (myEditRefundAmount != null) ? myEditRefundAmount.getText().toString() : "";
	}

	/**
	 * Blanking the shared statics lets the next newly created screen start with empty fields.
	 */
	@Override
	public void onDestroy() {
		// reset all values when the activity is destroyed
		myFilingStatusIndex = "";
		myFilingStatus = "";
		mySSN = "";
		myRefundAmount = "";
		super.onDestroy();
	}

	/**
	 * Records both the row text, which IsValidData compares with the placeholder, and the
	 * position, which GetStatus sends on.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			myFilingStatus = parent.getItemAtPosition(pos).toString();
			myFilingStatusIndex = Integer.toString(pos);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
