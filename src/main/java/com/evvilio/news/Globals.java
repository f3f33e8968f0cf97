/*
 * Holds process-wide static settings and shared state. This includes device, version and channel
 * strings left unset here, storage paths under the external storage directory, server base URLs,
 * notification IDs, analytics event names, the open activity list and cached index data. A
 * temporary cookie map is handled by three methods. addTempCookie creates it on first use,
 * getTempCookie serializes it into one string, and removeTempCookie sets it back to null once it
 * is empty.
 */
package com.evvilio.news;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import com.evvilio.news.entities.NewsIndexData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 全局变量类
 */
public class Globals {
	/**
	 * 手机设备ID
	 */
	public static String DEVICEID;
	/**
	 * 客户端版本名称
	 */
	public static String VERSIONNAME;
	/**
	 * 渠道ID
	 */
	public static String CHANNELID;

	public static String FILES_DIR;

	/**
	 * These paths are computed once from the external storage directory when the class loads.
	 * DIR_TEMP_MULTIPICTURE sits two levels below DIR.
	 */
	public static final String DIR = Environment.getExternalStorageDirectory() + "/chinaz";
	public static final String DIR_TEMP = DIR + "/temp";
	public static final String DIR_TEMP_MULTIPICTURE = DIR_TEMP + "/multiPicture";// 临时存放图片目录
	/**
	 * Unlike the paths above, this is a mutable relative segment rather than a full path.
	 */
	public static String NEWS_INDEX_IMAGE_DIR = "/newsindex"; //首页缩略图本地缓存

	public static final String REQUEST_NEWS_DOMAIN = "http://www.evvilio.com";
	public static final String REQUEST_BBS_DOMAIN = "http://bbs.evvilio.com";
	public static final String REQUEST_MY_DOMAIN = "http://my.evvilio.com";

	public static final String NEWS_IMAGE_DOMAIN = "http://upload.evvilio.com"; //资讯图片加前缀，绝对路径域名请加此常量值
	/*
	 * 通知ID
	 */
	public static final int NOTIFICATION_HAS_NEW_VERSION = 0;
	public static final int NOTIFICATION_CHECK_NEWS = 1;

	public static String ATTACH_PARMS;

	/**
	 * 设备操作系统的版本号
	 */
	public static final String OS_VERSION = Build.VERSION.RELEASE;

	// 已打开的Activity列表
	public static List<Activity> activityList = new ArrayList<Activity>();

	/** 临时存储首页数据 */
	public static NewsIndexData tempNewsIndexData;

	/* UMeng event define */
	//news
	public static final String UMENG_EVENT_NEWS_LIST = "news_list";
	public static final String UMENG_EVENT_NEWS_VIEW = "news_view";
	public static final String UMENG_EVENT_NEWS_COMMENTLIST = "news_commentlist";
	public static final String UMENG_EVENT_NEWS_ADDCOMMENT = "news_addcomment";
	//bbs
	public static final String UMENG_EVENT_BBS_INDEX = "bbs_index";
	public static final String UMENG_EVENT_BBS_LIST = "bbs_list";
	public static final String UMENG_EVENT_BBS_VIEW = "bbs_view";
	public static final String UMENG_EVENT_BBS_REPLY = "bbs_reply";
	public static final String UMENG_EVENT_BBS_NEWTOPIC = "bbs_newtopic";

	/**
	 * The map is null until the first addTempCookie and null again after the last key is removed,
	 * so each method checks for null first.
	 */
	private static HashMap<String, String> tempCookies = null;

	public static void addTempCookie(String key, String value) {
		// Lazy creation; putting an existing key replaces its value.
		if (tempCookies == null) {
			tempCookies = new HashMap<String, String>();
		}
		tempCookies.put(key, value);
	}

	/**
	 * 获取临时的COOKIE
	 * 
	 */
	public static String getTempCookie() {
		// Each pair is written as key=value followed by a semicolon, the last included, so
		// {sid=42} gives "sid=42;". HashMap order is unspecified, so several pairs may come out in
		// any order. A null map yields the empty string.
		if (tempCookies != null) {
			StringBuilder result = new StringBuilder();

			Iterator<Map.Entry<String, String>> iter = tempCookies.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				result
						.append(entry.getKey().toString())
						.append("=")
						.append(entry.getValue().toString()).append(";");
			}
			return result.toString();
		}
		return "";
	}

	public static void removeTempCookie(String key) {
		if (tempCookies != null) {
			tempCookies.remove(key);
			// Dropping the emptied map means getTempCookie returns the empty string through its
			// null check.
			if (tempCookies.size() == 0) {
				tempCookies = null;
			}
		}
	}
}
