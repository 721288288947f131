/*
 * Adds nothing to BaseActivity, so it has only the shared menu, analytics and lifecycle behaviour.
 */
package com.intuit.mobile.mytaxrefund;

public class FacebookActivity extends BaseActivity {

}
