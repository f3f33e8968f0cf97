/*
 * Runs a background thread for as long as the service exists. While a network connection is up,
 * the thread fetches push messages every 20 minutes and posts one notification per message; while
 * offline it retries every 30 seconds. Version messages open a store page or Main, and other
 * messages open Main with the message fields as extras. Content IDs of posted news and thread
 * messages are kept in static lists, and a static flag records that a version message arrived.
 * onCreate starts the thread, and onDestroy stops it through interrupt, which sets the stop flag.
 */
package com.evvilio.news.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;
import com.evvilio.news.entities.PushMessage;
import com.evvilio.news.entities.PushMessageData;

import java.util.ArrayList;

public class CheckNewsService extends Service
{
	/**
	 * Created and started in onCreate, and set to null in onDestroy.
	 */
	private CheckThread thread = null;

	// minutes between two checks while online
	private static final int intervalTime = 20;
	/**
	 * Appended on every type 1 message and never cleared here, so a repeated content ID is stored
	 * again.
	 */
	public static ArrayList<Integer> threadIDs = new ArrayList<Integer>();
	public static ArrayList<Integer> newsIDs = new ArrayList<Integer>();
	/**
	 * Counts messages across all passes. Its value becomes the action of each Main intent, so
	 * PendingIntents that share request code 0 still differ; the third message gets action "3".
	 */
	private int notificationCount = 0;
	/**
	 * Set true by any type 2 message and never reset in this class.
	 */
	public static boolean hasTipVersion = false;

	private NotificationManager nm;

	public CheckNewsService()
	{
		super();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Null means clients cannot bind; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate()
	{
		thread = new CheckThread();
		thread.start();

		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The overridden interrupt sets the stop flag before waking the sleeping thread.
		thread.interrupt();
		thread = null;
		Log.d("d3", "service onDestroy");

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	private class CheckThread extends Thread
	{
		private boolean isStop = false;

		@Override
		public void interrupt()
		{
			isStop = true;
			super.interrupt();
		}

		@Override
		public void run()
		{
			while (!isStop)
			{
				NetworkInfo net = Util.getAvailableNetWorkInfo(CheckNewsService.this);

				if (net != null && net.isAvailable() && net.isConnected())
				{

					try
					{
						// Device data must be initialised before messages can be fetched.
						if (Globals.DEVICEID == null)
							Main.initSystemData(CheckNewsService.this);

						PushMessageData data = UserBO.getPushMessages(CheckNewsService.this);
						// If the fetch reports an error or returns no messages, nothing is posted
						// and the thread goes straight to sleep.
						if (!data.hasError && data.messages.size() > 0)
						{
							for (PushMessage m : data.messages)
							{
								notificationCount++;
								nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								Intent intent = null;
								String message = null;
								if (m.type == 2)
								{
									hasTipVersion = true;

									// The suffix check ignores case, so a URL ending in ".APK"
									// does not get a store link and falls through to Main.
									if (!m.url.toLowerCase().endsWith(".apk"))
									{
										message = "有新版本";

										Uri appuri = Uri.parse("market://details?id=com.evvilio.news");
										intent = new Intent(Intent.ACTION_VIEW, appuri);
									}
								}
								// Intent is still null here for types 0 and 1, for any other type,
								// and for type 2 with an .apk URL.
								if (intent == null)
								{
									if (m.type == 2)
										message = "有新版本";
									else
										message = "有新消息";
									intent = new Intent(CheckNewsService.this, Main.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Bundle bundle = new Bundle();
									bundle.putInt("type", m.type);
									bundle.putInt("contentID", m.contentID);
									bundle.putInt("page", m.page);
									bundle.putString("url", m.url);
									bundle.putString("r" + notificationCount, "");
									intent.putExtras(bundle);
									intent.setAction(notificationCount + "");
								}
								long when = System.currentTimeMillis();
								PendingIntent contentIntent = PendingIntent.getActivity(CheckNewsService.this, 0,
										intent, 0);
								Notification notification = new Notification.Builder(CheckNewsService.this)
										.setSmallIcon(R.drawable.ic_launcher_chinaz).setTicker(message).setWhen(when)
										.setContentTitle(message).setContentText(m.content)
										.setContentIntent(contentIntent).build();
								// Auto-cancel removes the notification once it is tapped.
								notification.flags |= Notification.FLAG_AUTO_CANCEL;

								if (m.type == 2)
								{
									// Version notices share the fixed ID NOTIFICATION_CHECK_NEWS,
									// so a newer one replaces the older; news and threads are keyed
									// by tag plus content ID.
									nm.notify(Globals.NOTIFICATION_CHECK_NEWS, notification);
								}
								else if (m.type == 1)
								{
									threadIDs.add(m.contentID);
									// Tag plus ID means a repeat of the same contentID replaces
									// the earlier notification.
									nm.notify("bbs", m.contentID, notification);
								}
								else if (m.type == 0)
								{
									newsIDs.add(m.contentID);
									nm.notify("news", m.contentID, notification);
								}
							}
						}
					}
					catch (Exception ex)
					{
						// An exception ends the current pass only; the loop keeps going and sleeps
						// as usual.
						Log.d("d3", "ex" + ex.getLocalizedMessage());
					}

					Log.d("d3", "service run");

					// The stop flag is checked after each pass and before the next one, online or
					// offline; interrupt() ends the sleep below.
					if (isStop)
						break;

					try
					{
						// 20 × 60 × 1000 gives 1,200,000 ms.
						Thread.sleep(intervalTime * 60 * 1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						Thread.sleep(30 * 1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}
