/*
 * Shows the welcome layout and closes it when the welcome image is tapped; nothing is stored here,
 * so whether it appears again is decided by whoever starts it.
 */
package com.talvirio.perm.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talvirio.perm.R;

/**
 * The welcome page shown at the first start; a tap closes it.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		findViewById(R.id.welcomeImage).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
