package com.intuit.mobile.mytaxrefund;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Launcher screen: the user says how they filed, which chooses the entry screen and the IsTTUser
 * extra that the later screens read.
 */
public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		findViewById(R.id.button_tt_user).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openEntryScreen(TTUserActivity.class, true);
			}
		});
		findViewById(R.id.button_non_tt_user).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openEntryScreen(NonTTUserActivity.class, false);
			}
		});
	}

	private void openEntryScreen(Class<?> screen, boolean isTTUser) {
		Intent entry = new Intent(this, screen);
		entry.putExtra("IsTTUser", isTTUser);
		startActivity(entry);
	}
}
