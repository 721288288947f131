/*
 * Dialog click listener that finishes the StatusActivity it was built with, whichever button id is
 * clicked.
 */
package com.intuit.mobile.mytaxrefund;

import android.content.DialogInterface;

class StatusFinishDialogListener implements DialogInterface.OnClickListener {
	
	final StatusActivity	statusActivity;

	StatusFinishDialogListener(final StatusActivity activity) {
		statusActivity = activity;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		statusActivity.finish();
	}
}
