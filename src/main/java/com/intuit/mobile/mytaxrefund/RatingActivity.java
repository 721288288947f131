/*
 * Lets the user pick a star rating and type a comment, and reports the rating to two analytics
 * trackers each time the screen pauses. The rating bar listener keeps the latest value as a
 * string. TrackRating sends "Rating = <value>" when a rating exists and "NoRating" otherwise. It
 * then reads the comment text and appends it to the local message after the events have gone out.
 */
package com.intuit.mobile.mytaxrefund;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;

import com.intuit.mobile.analytics.datacapture.DataCapture;

public class RatingActivity extends BaseActivity {
	private String myRating = ""; // rating value for this user
	private String myComment = ""; // comment for this user

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating);

		RatingBar ratingbar = (RatingBar) findViewById(R.id.ratingBar);
		ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Float.toString gives values such as "4.0" for four stars, so the event becomes
				// "Rating = 4.0"; the string stays empty until the first change.
				myRating = Float.toString(rating);
			}
		});
	}

	protected void TrackRating() {
		StringBuilder msg = new StringBuilder();
		msg.append("Rating = ");
		if (myRating.length() > 0) {
			msg.append(myRating);
			DataCapture.trackPageView(msg.toString());
			FlurryUtil.sendFlurryViewEvent(msg.toString());
		} else {
			msg.append("no rating selected");
			DataCapture.trackPageView("NoRating");
			FlurryUtil.sendFlurryViewEvent("NoRating");
		}

		msg.append("; Comment = ");

		EditText editComment = (EditText) findViewById(R.id.comment);
		if (editComment != null)
			myComment = editComment.getText().toString();
		if (myComment.length() > 0)
			msg.append(myComment);
		else
			msg.append("no comment provided");
	}

	@Override
	public void onPause() {
		TrackRating();
		super.onPause();
	}
}
