/*
 * Declares an Activity subclass with no members of its own.
 */
package com.intuit.mobile.mytaxrefund;

import android.app.Activity;

public class TwitterPrepareRequestTokenActivity extends Activity {

}
