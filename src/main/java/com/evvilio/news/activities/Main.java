/*
 * Serves as the launch entry point. Without extras, it initializes global device and version data,
 * loads the user and re-reports device info when that info changed. It also starts
 * CheckNewsService and uploads any saved error log. With extras, it opens the news item, forum
 * thread or update download named by "type". The news index is loaded on a worker thread, handed
 * to Index through Globals.tempNewsIndexData, and Main then finishes. A failed load shows a retry
 * or message dialog instead.
 */
package com.evvilio.news.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvilio.news.BbsBO;
import com.evvilio.news.Globals;
import com.evvilio.news.NewsBO;
import com.evvilio.news.R;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;
import com.evvilio.news.entities.ActionResult;
import com.evvilio.news.entities.NewsIndexData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Main extends ActivityBase {

	private NewsIndexData newsIndexData;
	/**
	 * Holds the launch extras, which loadNewsIndexData reads again to open the requested item on
	 * top of Index.
	 */
	private Bundle bundle;

	@Override
	protected boolean canExitActivity() {
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
		// This is read before super.onCreate, so anything the base class registers during that
		// call is not counted.
		boolean hasActivity = Globals.activityList.size() > 0 ? true : false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		bundle = getIntent().getExtras();

		if (bundle != null) {
			// Type 1 is a forum thread, type 0 a news item and type 2 a new-version download; a
			// missing int reads as 0.
			int type = bundle.getInt("type");
			int contentID = bundle.getInt("contentID");
			int page = bundle.getInt("page");
			String url = bundle.getString("url");
			if (type == 1) {
				// Boxing the ID makes the call use remove(Object), which removes the ID value
				// itself rather than an element at that position.
				if (CheckNewsService.threadIDs.contains(contentID))
					CheckNewsService.threadIDs.remove(Integer.valueOf(contentID));
				// When activities are already open, the item is opened straight away and no index
				// load takes place.
				if (hasActivity) {
					startBbsThreadActivityForResult(0, contentID, 0, page);
					finish();
					return;
				}
			} else if (type == 0) {
				if (CheckNewsService.newsIDs.contains(contentID))
					CheckNewsService.newsIDs.remove(Integer.valueOf(contentID));
				if (hasActivity) {
					startNewsActivityForResult(contentID);
					finish();
					return;
				}
			} else if (type == 2) {
				// Type 2 downloads the version at "url" with notification support and never loads
				// the index.
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Util.loadNewVersion(url, nm, Main.this);
				finish();
				return;
			}
			// For a type 0 or 1 launch with no open activity, the index is loaded first, and the
			// item is opened after Index starts.
			loadNewsIndexData();
		} else {
			initSystemData(this);
			Util.clearApk();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
			Log.d("d1", dateFormat.format(Calendar.getInstance().getTime()));
			Log.d("d1", "main");
			// 上传安装信息
			Util.sendInstallInfo(Main.this);
			// The user must be loaded before the device check, because its userID is compared with
			// the stored "uid".
			UserBO.my = Util.getUser(this);

			SharedPreferences lastDeviceInfoPreferences = getSharedPreferences("lastDeviceInfo", Context.MODE_PRIVATE);
			// With no stored "time", device info is sent with the current time. Otherwise the
			// stored time is kept unless the version changed.
			if (!lastDeviceInfoPreferences.contains("time")) {
				Util.clearApk();
				final long time = new java.util.Date().getTime();
				try {
					setDevice(time, this);
				} catch (Exception ex) {
					BbsBO.createErrorLog("发送设备信息失败!deviceID:" + Globals.DEVICEID + " =======" + ex.getLocalizedMessage(), this);
				}
			} else {
				int lastUid = lastDeviceInfoPreferences.getInt("uid", 0);
				String lastChannelID = lastDeviceInfoPreferences.getString("cid", "");
				String version = lastDeviceInfoPreferences.getString("version", "");
				final long time;
				if(!version.equals(Globals.VERSIONNAME)){
					Util.clearApk();
					time = new java.util.Date().getTime();
				}else{
					time = lastDeviceInfoPreferences.getLong("time", new java.util.Date().getTime());
				}
				// Device info is re-sent only when the user, channel or version differs from the
				// last stored values.
				if (lastUid != UserBO.my.userID || !lastChannelID.equals(Globals.CHANNELID) || !version.equals(Globals.VERSIONNAME)){
					try {
						setDevice(time, this);
					} catch (Exception ex) {
						BbsBO.createErrorLog("发送设备信息失败!deviceID:" + Globals.DEVICEID + " =======" + ex.getLocalizedMessage(), this);
					}
				}
			}
			// The service is started by its action string.
			startService(new Intent("com.evvilio.news.CheckNewsService"));

			// 读取并发送错误日志
			SharedPreferences settings = getSharedPreferences("errorLog", Context.MODE_PRIVATE);
			final String errorLog = settings.getString("message", "");
			SharedPreferences.Editor editor = settings.edit();
			// The stored log is cleared right after it is read, so each log is sent at most once.
			editor.clear();
			editor.commit();
			if (errorLog.equals(""))
				loadNewsIndexData();
			else {
				// The log is uploaded on its own thread while the index loads in parallel.
				new Thread(new Runnable() {
					@Override
					public void run() {
						BbsBO.createErrorLog(errorLog, Main.this);
					}
				}).start();
				loadNewsIndexData();
			}
		}
	}

	/**
	 * Fills Globals from the context. ATTACH_PARMS is built last because it reads DEVICEID,
	 * VERSIONNAME and OS_VERSION.
	 */
	public static void initSystemData(Context context) {
		Globals.FILES_DIR = context.getFilesDir().getPath();

		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A null metaData throws NullPointerException, which is caught so the channel becomes
			// empty.
			Globals.CHANNELID = info.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException nameEX) {
			Globals.CHANNELID = "";
		} catch (NullPointerException nullPointerEX) {
			Globals.CHANNELID = "";
		}

		// The cast requires a ContextWrapper such as an Activity; any other Context type throws
		// ClassCastException.
		TelephonyManager tm = (TelephonyManager) ((android.content.ContextWrapper) context).getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		Globals.DEVICEID = tm.getDeviceId();
		Log.d("d1", "deviceid:"+ Globals.DEVICEID);

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// If package lookup fails, VERSIONNAME keeps its previous value.
			Globals.VERSIONNAME = pi.versionName;
		} catch (PackageManager.NameNotFoundException nameEX) {
		}

		Globals.ATTACH_PARMS = "mclient_t=android" + "&mclient_id=" + Globals.DEVICEID + "&mclient_v=" + Globals.VERSIONNAME + "&mclient_os=" + Globals.OS_VERSION;
	}

	/**
	 * Sends device info on a new thread. On error, and while any activity is registered, it sleeps
	 * 300000 ms (5 minutes) and calls itself, which starts another thread. This repeats until a
	 * send succeeds or activityList is empty.
	 */
	private void setDevice(final long time, final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ActionResult result = UserBO.setDevice(time, context);
				if (result.hasError && Globals.activityList.size() > 0) {
					try {
						Thread.sleep(300000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					setDevice(time, context);
				}
			}
		}).start();
	}

	private void loadNewsIndexData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Page 0 is the first page of the news index.
				newsIndexData = NewsBO.getNewsIndexData(0, Main.this);
				if (newsIndexData.hasError) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isFinishing())
								return;
							// A system error offers a retry that reruns the whole load; declining,
							// or dismissing a plain error message, finishes Main.
							if (newsIndexData.systemErrorTag != null) {
								showSystemErrorDialog(newsIndexData.systemErrorTag, new SystemErrorRetryCallback() {
									@Override
									public void retry(boolean retry) {
										if (retry)
											loadNewsIndexData();
										else
											finish();
									}
								});
							} else {
								showDialog("提示", newsIndexData.message, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
							}
						}
					});
				} else {
					// Index reads the loaded data from Globals.tempNewsIndexData.
					Globals.tempNewsIndexData = newsIndexData;
					Intent intent = new Intent(Main.this, Index.class);
					startActivity(intent);
					// The requested item is started after Index, so it opens above the tab screen.
					if (bundle != null) {
						int type = bundle.getInt("type");
						if (type == 1)
							startBbsThreadActivityForResult(0, bundle.getInt("contentID"), 0, bundle.getInt("page"));
						else if (type == 0)
							startNewsActivityForResult(bundle.getInt("contentID"));
					}
					finish();
				}
			}
		}).start();
	}
}
