/*
 * Opens the url extra in an external viewer when type is 0, then always finishes straight away, so
 * it sets no layout.
 */
package com.evvilio.news.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 程序内下载新版本失败时,交给系统浏览器下载
 */
public class Temp extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle.getInt("type") == 0) {// 0是下载APK
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url")));
			startActivity(intent);
		}
		finish();
	}
}
