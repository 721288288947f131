/*
 * Dialog click listener that writes one log line when StatusActivity.DEBUG is set and otherwise
 * does nothing, whichever button is pressed.
 */
package com.intuit.mobile.mytaxrefund;

import android.content.DialogInterface;
import android.util.Log;

class StatusErrorDialogListener implements DialogInterface.OnClickListener {	
		final StatusActivity	statusActivity;

		StatusErrorDialogListener(final StatusActivity activity) {
			statusActivity = activity;
		}

		public void onClick(final DialogInterface dialog, final int id) {
			if (StatusActivity.DEBUG) Log.i("MyTaxRefund Log Cat: ", "Error Shown to User.");
		}
	}
