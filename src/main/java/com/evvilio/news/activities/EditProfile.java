/*
 * Activity that lets the signed-in user edit gender, birthday, MSN, QQ, phone and avatar. It loads
 * the current profile through ThreadGetData and UserBO, fills the fields, and only then enables
 * the inputs. A new avatar is picked from the gallery or taken with the camera, passed through the
 * system crop activity, and written as a PNG into a temporary folder. Saving reads the fields,
 * opens that PNG if uploadAvatarName is set, and sends everything to UserBO.editUser. On success
 * it refreshes the cached avatar, clears the temporary folder, sets a result code and finishes.
 */
package com.evvilio.news.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvilio.news.AsyncImageLoader;
import com.evvilio.news.AvatarManager;
import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;
import com.evvilio.news.entities.ActionResult;
import com.evvilio.news.entities.EditUserPageData;
import com.evvilio.news.entities.SimpleUser;
import com.evvilio.news.enums.ResultCode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * 编辑个人信息
 */
public class EditProfile extends ActivityBase {
	ImageView imageAvatar;
	Button btnSave;
	private EditText editGender, editBirthday, editMsn, editQQ, editPhone;
	private TextView txtUserName;
	private View layoutProfileHeader;
	/**
	 * Taken from UserBO.my in initData; supplies the user name and avatar shown after loading.
	 */
	private SimpleUser user;

	boolean isFromProfile = false;// 是否是从我的页面跳转过来的

	private boolean hasLoaded = false;// 数据加载完成后才响应性别输入框的焦点

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editprofile);
		// Views must be bound first: initViews ends by disabling them, and the loadData callbacks
		// write into them.
		initViews();
		initData();
	}

	// 以下写个人头像的选项对话框
	// 照相机
	private static final int PHOTOHRAPH = 1;
	// 图册
	private static final int PHOTOZOOM = 2;
	// 处理结果
	private static final int PHOTORESOULT = 3;
	/**
	 * Name of the file the camera writes into, set just before the camera is launched and read
	 * back when it returns.
	 */
	private String avatarName;
	/**
	 * Name under which the cropped avatar is stored; null means no new avatar was chosen. For a
	 * capture named "1700000000000.PNG" it becomes "upload_1700000000000.PNG", so the camera file
	 * and the cropped file never collide.
	 */
	String uploadAvatarName;
	private static final String TEMP_AVATAR_PATH = Globals.DIR_TEMP
			+ "/uploadAvatar";

	/**
	 * Camera and gallery results both lead into a crop request, and only the crop result is
	 * stored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED)
			return;
		// A camera result carries no intent data because the photo went to EXTRA_OUTPUT, so it is
		// handled before the null check.
		if (requestCode == PHOTOHRAPH) {
			File picture = new File(TEMP_AVATAR_PATH, avatarName);
			startPhotoZoom(Uri.fromFile(picture));
		}
		if (data == null)
			return;
		if (requestCode == PHOTOZOOM) {
			startPhotoZoom(data.getData());
		}
		if (requestCode == PHOTORESOULT) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The bitmap arrives under "data" because startPhotoZoom asks for return-data.
				Bitmap photo = extras.getParcelable("data");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.PNG, 80, stream);
				// The preview updates at once, while the PNG file below is what saving uploads.
				imageAvatar.setImageBitmap(photo);

				// 未拍照时使用统一的上传文件名
				if (uploadAvatarName == null)
					uploadAvatarName = "temp.PNG";
				// The gallery path never creates the folder, so it is ensured here before writing.
				checkTempDir();
				// Each new crop overwrites the same name, so only the latest crop is uploaded.
				File myCaptureFile = new File(TEMP_AVATAR_PATH, uploadAvatarName);
				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(myCaptureFile));
					photo.compress(Bitmap.CompressFormat.PNG, 80, bos);
					bos.flush();
					bos.close();
				} catch (FileNotFoundException e) {
					// Write failures are only logged; save then finds no file and sends no avatar.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the system crop activity for a square 120x120 crop, which comes back as a PHOTORESOULT
	 * result.
	 */
	private void startPhotoZoom(Uri uri) {
		// 剪裁
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	// 和头像相关的代码部分完毕！

	private void initViews() {
		final Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtUserName = (TextView) findViewById(R.id.txtUserName);
		imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
		imageAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index 0 opens the gallery and any other choice opens the camera; index 0 starts
				// checked.
				String[] items = { "从相册选择", "拍照" };
				new AlertDialog.Builder(EditProfile.this)
						.setTitle("选择头像来源")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(items, 0,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
										if (item == 0) {
											// 打开图库
											Intent intent = new Intent(
													Intent.ACTION_PICK, null);
											intent.setDataAndType(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													"image/*");
											startActivityForResult(intent,
													PHOTOZOOM);
										} else {
											// 检验SD卡有效性
											if (Util.sdcardAvailabl()) {
												// 打开相机
												// 打开相机之前删除已创建的临时文件
												deleteTempFile();
												checkTempDir();
												Intent intent = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);
												// A millisecond timestamp gives each capture its own
												// file name.
												avatarName = new Date()
														.getTime() + ".PNG";
												uploadAvatarName = "upload_"
														+ avatarName;
												intent.putExtra(
														MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(new File(
																TEMP_AVATAR_PATH,
																avatarName)));
												startActivityForResult(intent,
														PHOTOHRAPH);
											} else {
												showErrorDialog("sd卡不可用,请检查sd卡");
											}
										}
									}
								})
						.setNegativeButton("取消", null).show();
			}
		});
		editGender = (EditText) findViewById(R.id.editGender);
		editGender.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setGender();
			}
		});
		// The birthday listener below has no hasLoaded gate, unlike this one.
		editGender.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && hasLoaded) {
					setGender();
				}
			}
		});
		editBirthday = (EditText) findViewById(R.id.editBirthday);
		editBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBirthday();
			}
		});
		editBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					setBirthday();
				}
			}
		});
		editMsn = (EditText) findViewById(R.id.editMsn);
		editQQ = (EditText) findViewById(R.id.editQQ);
		// The QQ field takes digits only, and the phone field uses the phone keypad.
		editQQ.setInputType(InputType.TYPE_CLASS_NUMBER);
		editPhone = (EditText) findViewById(R.id.editPhone);
		editPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		layoutProfileHeader = findViewById(R.id.layoutProfileHeader);

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imageAvatar.setClickable(false);// 提交时禁止再点击头像
				// Gender codes: "男" maps to 1, "女" to 2, and anything else, including "保密" or
				// empty text, to 0. The same mapping is used in setGender and loadData.
				int gender = 0;
				String genderTemp = editGender.getText().toString();
				if (genderTemp.equals("男"))
					gender = 1;
				else if (genderTemp.equals("女"))
					gender = 2;
				String birthDay = editBirthday.getText().toString();
				String qq = editQQ.getText().toString();
				String msn = editMsn.getText().toString();
				String phone = editPhone.getText().toString();

				FileInputStream fStream = null;
				int action = 0;
				if (uploadAvatarName != null) {
					File myCaptureFile = new File(TEMP_AVATAR_PATH,
							uploadAvatarName);
					try {
						// If the cropped file was never written, no avatar is sent and action
						// stays 0.
						fStream = new FileInputStream(myCaptureFile);
						action = 2;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// An avatar is sent only when the stream opened, with action 2; otherwise the
				// stream is null and action is 0.
				saveData(true, gender, birthDay, qq, msn, phone, fStream,
						action);
			}
		});
		// Inputs start disabled; the success path of loadData turns them on.
		enableViews(false);
	}

	private void initData() {
		// Leftover files from earlier sessions are removed, so a stale crop is never uploaded.
		deleteTempFile();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// fromProfile later decides whether the result code asks the caller to refresh.
			if (bundle.containsKey("fromProfile"))
				isFromProfile = bundle.getBoolean("fromProfile");
		}
		user = UserBO.my;
		loadData(true);
	}

	/**
	 * The cancel button is left out, so the user can always leave.
	 */
	final void enableViews(boolean enable) {
		imageAvatar.setEnabled(enable);
		btnSave.setEnabled(enable);
		editBirthday.setEnabled(enable);
		editGender.setEnabled(enable);
		editMsn.setEnabled(enable);
		editPhone.setEnabled(enable);
		editQQ.setEnabled(enable);
	}

	private void checkTempDir() {
		File path = new File(TEMP_AVATAR_PATH);
		if (!path.exists()) {
			path.mkdirs();
		}
	}

	// 保证只获取到一个相机拍照的Image的关键方法
	final void deleteTempFile() {
		File path = new File(TEMP_AVATAR_PATH);
		File[] files = path.listFiles();
		if (files != null) {
			for (File temp : files) {
				temp.delete();
			}
		}
	}

	private void setGender() {
		// With no input type and the keyboard hidden, the field acts as a picker rather than a
		// text box.
		editGender.setInputType(InputType.TYPE_NULL);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editGender.getWindowToken(), 0);
		String[] items = { "保密", "男", "女" };
		String genderTemp = editGender.getText().toString();
		// The current text selects the checked row. For example, "女" checks index 2, and the
		// chosen index maps back in the same order: 0 保密, 1 男, 2 女.
		int gender = 0;
		if (genderTemp.equals("男"))
			gender = 1;
		else if (genderTemp.equals("女"))
			gender = 2;
		new AlertDialog.Builder(this).setTitle("请选择性别")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(items, gender, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						if (item == 1) {
							editGender.setText("男");
						} else if (item == 2) {
							editGender.setText("女");
						} else {
							editGender.setText("保密");
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Opens a date picker seeded from the field's "Y-M-D" text, or 1980-1-1 when the text does not
	 * split into three parts.
	 */
	private void setBirthday() {
		editBirthday.setInputType(InputType.TYPE_NULL);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editBirthday.getWindowToken(), 0);
		int year = 1980;
		int month = 1;
		int day = 1;
		String birthday = editBirthday.getText().toString();
		String[] temp = birthday.split("-");
		if (temp.length == 3) {
			year = Integer.parseInt(temp[0]);
			month = Integer.parseInt(temp[1]);
			day = Integer.parseInt(temp[2]);
		}
		// DatePicker months are zero-based. "1990-5-20" passes month 4, and choosing that date
		// gives monthOfYear 4, written back as "1990-5-20" with no zero padding.
		DatePickerDialog datePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						editBirthday.setText(year + "-" + (monthOfYear + 1)
								+ "-" + dayOfMonth);
					}
				}, year, month - 1, day);
		datePicker.show();
	}

	/**
	 * getData fetches the page data and updateViews posts the UI work to handler. A retry after a
	 * system error passes first as false.
	 */
	private void loadData(boolean first) {
		showLoading(null, null, true);
		ThreadGetData.run(first, new ThreadGetData.WhenRunCallback() {
			EditUserPageData data = null;

			public void getData() {
				data = UserBO.getEditUserPageData(EditProfile.this);
			}

			public void updateViews() {
				handler.post(new Runnable() {
					public void run() {
						// The activity may already be closing when the callback arrives, so no
						// views are touched.
						if (isFinishing())
							return;
						closeAllLoading();
						if (data.hasError) {
							// On a system error the user may retry the load or leave; any other
							// error shows the message and closes the activity.
							if (data.systemErrorTag != null) {
								showSystemErrorDialog(data.systemErrorTag, new ActivityBase.SystemErrorRetryCallback() {
											public void retry(boolean isRetry) {
												if (isRetry) {
													loadData(false);
												} else {
													finish();
												}
											}
										});
							} else {
								showDialog("提示", data.message,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										});
							}
						} else {
							enableViews(true);
							hasLoaded = true;
							
							String imageUrl = user.getAvatarUrl();
							String imageTag = null;
							// The tag is set only for a non-empty URL. For userID 42 it is
							// "avatar|42"; otherwise loadAvatar gets a null tag.
							if(!imageUrl.equals("")){
								imageTag = "avatar|" + user.userID;
								imageAvatar.setTag(imageTag);
							}
							AvatarManager.loadAvatar(new AsyncImageLoader(),
									imageAvatar, layoutProfileHeader, true,
									new ArrayList<Integer>(), visitUserID,
									imageUrl, imageTag, user.lastAvatarUpdateTime);
							txtUserName.setText(user.username);
							if (data.gender == 1)
								editGender.setText("男");
							else if (data.gender == 2)
								editGender.setText("女");
							else
								editGender.setText("保密");
							// "1-1-1" marks an unset birthday, so the field stays empty and the
							// picker falls back to 1980-1-1.
							if (!data.birthday.equals("1-1-1"))
								editBirthday.setText(data.birthday);
							editMsn.setText(data.msn);
							editPhone.setText(data.telephone);
							editQQ.setText(data.qq);
						}
					}
				});
			}

			public void afterInterrupt() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (isFinishing())
							return;
						closeAllLoading();
						// Inputs stay off until the profile has loaded once, so empty fields are
						// never saved over it.
						enableViews(hasLoaded);
					}
				});
			}
		});
	}

	/**
	 * Parameters are final so the callbacks can capture them. A retry resends the same values and
	 * the same stream.
	 */
	final void saveData(boolean first, final int gender, final String birthDay,
			final String qq, final String msn, final String phone,
			final FileInputStream fStream, final int action) {
		showLoading(null, "正在保存数据", true);
		ThreadGetData.run(first, new ThreadGetData.WhenRunCallback() {
			ActionResult data = null;

			public void getData() {
				data = UserBO.editUser(gender, birthDay, qq, msn, phone,
						fStream, action, EditProfile.this);
			}

			public void updateViews() {
				handler.post(new Runnable() {
					public void run() {
						if (isFinishing())
							return;
						closeAllLoading();
						// A system error offers a retry with first set to false; any other error
						// re-enables the inputs once its dialog is closed.
						if (data.hasError) {
							if (data.systemErrorTag != null) {
								showSystemErrorDialog(data.systemErrorTag, new ActivityBase.SystemErrorRetryCallback() {
											public void retry(boolean isRetry) {
												if (isRetry) {
													saveData(false, gender,
															birthDay, qq, msn,
															phone, fStream,
															action);
												} else {
													finish();
												}
											}
										});
							} else {
								showDialog("提示", data.message,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												enableViews(true);
											}
										});
							}
						} else {
							enableViews(true);
							// After an avatar upload, the cached user gets a new update time and
							// the bitmap currently shown, so the avatar cache is refreshed.
							if (action == 1 || action == 2) {
								// 在进行了更新Action的时候，要重新记录下登陆用户对象的头像并且刷新图片缓存
								UserBO.my.lastAvatarUpdateTime = new Date().getTime();
								UserBO.my.avatarBimap = ((BitmapDrawable) imageAvatar.getDrawable()).getBitmap();
							}
							// 保存成功后，让上传的图片名字为null并且删掉本地临时图片文件
							uploadAvatarName = null;
							deleteTempFile();
							ShowTip("修改资料成功");
							Intent resultData = new Intent();
							addAttachLoadMessage("修改资料成功", resultData);
							// Callers that opened this from the profile page get the refresh code;
							// all others get the nothing code.
							if (isFromProfile) {
								setResult(ResultCode.refresh.getValue(), resultData);
							} else {
								setResult(ResultCode.nothing.getValue(), resultData);
							}
							finish();
						}
					}
				});
			}

			public void afterInterrupt() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (isFinishing())
							return;
						closeAllLoading();
						// Closes the loading view and turns the save button back on, so the user
						// can submit again.
						btnSave.setEnabled(true);
					}
				});
			}
		});
	}
}
