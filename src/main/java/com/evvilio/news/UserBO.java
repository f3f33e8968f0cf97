/*
 * Sends account and device requests to one handler URL. Each method picks an actionCode, adds
 * query or form parameters, sends them through Util.getRequestData with the caller's Context and
 * wraps the reply in an entity class. The static field my holds the current user, and loginOut,
 * getEditUserPageData and setDevice read its userID. After a successful login or logout,
 * setDevice(0) registers the device under whatever user ID my holds at that moment, and its
 * exceptions are ignored. setDevice also stores the values it sent in the "lastDeviceInfo"
 * preferences.
 */
package com.evvilio.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvilio.news.entities.ActionResult;
import com.evvilio.news.entities.EditUserPageData;
import com.evvilio.news.entities.NeedVCodeActionResult;
import com.evvilio.news.entities.PushMessageData;
import com.evvilio.news.entities.SimpleUser;
import com.evvilio.news.entities.UserData;
import com.evvilio.news.enums.ActionResultTag;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户相关 业务类
 * 
 */
public class UserBO {
	private static final String REQUEST_URL = "https://my.portal.example/handler.aspx?max_handler=mobile";

	/**
	 * 登录
	 * */
	public static NeedVCodeActionResult login(String username, String password, String vCode,Context context) {
		// Credentials and verification code are posted as the form fields u, p and v_c.
		String requestUrlString = REQUEST_URL + "&actioncode=301&auto=1&lt=0";
		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("u", username));
		postParms.add(new BasicNameValuePair("p", password));
		postParms.add(new BasicNameValuePair("v_c", vCode));
		NeedVCodeActionResult actionResult = new NeedVCodeActionResult(Util.getRequestData(requestUrlString, postParms,
				context));
		if(actionResult.actionResult==ActionResultTag.success){
			try{
			// Device registration is best effort: any exception is swallowed so the login result
			// is still returned.
			setDevice(0, context);
			}catch(Exception ex){
				
			}
		}
		return actionResult;
	}

	/**
	 * 注销
	 * */
	public static ActionResult loginOut(Context context) {
		int uid = 0;
		// uid falls back to 0 when my is null.
		if (my != null) {
			uid = my.userID;
		}
		String requestUrlString = REQUEST_URL + "&actionCode=312&uid=" + uid;
		ActionResult actionResult = new ActionResult(Util.getRequestData(requestUrlString, null, context));
		if(!actionResult.hasError){
			try{
			setDevice(0, context);
			}catch(Exception ex){
				
			}
		}
		return actionResult;
	}

	/**
	 * 当前用户数据
	 * */
	public static SimpleUser my = new SimpleUser();

	/**
	 * 获取用户数据
	 * 
	 * @param userID
	 *            用户ID
	 * */
	public static UserData getUserData(int userID,Context context) {
		String requestUrlString = REQUEST_URL + "&actionCode=106&uid=" + userID;
		return new UserData(Util.getRequestData(requestUrlString, null,context));
	}

	/**
	 * 获取 编辑用户页面所需数据
	 * */
	public static EditUserPageData getEditUserPageData(Context context) {
		EditUserPageData editUserPageData;
		// A userID of 0 means not logged in, so an error result is built locally and no request is
		// made.
		if (my.userID == 0) {
			editUserPageData = new EditUserPageData();
			editUserPageData.hasError = true;
			editUserPageData.message = "您还未登录,无法进行编辑资料操作";
		} else {
			String requestUrlString = REQUEST_URL + "&actioncode=206";
			editUserPageData = new EditUserPageData(Util.getRequestData(requestUrlString, null, context));
		}
		return editUserPageData;
	}

	/**
	 * 编辑用户操作
	 * */
	public static ActionResult editUser(int gender, String birthday, String qq, String msn, String phoneNumber,
			FileInputStream fileInputSteam, int isCLearOldAvatar,Context context) {
		// Each text field is URL-encoded with the single-argument URLEncoder.encode, which uses
		// the platform default charset, while gender and isCLearOldAvatar go in as numbers. The
		// avatar stream is passed to Util separately from the URL.
		String requestUrlString = REQUEST_URL + "&actionCode=313&gender="
				+ gender + "&birthday=" + URLEncoder.encode(birthday) + "&qq=" + URLEncoder.encode(qq) + "&msn="
				+ URLEncoder.encode(msn) + "&phone=" + URLEncoder.encode(phoneNumber) + "&ac=" + isCLearOldAvatar;
		return new ActionResult(Util.getRequestData(requestUrlString, null,
				fileInputSteam, context));
	}

	/**
	 * 创建用户
	 * */
	public static NeedVCodeActionResult createUser(String username, String pwd, String email, String vCode,Context context) {
		String requestUrlString = REQUEST_URL + "&actionCode=314";
		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("username", username));
		postParms.add(new BasicNameValuePair("password", pwd));
		postParms.add(new BasicNameValuePair("email", email));
		postParms.add(new BasicNameValuePair("v_c", vCode));
		return new NeedVCodeActionResult(Util.getRequestData(requestUrlString,
				postParms, context));
	}

	/**
	 * 设置当前设备信息
	 * 
	 * @param firstOpenTime
	 *            首次开启app时间
	 * */
	public static ActionResult setDevice(long firstOpenTime,Context context) {
		String firstOpenTimeString;
		// A firstOpenTime of 0 sends an empty installTime; any other value is formatted as
		// "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
		if (firstOpenTime == 0) {
			firstOpenTimeString = "";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
			firstOpenTimeString = sdf.format(new Date(firstOpenTime));
		}
		String requestUrlString = REQUEST_URL + "&actionCode=315&deviceID=" + Globals.DEVICEID
				+ "&channelID=" + Globals.CHANNELID
				+ "&uid=" + UserBO.my.userID + "&version=" + Globals.VERSIONNAME;
		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("installTime", firstOpenTimeString));
		ActionResult actionResult = new ActionResult(Util.getRequestData(requestUrlString, postParms, context));
		// On success uid, cid and version are stored; time is written only for a positive
		// firstOpenTime, so a call with 0 keeps the earlier stored time.
		if(!actionResult.hasError){
			SharedPreferences preferences = context.getSharedPreferences("lastDeviceInfo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			if (firstOpenTime > 0) {
				editor.putLong("time", firstOpenTime);
			}
			editor.putInt("uid", UserBO.my.userID);
			editor.putString("cid", Globals.CHANNELID);
			editor.putString("version", Globals.VERSIONNAME);
			editor.commit();
		}	
		return actionResult;
	}

	/**
	 * 获取推送消息
	 * */
	public static PushMessageData getPushMessages(Context context) {
		// Identifies the device, channel and version only; no user ID is sent.
		String requestUrlString = REQUEST_URL + "&actionCode=110&deviceID=" + Globals.DEVICEID
				+ "&channelID=" + Globals.CHANNELID + "&version=" + Globals.VERSIONNAME;
		return new PushMessageData(Util.getRequestData(requestUrlString, null, context));
	}
}
