/*
 * Shows one picture, loaded from the url extra with the app's cookies, in a TouchView sized to the
 * screen, and lets the user save it as a JPEG under the download/picture directory. initDatas
 * reads the extras and calls setData. There, ThreadGetData's getData stores the decoded bitmap in
 * the drawable field, and updateViews then shows it or offers a retry. The save button stays
 * disabled until a drawable is shown, since saving reads that bitmap.
 */
package com.evvilio.news.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.Util;
import com.evvilio.news.customview.TouchView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PictureView extends ActivityBase {

	private static final String PICTURE_PATH = Globals.DIR + "/download/picture";

	/**
	 * Set by getData and read by the UI runnable and the save handler.
	 */
	private Drawable drawable;
	private TouchView touchImage;
	private String url;
	/**
	 * From the attachid extra; it is 0 when absent, which makes the save name fall back to the
	 * URL.
	 */
	private int attachID;

	Button btnSave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pictureview);

		this.initViews();
		this.initDatas();
	}

	private void initViews() {
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PictureView.this.finish();
			}
		});

		btnSave = (Button) this.findViewById(R.id.btnSave);
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The save counts as a success only when the bitmap is written and the scan
				// broadcast is sent.
				boolean success = false;
				if (Util.sdcardAvailabl()) {

					File dirFile = new File(PICTURE_PATH);
					if (!dirFile.exists()) {
						dirFile.mkdirs();
					}

					File myCaptureFile = null;

					// A positive attachment ID names the file, for example 57.jpeg. Otherwise the
					// last URL segment is used, such as b.png for a URL ending in /b.png, unless
					// that segment is empty or the file already exists; then the current time in
					// milliseconds names a .jpeg file.
					if (PictureView.this.attachID > 0) {
						myCaptureFile = new File(PICTURE_PATH + "/"
								+ attachID + ".jpeg");
					} else if (PictureView.this.url.indexOf("/") > 0) {
						String fileName = PictureView.this.url
								.substring(PictureView.this.url
										.lastIndexOf("/") + 1);
						if(!fileName.equals("")) {
							myCaptureFile = new File(PICTURE_PATH + "/"
									+ fileName);
							if(myCaptureFile.exists()) {
								myCaptureFile = new File(PICTURE_PATH + "/"
										+ new Date().getTime() + ".jpeg");
							}
						} else {
							myCaptureFile = new File(PICTURE_PATH + "/"
									+ new Date().getTime() + ".jpeg");
						}
					} else {
						myCaptureFile = new File(PICTURE_PATH + "/"
								+ new Date().getTime() + ".jpeg");
					}

					try {
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(myCaptureFile));
						// drawable is the BitmapDrawable built in getData, and JPEG quality 80 is
						// used whatever extension the chosen name has.
						Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
						bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						bos.flush();
						bos.close();
						Uri savedFileUri = Uri.fromFile(myCaptureFile);
						// Asks the media scanner to index the new file so gallery apps can list
						// it.
						Intent scanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedFileUri);
						PictureView.this.sendBroadcast(scanIntent);
						success = true;
					} catch (FileNotFoundException e) {
						Log.d("d1", e.getLocalizedMessage());
						e.printStackTrace();
					} catch (IOException e) {
						Log.d("d1", e.getLocalizedMessage());
						e.printStackTrace();
					}

					if (success) {
						PictureView.this.showDialog("提示", "保存图片成功");
					} else {
						PictureView.this.showErrorDialog("保存图片失败");
					}
				} else {
					PictureView.this.showErrorDialog("sd卡不可用,请检查sd卡");
				}
			}
		});

		// The TouchView is built with the screen size and added to the picture layout; the image
		// is set on it later.
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		touchImage = new TouchView(this,screenWidth,screenHeight);
        LinearLayout layoutPicture = (LinearLayout) this.findViewById(R.id.layoutPicture);
		layoutPicture.addView(touchImage);
	}

	private void initDatas() {
		Bundle bundle = this.getIntent().getExtras();
		this.url = bundle.getString("url");
		this.attachID = bundle.getInt("attachid");

		this.setData(true);
	}

	private void setData(boolean stopOldThread) {
		this.showLoading(null, "正在加载图片", false);
		ThreadGetData.run(stopOldThread, new ThreadGetData.WhenRunCallback() {

			@Override
			public void updateViews() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!PictureView.this.isFinishing()) {
							PictureView.this.closeAllLoading();
							// getData leaves drawable null when the download fails, which leads to
							// this dialog; a retry reloads with stopOldThread false.
							if (PictureView.this.drawable == null) {
								PictureView.this
										.showErrorDialogWithRetryCallback(
												"图片加载失败",
												new SystemErrorRetryCallback() {

													@Override
													public void retry(
															boolean go) {
														if (go) {
															PictureView.this
																	.setData(false);
														} else {
															PictureView.this
																	.finish();
														}

													}

												});
							} else {
								PictureView.this.touchImage
										.setImageDrawable(PictureView.this.drawable);
								ViewGroup.LayoutParams layoutParams = touchImage
								.getLayoutParams();

								// Wrap-content layout plus setSize with the intrinsic dimensions
								// gives TouchView the image's real size.
								layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
								layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

								touchImage.setLayoutParams(layoutParams);
								touchImage.setSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

								PictureView.this.btnSave.setEnabled(true);
							}
						}
					}

				});
			}

			@Override
			public void getData() {
				// Only a non-null bitmap is wrapped into drawable.
				Bitmap bitmap = Util.getBitMap(url,
						Util.getCookies(PictureView.this),30);
				if (bitmap != null) {
					drawable = new BitmapDrawable(bitmap);
				}
			}

			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!PictureView.this.isFinishing()) {
							PictureView.this.closeAllLoading();
						}
					}
				});
			}

		});
	}

}
