/*
 * Shows one picture at a time from a list passed in the Intent, and the previous and next buttons
 * step through it. The start position comes from the tag extra as a decimal string. Each step
 * clears the area, shows the loading dialog and fetches the image on a ThreadGetData worker, first
 * from a file cache and then from the network. Back on the main thread, the image goes into a
 * TouchView given the screen size. A failed load offers a retry, and declining it closes the
 * screen only if no picture has been shown yet.
 */
package com.evvilio.news.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.Util;
import com.evvilio.news.customview.TouchView;
import com.evvilio.news.entities.MultiImageItem;

import java.io.File;
import java.util.ArrayList;

/**
 * 多图浏览,可切换上一张和下一张
 */
public class MultiPictureView extends ActivityBase {

	private ArrayList<MultiImageItem> images;
	private int index;
	/**
	 * Set after the first successful load. Until then, a cancelled load or a declined retry closes
	 * the screen.
	 */
	private boolean hasShownPicture = false;

	private TextView txtTitle;
	private LinearLayout layoutPicture;
	private Button btnPrevious;
	private Button btnNext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multipictureview);

		initViews();

		Bundle bundle = getIntent().getExtras();
		images = bundle.getParcelableArrayList("images");
		// The tag extra must be a decimal index into images. A non-number throws
		// NumberFormatException here, and an out-of-range index fails later at images.get.
		index = Integer.parseInt(bundle.getString("tag"));
		showPicture(true);
	}

	private void initViews() {
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutPicture = (LinearLayout) findViewById(R.id.layoutPicture);
		btnPrevious = (Button) findViewById(R.id.btnPrevious);
		btnNext = (Button) findViewById(R.id.btnNext);

		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bounds are checked here, and the buttons are also disabled at the ends, so index
				// stays within the list.
				if (index > 0) {
					index--;
					showPicture(true);
				}
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index < images.size() - 1) {
					index++;
					showPicture(true);
				}
			}
		});
	}

	private void showPicture(boolean stopOldThread) {
		final MultiImageItem item = images.get(index);
		txtTitle.setText(item.getTitle());
		btnPrevious.setEnabled(index > 0);
		btnNext.setEnabled(index < images.size() - 1);
		// The old picture is removed before loading, so a failed load leaves the area empty.
		layoutPicture.removeAllViews();

		// hasShownPicture is passed as hasData, so cancelling the very first load closes the
		// screen.
		showLoading(null, "正在加载图片", hasShownPicture);
		ThreadGetData.run(stopOldThread, new ThreadGetData.WhenRunCallback() {
			Drawable result;

			@Override
			public void getData() {
				// 图片缓存在临时目录,文件名为地址的md5
				new File(Globals.DIR_TEMP_MULTIPICTURE).mkdirs();
				// Each URL hashes to a fixed file name, so stepping back to an earlier picture
				// reads the same file.
				String filePath = Globals.DIR_TEMP_MULTIPICTURE + "/" + Util.md5(item.getImageUrl());
				Bitmap bitmap = Util.getBitMap(filePath);
				if (bitmap == null)
					bitmap = Util.getBitMap(item.getImageUrl(), Util.getCookies(MultiPictureView.this), 30, filePath);
				if (bitmap != null)
					result = new BitmapDrawable(bitmap);
			}

			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						closeAllLoading();
						if (result == null) {
							showErrorDialogWithRetryCallback("图片加载失败", new SystemErrorRetryCallback() {
								@Override
								public void retry(boolean retry) {
									// A retry calls showPicture(false), while the buttons and
									// onCreate pass true.
									if (retry)
										showPicture(false);
									else if (!hasShownPicture)
										finish();
								}
							});
						} else {
							hasShownPicture = true;
							int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
							int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
							TouchView touchImage = new TouchView(MultiPictureView.this, screenWidth, screenHeight);
							touchImage.setImageDrawable(result);
							layoutPicture.addView(touchImage, new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							// The intrinsic size is set only after the view has been added to the
							// layout.
							touchImage.setSize(result.getIntrinsicWidth(), result.getIntrinsicHeight());
						}
					}
				});
			}

			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							closeAllLoading();
					}
				});
			}
		});
	}
}
