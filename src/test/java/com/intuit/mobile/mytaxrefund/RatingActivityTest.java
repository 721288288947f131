/*
 * Drives the rating screen through pause and resume under Robolectric and checks, in order, the
 * page-view analytics events that each pause stores.
 */
package com.intuit.mobile.mytaxrefund;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.RatingBar;

import com.intuit.mobile.analytics.datacapture.AnalyticsTestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.setUp();
	}

	@Test
	public void eachPauseSendsTheRatingOrNoRating() throws Exception {
		ActivityController<RatingActivity> unrated = Robolectric.buildActivity(RatingActivity.class).setup();
		// With the bar and the comment left untouched, pausing this screen must store the
		// no-rating event.
		unrated.pause();

		ActivityController<RatingActivity> rated = Robolectric.buildActivity(RatingActivity.class).setup();
		((RatingBar) rated.get().findViewById(R.id.ratingBar)).setRating(4.5f);
		((EditText) rated.get().findViewById(R.id.comment)).setText("Quick and clear");
		// Two pauses of one screen give two events, so each pause sends the current rating again,
		// and the comment text never appears in the event name.
		rated.pause().resume().pause();

		assertEquals(List.of("PageView:NoRating", "PageView:Rating = 4.5", "PageView:Rating = 4.5"),
				AnalyticsTestSupport.storedEventNames());
	}
}
