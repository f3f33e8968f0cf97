/*
 * Shows the about screen with a version label built from Globals.VERSIONNAME; the back button only
 * finishes this activity.
 */
package com.evvilio.news.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvilio.news.Globals;
import com.evvilio.news.R;

/**
 * 关于
 */
public class About extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		// The label prefix is fixed here, so only the version constant changes what is shown.
		txtVersion.setText("版本: " + Globals.VERSIONNAME);
	}
}
