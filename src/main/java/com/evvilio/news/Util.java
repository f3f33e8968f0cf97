/*
 * Static helpers for a news client: HTTP requests that carry persisted cookies, parsing of the
 * server's reply envelope into DataContainer objects, storage of the logged-in user and avatar,
 * bitmap and file downloads, APK self-update, network checks, and string utilities (split/join,
 * HTML entity encode/decode, MD5, relative time, bracket stripping). Requests flow from
 * getRequestData or getNewsRequestData into getPageSource or uploadFile. Both add the header built
 * by getCookies, and getPageSource also writes response cookies back through saveCookies. Cookies
 * live in the "cookies" SharedPreferences and are cached in the static allcookies list, which
 * every write nulls so the next read reloads.
 */
package com.evvilio.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evvilio.news.activities.Temp;
import com.evvilio.news.entities.DataContainer;
import com.evvilio.news.entities.NewsDataContainer;
import com.evvilio.news.entities.SimpleUser;
import com.evvilio.news.enums.ErrorTag;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 工具类
 */
public class Util {

	/** 指定Cookie是否已经被删除 */
	private static Boolean hasRemoveUserCookie=false;
	/** 用来在获取数据时保存cookie */
	private static ArrayList<CookieContainer> allcookies = null;
	/** 新闻字体的大小 */
	private static int newsFontSize = 0;
	/** 是否获取服务器新闻列表成功 */
	private static boolean netRequestSuccess = false;

	/**
	 * 从文件的第4个字节开始读取内容并输出到控制台
	 * @param fileName 待读取的文件名
	 */
	public static void readFileByRandomAccess(String fileName) {
		// Skips the first 4 bytes only when the file is longer than 4 bytes, so a file of exactly
		// 4 bytes starts at 0 and is printed whole. Bytes go to System.out unchanged, 10 per read,
		// and any IOException is printed and swallowed.
		RandomAccessFile randomFile = null;
		try {
			// 打开一个随机访问文件流，按只读方式
			randomFile = new RandomAccessFile(fileName, "r");
			// 文件长度，字节数
			long fileLength = randomFile.length();
			// 读文件的起始位置
			int beginIndex = (fileLength > 4) ? 4 : 0;
			// 将读文件的开始位置移到beginIndex位置。
			randomFile.seek(beginIndex);
			byte[] bytes = new byte[10];
			int byteread = 0;
			// 一次读10个字节，如果文件内容不足10个字节，则读剩下的字节。
			// 将一次读取的字节数赋给byteread
			while ((byteread = randomFile.read(bytes)) != -1) {
				System.out.write(bytes, 0, byteread);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * 使用HttpURLConnection对象实现GET请求
	 * 
	 * @param url
	 * @param context
	 * @return
	 */
	public static String getPageByGET_old(String url,Context context) {
		// Plain HttpURLConnection GET with a 5-second connect timeout and no read timeout set. It
		// returns null on any exception, including the error statuses for which getInputStream
		// throws.
		try {
			URL path = new URL(url);
			/*
			 * 注意这里返回的是URLConnection而不是HttpURLConnection，如果要调用HttpURLConnection中特有的方法， 则需要做强制转型
			 */
			HttpURLConnection conn = (HttpURLConnection) path.openConnection();
			conn.setConnectTimeout(5 * 1000);
			// 默认就是get方法
			conn.setRequestMethod("GET");

			String cookies= getCookies(context);
			if(!cookies.equals(""))
				conn.setRequestProperty("cookie", cookies);
			
			Log.d("d1", "cookies set");

			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"utf-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			// readLine strips the line terminator, so each line is re-appended with "\n". CRLF
			// bodies come back LF-only, and a non-empty result always ends in a newline.
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			br.close();
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("d1", e.getMessage());
		}
		return null;
	}

	/**
	 * 上传头像图片等文件时使用此方法
	 * @param url
	 * @param params
	 * @param fStream
	 * @param context
	 * @return
	 */
	private static String uploadFile(String url, List<NameValuePair> params,FileInputStream fStream,Context context) {
		// Builds a single-part multipart/form-data body by hand: the "--*****" line, a
		// Content-Disposition naming the field file1 and the file avatar.png, a blank line, the
		// raw bytes, then the closing "--*****--" line. Each of these lines must end with CRLF, as
		// multipart framing requires.
		String end="\r\n";
		String twoHyphens="--";
		String boundary="*****";
		try{
			URL path=new URL(url);
			HttpURLConnection conn=(HttpURLConnection)path.openConnection();
			
			String cookies= getCookies(context);
			if(!cookies.equals("")){
				conn.setRequestProperty("cookie", cookies);
			}
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection","Keep-Alive");
			conn.setRequestProperty("Charset","UTF-8");
			conn.setRequestProperty("Content-Type","multipart/form-data;"
					+"boundary=" + boundary);
			// Opening the output stream starts the request with the headers set above.
			// HttpURLConnection rejects setRequestProperty once connected, so all headers must be
			// set before this call.
			DataOutputStream ds=new DataOutputStream(conn.getOutputStream());
			ds.writeBytes(twoHyphens+boundary+end);
			ds.writeBytes("Content-Disposition: form-data; " 
					+"name=\"file1\";filename=\"avatar.png\""+end);
			ds.writeBytes(end);
			
			int bufferSize=1024;
			byte[] buffer=new byte[bufferSize];
			int length=-1;
			// The caller's stream is copied in 1 KB chunks and is closed below only on the success
			// path.
			while((length=fStream.read(buffer))!=-1){
				ds.write(buffer,0,length);
			}
			ds.writeBytes(end);
			ds.writeBytes(twoHyphens+boundary +twoHyphens+end);
			ds.flush();
	        InputStream is=conn.getInputStream(); 
	        
	        BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"utf-8"));
	        
	        StringBuffer b =new StringBuffer();
	        int ch;
            // The response is read char by char and kept verbatim, unlike getPageByGET_old, so its
            // line endings are preserved.
            while((ch=br.read())!=-1){
                b.append((char)ch);
            }
	        
            br.close();
            ds.close();
            fStream.close();
            
            return b.toString();
		}catch(Exception ex){
			Log.d("d1", "104 ex:"+ex.getLocalizedMessage());
		}
		
		return null;
	}
	/**
	 * 有参数时使用Post方法，否则使用Get方法请求数据
	 * 
	 * @param url
	 * @param params 键值对参数
	 * @return 获取到的网页源
	 */
	
	public static String getPageSource(String url,List<NameValuePair> params,Context context) {
		
		
		// A new DefaultHttpClient is built on every call, so its cookie store holds only the
		// cookies set by this one response. Those are persisted below and later re-sent through
		// the header from getCookies.
		try {
			//HTTP请求前的准备设置
			HttpParams my_httpParams = new BasicHttpParams();
			//设定连接超时和响应超时（8秒钟）
			HttpConnectionParams.setConnectionTimeout(my_httpParams, 8*1000);
			HttpConnectionParams.setSoTimeout(my_httpParams, 8*1000);
			DefaultHttpClient httpClient = new DefaultHttpClient(my_httpParams);
			HttpResponse httpResponse = null;
			String cookies=getCookies(context);
			//先判断是否有上传数据，若有，则把参数赋到httppost,然后再发送
			if (params!=null && params.size()>0) {
				HttpPost httpPost = new HttpPost(url);
				
				if(!cookies.equals("")){
					Log.d("d1", "send cookie");
					httpPost.addHeader("cookie", cookies);
				}
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
				
				httpPost.setEntity(entity);//添加HttpPost对象合体
				httpResponse = httpClient.execute(httpPost);
				
			} else {
				HttpGet httpGet = new HttpGet(url);//创建httpGet对象

				if(!cookies.equals("")){
					Log.d("d1", "send cookie");
					httpGet.addHeader("cookie", cookies);
				}
				
				httpResponse = httpClient.execute(httpGet);
			}
			//客户端使用HttpEntity读取相关的响应信息，并尝试关闭流以释放HttpClient实体
			HttpEntity entity = httpResponse.getEntity();//得到服务器返回的信息实体内容
			Log.d("d1", "http post getStatusLine:"+httpResponse.getStatusLine());
			// The body is returned whatever the status code; only exceptions yield null.
			String entityString=EntityUtils.toString(entity,"UTF-8");//获取响应内容:(响应内容加编码)
			Log.i("d1",entityString);
			if (entity != null) {// 关闭实体
				entity.consumeContent();
			}

			// Session cookies are passed along too; saveCookies drops those that have no expiry.
			List<Cookie> cookies_res = httpClient.getCookieStore().getCookies();
			if (!cookies_res.isEmpty()) {
				saveCookies(cookies_res,context);
			}

			return entityString;

		} catch (Exception ex) {
			Log.d("d1", "101 ex:"+ex.getLocalizedMessage());
		}
		
		return null;
	}

    /**
     * 用来从网络端获取新闻列表数据
     * @return
     */
    public static NewsDataContainer getNewsRequestData(String url,
                                                       List<NameValuePair> params, Context context) {

        // Globals.ATTACH_PARMS is joined with "?" or "&" depending on whether the URL already has
        // a query. For example, "…/list" becomes "…/list?"+ATTACH_PARMS, and "…/list?p=2" becomes
        // "…/list?p=2&"+ATTACH_PARMS.
        if (url.indexOf("?") > -1)
            url += "&" + Globals.ATTACH_PARMS;
        else
            url += "?" + Globals.ATTACH_PARMS;

        Log.d("d1", "请求地址:"+url);

        NewsDataContainer requestData = new NewsDataContainer();

        // Unlike getRequestData, the body is stored raw in dataContent with no envelope parsing or
        // user sync. A null body is the only error case.
        String pageString = getPageSource(url, params,context);

        if (pageString == null) {
            requestData.systemErrorTag = ErrorTag.noNetwork;
            requestData.hasError = true;
            requestData.message = "无法连接网络!是否重试?";
        } else {
            // Marks that a request has returned a body; in this class the flag is only ever set to
            // true.
            netRequestSuccess = true;
            requestData.hasError = false;
            requestData.dataContent = pageString;
        }

        return requestData;
    }

	/**
	 * 获取请求的内容数据
	 * @param url
	 * @param params
	 * @param context
	 * @return
	 */
	public static DataContainer getRequestData(String url, List<NameValuePair> params,Context context) {
		return getRequestData(url,params,null,context);
	}

	/**
	 * 加载数据类
	 * @param url
	 * @param params
	 * @param context
	 * @param fStream
	 * @return
	 */
	public static DataContainer getRequestData(String url, List<NameValuePair> params, FileInputStream fStream, Context context) {
		// Appends with "&" unconditionally, so the URL passed in is expected to already carry a
		// query string.
		url += "&" + Globals.ATTACH_PARMS;

		Log.d("d1", "请求地址:"+url);
		
		DataContainer requestData = new DataContainer();
		
		Log.d("d1", "sftream is null:" + (fStream == null));

		String pageString;
		// A non-null stream routes the request to uploadFile instead of getPageSource.
		if(fStream == null){
			pageString = getPageSource(url, params,context);
		}else{
			pageString = uploadFile(url, params,fStream,context);
		}
		
		if (pageString == null) {
			requestData.systemErrorTag = ErrorTag.noNetwork;
			requestData.hasError = true;
			requestData.message = "无法连接网络!是否重试?";
		} else {
			netRequestSuccess = true;

			// The body is an envelope parsed by StringList. Item 0 holds the current user as the
			// server sees it, and item 1 holds the payload, which is parsed again as a nested
			// StringList.
			StringList datas = StringList.parse(pageString);
			if (datas == null || datas.size() == 0) {
				Log.d("d1", "data:"+pageString);
				requestData.systemErrorTag = ErrorTag.dataError;
				requestData.hasError = true;
				requestData.message = "数据加载失败!是否重试？";
			} else if (datas.hasRedundancy()) {
				requestData.hasError = true;
				requestData.systemErrorTag = ErrorTag.dataError;
				requestData.message = "数据加载失败!是否重试？";
			} else {
				SimpleUser user = new SimpleUser(datas.get(0));

				Log.d("d1", "hasRemoveUserCookie="+hasRemoveUserCookie);
				// Logout detection fires when the server reports a guest (userID 0) while the
				// local user is logged in. It also fires once per process, guarded by the static
				// hasRemoveUserCookie flag, on the first response that reports a guest. Either way
				// the bbsmax_user cookie, the stored user and the old avatar file are dropped, and
				// UserBO.my becomes the guest.
				if((UserBO.my.userID>0 && user.userID==0 ) || (!hasRemoveUserCookie && user.userID==0 )){
					hasRemoveUserCookie=true;

					String cookiename="bbsmax_user";
					removeCookie(cookiename, context);
					removeUser(UserBO.my, context);
					UserBO.my = user;

					String myUserID = "null";
					if(UserBO.my!=null){
						myUserID = UserBO.my.userID+"";
					}
					Log.d("d1", "removeUserCookie now "+"  UserBO.my.userID="+myUserID+"  user.userID="+user.userID);
				}

				// After a logout above, both ids are 0 and the timestamps match, so this only
				// fires on a new login or an avatar change. saveUser then downloads the avatar on
				// this thread before UserBO.my is swapped.
				if ((UserBO.my.userID == 0 && user.userID > 0) || UserBO.my.lastAvatarUpdateTime != user.lastAvatarUpdateTime) {
					saveUser(context, user,UserBO.my);
					UserBO.my = user;
				}
				Log.d("d1", "my userID:"+UserBO.my.userID);

				StringList subDatas = StringList.parse(datas.get(1));
				
				requestData.hasError = false;
				requestData.my = user;
				requestData.listData = subDatas;
			}
		}
		
		return requestData;
	}

	/**
	 * 保存Cookies
	 * @param cookies
	 * @param context
	 */
	public static void saveCookies(List<Cookie> cookies,Context context) {
		// Each persistent cookie becomes five keys prefixed by its name (_name, _value, _path,
		// _domain, _date). A later cookie with the same name overwrites the earlier keys.
		SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		for (Cookie cookie : cookies) {
			Date expiryDate = cookie.getExpiryDate();
			// 会话Cookie没有过期时间,不保存
			if(expiryDate == null || expiryDate.compareTo(getCurrentCalendar().getTime()) <= 0)
				continue;
			
			String cookieName = cookie.getName();
			editor.putString(cookieName + "_name", cookieName);
			editor.putString(cookieName + "_value", cookie.getValue());
			editor.putString(cookieName + "_path", cookie.getPath());
			editor.putString(cookieName + "_domain", cookie.getDomain());
			// The date is stored at second precision in the exact pattern getCookies parses.
			// Changing one pattern without the other makes every stored cookie fail to parse and
			// be skipped.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String expiryDateStr=sdf.format(cookie.getExpiryDate());
			Log.d("d1","cookiename:"+cookie.getName());
			Log.d("d1","cookie expiry date:"+expiryDateStr);
			editor.putString(cookieName + "_date", expiryDateStr);
		}
		editor.commit();
		// Dropping the cache forces the next getCookies call to rebuild from preferences, so the
		// new cookies are sent on the next request.
		allcookies=null;
	}

	/**
	 * 获取Cookies
	 * @param context
	 * @return
	 */
	public static String getCookies(Context context) {
		// The first call after any invalidation rebuilds the cache from preferences. Each
		// "<name>_name" key leads to its _date and _value entries, expired cookies are queued for
		// deletion, and cookies with unparsable dates are skipped. Later calls reuse the cache and
		// only prune entries whose expiry has passed.
		if(allcookies==null){//如果为空需要从SharedPreferences里获取
			allcookies=new ArrayList<CookieContainer>();

			SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
			HashMap<String, String> data = (HashMap<String, String>) preferences.getAll();// 获取到所有Cookies信息

			StringBuilder cookies = new StringBuilder();
			// 准备移除过期的Cookies
			ArrayList<String> list = new ArrayList<String>();

			// 用于创建内部类CookieContainer的实例
			Util util = new Util();
			// HashMap iteration order is unspecified, so the cookie order in the header can vary
			// between rebuilds. Each live cookie adds "name=value;", so a=1 and b=2 give
			// "a=1;b=2;" or "b=2;a=1;".
			for (Map.Entry<String, String> entry : data.entrySet()) {
				String key = entry.getKey();
				if (key.endsWith("_name")) {
					String name = entry.getValue();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// 如果这个Cookie已经过期
					Date date;
					try {
						date = sdf.parse(data.get(name + "_date"));
						if (date.compareTo(getCurrentCalendar().getTime()) <= 0) {
							list.add(name);
							continue;
						}
					} catch (ParseException e) {
						e.printStackTrace();
						Log.e("d1", e.getMessage());
						continue;
					}

					String value = data.get(name + "_value");
					cookies.append(name);
					cookies.append("=");
					cookies.append(value);
					cookies.append(";");

					CookieContainer cc = util.new CookieContainer();
					cc.expiryDate = date;
					cc.cookieValue = name + "=" + value;
					allcookies.add(cc);
				}
			}

			// 移除Cookies
			if (list.size() > 0) {
				// Expired entries are deleted from storage in a single commit; they were never
				// added to the in-memory cache.
				SharedPreferences.Editor editor = preferences.edit();
				for (String name : list) {
					removeCookieEditor(name, editor);
				}
				editor.commit();
			}

			// Globals.getTempCookie() is appended after the stored cookies on both paths.
			return cookies.toString()+Globals.getTempCookie();
		}else{
			// The cached path reads no preferences. Expired entries are collected first and
			// removed after the loop, because removing from an ArrayList inside its for-each loop
			// throws ConcurrentModificationException.
			StringBuilder cookies = new StringBuilder();
			ArrayList<CookieContainer> delCC = new ArrayList<CookieContainer>();
			for(CookieContainer cc:allcookies){
				if(cc.expiryDate.compareTo(getCurrentCalendar().getTime()) <= 0){
					delCC.add(cc);
					continue;
				}
				cookies.append(cc.cookieValue);
				cookies.append(";");
			}
			for(CookieContainer cc:delCC){
				allcookies.remove(cc);
			}

			return cookies.toString()+Globals.getTempCookie();
		}
		
	}

    /**
     * 删除所有Cookies
     *
     * @param context
     */
    public static void removeAllCookies(Context context) {
		// Clears the cache and every key in the "cookies" preferences file.
		allcookies=null;
        SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 删除Cookies
     * 注意操作Cookies后要及时清空内存缓冲
     *
     * @param cookieName
     * @param editor
     */
    private static void removeCookieEditor(String cookieName, SharedPreferences.Editor editor) {
        // Only stages removals on the caller's editor. Nothing is written until the caller
        // commits, and the cache must be nulled separately.
        editor.remove(cookieName + "_name");
        editor.remove(cookieName + "_value");
        editor.remove(cookieName + "_path");
        editor.remove(cookieName + "_domain");
        editor.remove(cookieName + "_date");
    }

	/**
	 * 删除指定Cookie
	 * 注意操作Cookies后要及时清空内存缓冲
	 * @param cookieName
	 */
	public static void removeCookie(String cookieName, Context context) {
		// Nulls the cache first so the removed cookie is not re-sent from memory on the next
		// request.
		allcookies=null;
		SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		removeCookieEditor(cookieName, editor);
		editor.commit();
	}

	public static void removeUser(SimpleUser oldUser, Context context) {
		// Clears every key in the "user" preferences, so getUser afterwards returns the defaults
		// (userID 0, "Guest").
		SharedPreferences preferences = context.getSharedPreferences("user",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();

		if(oldUser!=null && !oldUser.avatarPath.equals("")) {
			// The avatar file name is the last path segment of avatarPath: "/u/3/12.png" maps to
			// FILES_DIR/avatar/12.png. saveUser and getUser use the same mapping.
			String filePath=Globals.FILES_DIR+"/avatar/"+oldUser.avatarPath.substring(oldUser.avatarPath.lastIndexOf("/")+1);
			File userTempAvatar = new File(filePath);
			if(userTempAvatar.exists()){
				try {
					userTempAvatar.delete();
				} catch (Exception e) {
				}
			}
		}
	}

    /**
     * 将用户对象保存到指定的空间
     *
     * @param user
     * @param context
	 * @param oldUser
     */
    public static void saveUser(Context context, SimpleUser user, SimpleUser oldUser) {
        // Writes the four user keys that getUser reads back, committing before any file or network
        // work.
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("userid", user.userID);
        editor.putString("username", user.username);
        editor.putString("avatarpath", user.avatarPath);
        editor.putLong("lastavatarupdatetime", user.lastAvatarUpdateTime);
        editor.commit();

		if(oldUser!=null && !oldUser.avatarPath.equals("")) {//先删除原来的头像图片
			String filePath=Globals.FILES_DIR+"/avatar/"+oldUser.avatarPath.substring(oldUser.avatarPath.lastIndexOf("/")+1);
			File userTempAvatar = new File(filePath);
			if(userTempAvatar.exists()){
				try {
					userTempAvatar.delete();
				} catch (Exception e) {
				}
			}
		}

        if (!user.avatarPath.equals("")) {
			// Downloads the avatar with the current cookie header and a 10-second connect timeout.
			// On failure nothing is saved and avatarBimap becomes null, so getUser later finds no
			// file.
			Bitmap userAvatar=getBitMap(user.getAvatarUrl(), getCookies(context), 10);
            if(userAvatar!=null){
				saveImage(userAvatar, Globals.FILES_DIR+"/avatar/"+user.avatarPath.substring(user.avatarPath.lastIndexOf("/")+1));
            }
            user.avatarBimap = userAvatar;
        } else {
            user.avatarBimap = null;
        }
    }

    /**
     * 从指定的共享空间中获取用户对象
     *
     * @param context
     * @return
     */
    public static SimpleUser getUser(Context context) {
        // Missing keys fall back to a guest: userID 0, username "Guest", empty avatarPath and
        // timestamp 0. The bitmap is null when avatarPath is empty or the file is absent or
        // unreadable, since decodeFile returns null in those cases.
        SimpleUser result = new SimpleUser();

        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        result.userID = preferences.getInt("userid", 0);
        result.username = preferences.getString("username", "Guest");
        result.avatarPath = preferences.getString("avatarpath", "");
        result.lastAvatarUpdateTime = preferences.getLong("lastavatarupdatetime", 0);
        if (!result.avatarPath.equals("")) {
			result.avatarBimap = BitmapFactory.decodeFile(Globals.FILES_DIR + "/avatar/"
                    + result.avatarPath.substring(result.avatarPath.lastIndexOf("/") + 1));
        }

        return result;
    }
    
    /**
	 * 保存图片
	 * @param bitmap
	 * @param filePath
	 */
	public static boolean saveImage(Bitmap bitmap,String filePath){
        // Returns true only when a non-null bitmap was compressed and written. A null bitmap
        // returns false without touching the disk.
        boolean result=false;
		if(bitmap!=null){
            if(filePath.indexOf("/")>-1){
                //确保父目录路径存在
                String parentPath=filePath.substring(0,filePath.lastIndexOf("/")+1);
                File parentDir=new File(parentPath);
                // mkdir creates only the last directory level. If its parent is also missing, the
                // FileOutputStream below throws and false is returned.
                if(!parentDir.exists()){
                    parentDir.mkdir();
                }
            }
			try {  
	            File myCaptureFile = new File(filePath);  
	            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
	            // PNG is lossless, so the quality argument of 100 has no effect.
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);  
	            bos.flush();  
	            bos.close();  
                result=true;
	        } catch (IOException e) {
	        	Log.d("d1", "create img:"+e.getMessage());
	            e.printStackTrace();  
	        }
		}
        return result;
	}
    
    /**
     *  从服务器上获取位图信息
     *  
     * @param url 图片的URL地址
     * @return 位图
     */
    public static Bitmap getBitMap(final String url,String cookies,int timeOut){
    	return getBitMap(url, cookies, timeOut,null);
    }
    
    /**
     *  从服务器上获取位图信息
     *  
     * @param url 图片的URL地址
     * @return 位图
     */
    public static Bitmap getBitMap(final String url,String cookies,int timeOut,String tempFilePath) { 
        // Returns null for a malformed URL, for any IOException (including error statuses from
        // getInputStream), or for bytes BitmapFactory cannot decode. timeOut is in seconds, so 10
        // gives a 10 000 ms connect timeout.
        Bitmap result = null;
        URL myFileUrl = null;
        // 得到图片的URL地址
        try { 
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) { 
            return result;
        } 
        
        try {
        	HttpURLConnection	conn = (HttpURLConnection) myFileUrl .openConnection();
			conn.setConnectTimeout(timeOut * 1000);
			if(cookies!=null && !cookies.equals("")){
				conn.setRequestProperty("cookie", cookies);
			}
			conn.setDoInput(true);
			conn.connect(); 
            InputStream is = conn.getInputStream();
            // 分块或压缩传输时长度未知(-1),同样读到流结束
            int fileLen=conn.getContentLength();
            // Only an explicit length of 0 skips decoding; -1 (unknown length) still reads to the
            // end of the stream.
            if(fileLen!=0){
                
            	ByteArrayOutputStream imgBytesStream = new ByteArrayOutputStream();
            	int bufferSize=512;
            	byte[] temp = new byte[bufferSize];
            	
            	int len=0;
            	while((len=is.read(temp))>0){
            		imgBytesStream.write(temp, 0, len);
            	}
            	byte[] imgBitmapAllBytes = imgBytesStream.toByteArray();
            	
	            Log.d("d3","getBitmap url:"+url);
                // Bodies over 500*1024 = 512 000 bytes are decoded with dithering off, purgeable
                // pixels and a 12 KB temp buffer. Smaller bodies use the default options.
                if(imgBitmapAllBytes.length>500*1024){//当图片大于500k时
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;//抖动处理，版本>1.6
                    options.inPurgeable = true;//位图内容可清除，版本>1.6（为true时，inInputShareable才有效）
                    options.inTempStorage = new byte[12 * 1024];
                    
                    result = BitmapFactory.decodeByteArray(imgBitmapAllBytes, 0, imgBitmapAllBytes.length,options);
                }else{
                    result = BitmapFactory.decodeByteArray(imgBitmapAllBytes, 0, imgBitmapAllBytes.length);
                }
            	
                // The decoded bitmap is also cached to tempFilePath when one is given. A null
                // result makes saveImage return false, and nothing is written.
                if(tempFilePath!=null)
                	Util.saveImage(result, tempFilePath);
            }
            is.close();
            conn.disconnect();
		} catch (IOException e) {
			result=null;
		}
        return result;
    }

	public static Bitmap getBitMap(String filepath){
		// Decodes a local file through its descriptor with purgeable, input-shareable options and
		// a 32 KB temp buffer. It returns null if the file is missing, cannot be opened or cannot
		// be decoded, and it closes any stream it opened.
		Bitmap bitmap = null;
        FileInputStream fs = null;
        
        Log.d("d3","getBitmap path:"+filepath);

		File bitmapFile = new File(filepath);
		if (bitmapFile.exists()) {
			Log.d("d3","getBitmap path exist:"+filepath);
			try {
				fs = new FileInputStream(bitmapFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if (fs != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;//抖动处理，版本>1.6
                options.inPurgeable = true;//位图内容可清除，版本>1.6（为true时，inInputShareable才有效）
                options.inInputShareable = true;
                options.inTempStorage = new byte[32*1024];
                
				try {
					bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(),null, options);
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally{
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
        
		return bitmap;
	}

	/**
	 * 下载文件
	 *
	 * @param url
	 * @param saveAddress
	 *            :如果sdcard存在则为sd卡目录,文件名为/filename.extname格式; 如果不存在，则为项目目录
	 * @return
	 */
	public static boolean downFile(String url, String saveAddress) {
        
		//确保目录存在
		if(saveAddress.indexOf("/")>-1){
			// Unlike saveImage, this uses mkdirs, so every missing parent level is created; the
			// result is only logged.
			String parentPath=saveAddress.substring(0,saveAddress.lastIndexOf("/")+1);
			File dirFile=new File(parentPath);
			if(!dirFile.exists()){
				boolean mkdirRes=dirFile.mkdirs();
				Log.d("d3","dirFile.mkdirs():"+mkdirRes+" == "+parentPath);
			}
		}

		try {
			URL Url = new URL(url);
			URLConnection conn = Url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			int fileSize = conn.getContentLength();// 根据响应获取文件大小,分块传输时为-1
			// A length of 0 returns false, while -1 from chunked transfer still downloads.
			if (fileSize == 0) {
				return false;
			}
			if (is == null) {
				return false;
			}
			// FileOutputStream truncates an existing file at saveAddress, so an earlier download
			// is overwritten.
			FileOutputStream FOS = new FileOutputStream(saveAddress);
			byte[] buf = new byte[1024];
			int numread = 0;
			while ((numread = is.read(buf)) != -1) {
				FOS.write(buf, 0, numread);
			}

			FOS.flush();
			FOS.close();

			try {
				is.close();
			} catch (Exception ex) {
			}

			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("d3", e.getLocalizedMessage());
			return false;
		}
	}

    public static int getNewsFontSize(Context context) {
        // A newsFontSize of 0 means not yet loaded. The first call reads "size" from the
        // NewsFontSize preferences (default 14), and later calls return the cached value.
        if (newsFontSize > 0)
            return newsFontSize;
        else {
            SharedPreferences sp = context.getSharedPreferences("NewsFontSize", Context.MODE_PRIVATE);
            newsFontSize = sp.getInt("size", 14);
            return newsFontSize;
        }
    }

	/**
	 * 设置新闻字体大小
	 *
	 * @param size
	 */
	public static void setNewsFontSize(int size, Context context) {
		// Updates the cache and preferences together, so getNewsFontSize sees the new value
		// without rereading storage.
		newsFontSize = size;
		SharedPreferences sp = context.getSharedPreferences("NewsFontSize", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("size", size);
		spe.commit();
	}

	/**
	 * 获取一个当前时间的Calendar对象
	 *
	 * @return
	 */
	public static Calendar getCurrentCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * 将字符串分割为整型列表，格式用正则表达式
	 *
	 * @param source
	 * @param regex
	 * @return
	 */
	public static ArrayList<Integer> splitForInt(String source, String regex) {
		// Items that Integer.parseInt rejects are dropped silently. "1,a,3" split on "," gives [1,
		// 3], and an all-invalid input gives an empty list.
		ArrayList<Integer> result = new ArrayList<Integer>();
		String[] temp = split(source, regex);
		for (String t : temp) {
			try {
				int r = Integer.parseInt(t);
				result.add(r);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	/**
	 * 分割字符串
	 *
	 * @param source
	 *            要分割的字符串
	 * @param regix
	 *            表达式
	 * @return
	 */
	public static String[] split(String source, String regix) {
		// Only "|" and "." are escaped into literals; any other separator is used as a regular
		// expression as given. String.split also discards trailing empty items, so "a|b||" gives
		// [a, b].
		if (regix.equals("|") || regix.equals("."))
			regix = "\\" + regix;

		return source.split(regix);
	}

	/**
	 * 快速分割字符串
	 *
	 * @param source
	 * @param separator
	 * @param count
	 *            指定分割后的数组长度，剩余部分全部放入最后一项；分隔符不足时返回null
	 * @return
	 */
	public static String[] split(String source, String separator, int count) {
		// count must be at least 1. split("a::b::c::d", "::", 3) gives [a, b, c::d]. With fewer
		// than count-1 separators, as in split("a::b", "::", 3), it returns null instead of a
		// short array.
		String[] result = new String[count];
		StringBuilder sb = new StringBuilder(source);
		int separatorLength = separator.length();
		for (int i = 0; i < count - 1; i++) {
			int separatorIndex = sb.indexOf(separator);
			if (separatorIndex == -1) {
				result = null;
				return result;
			}
			result[i] = sb.substring(0, separatorIndex);
			sb.delete(0, separatorIndex + separatorLength);
		}
		result[count - 1] = sb.toString();
		return result;
	}

	/**
	 * 将List链接为字符串
	 *
	 * @param list
	 * @param separator
	 *            分隔符
	 * @return
	 */
	public static String joinList(List<?> list, String separator) {
		// Adds the separator after every item and then cuts the last one off: [1, 2, 3] with ","
		// gives "1,2,3". Null and empty lists give "".
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Object v : list) {
				sb.append(v.toString());
				sb.append(separator);
			}
			return sb.length() > 0 ? sb.substring(0, sb.length()
					- separator.length()) : "";
		} else {
			return "";
		}
	}
	
	/**
	 * 退出本程序
	 * @param context
	 */
	public static void exit(Context context) {
		// Confirming calls AvatarManager.saveAvatars() and then finishes every activity in
		// Globals.activityList before clearing the list. Cancelling only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("确认要退出新闻快报吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AvatarManager.saveAvatars();//保存数据
				for (Activity a : Globals.activityList) {
					if (a != null)
						a.finish();
				}
				Globals.activityList.clear();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

    /**
     * 清理Apk，用于更新完成之后
     */
    public static void clearApk() {
        // The external-storage copy is removed only while storage is mounted; the internal copy
        // under FILES_DIR is always checked.
        String path = "";
        if (sdcardAvailabl()) {
            path = Globals.DIR_TEMP
                    + "/chinaz.apk";
            // 清除以前的apk
            File file = new File(path);
            if (file.exists())
                file.delete();
        }
        path = Globals.FILES_DIR + "/chinaz.apk";
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

	/**
	 * 加载最新版本
	 *
	 * @param url
	 * @param nm
	 */
	public static void loadNewVersion(final String url,
                                      final NotificationManager nm, final Context context) {

        // Old APKs are removed first. The download target is the external temp directory when
        // storage is mounted and FILES_DIR otherwise, matching the paths clearApk deletes.
        clearApk();

		String path = "";
		if (sdcardAvailabl()) {//sdcard可用
			path = Globals.DIR_TEMP
					+ "/chinaz.apk";
		} else {
			path = Globals.FILES_DIR + "/chinaz.apk";
		}

		// The PendingIntent wraps an empty Intent; the notification serves only to show that a
		// download is running.
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);// 都设置为0即可
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher_chinaz).setTicker("正在下载新版本")
				.setWhen(System.currentTimeMillis()).setContentTitle("正在下载新版本")
				.setContentText("正在下载新版版本,请稍候").setContentIntent(contentIntent).build();// 带有滚动条的通知栏
		nm.notify(Globals.NOTIFICATION_HAS_NEW_VERSION, notification);
		final String apkPath=path;

		// The download runs on a new thread because downFile blocks on network I/O. The
		// notification is cancelled whether or not the download succeeds.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean downRes = downFile(url, apkPath);
				nm.cancel(Globals.NOTIFICATION_HAS_NEW_VERSION);// 取消滚动条
				if (downRes) {//下载成功
					//安装程序
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(apkPath)),
							"application/vnd.android.package-archive");
					context.startActivity(i);// 安装
				} else {//下载失败
					//用浏览器下载
					Intent i = new Intent(context, Temp.class);
					i.putExtra("type", 0);// 0是下载APK
					i.putExtra("url", url);
					context.startActivity(i);
				}
			}
		});

		t.start();
	}

    /**
     * SDcard是否可用
     *
     * @return
     */
    public static boolean sdcardAvailabl() {
        // True only for MEDIA_MOUNTED; a read-only mount counts as unavailable.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * 判断是否是WIFI联网状态
     *
     * @param context
     * @return
     */
    public static boolean isWifi(Context context) {
        // With no active network, getActiveNetworkInfo returns null, the dereference below throws,
        // and the catch leads to returning false.
        boolean isWifiConn = true;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();

            isWifiConn = (info.getType() == ConnectivityManager.TYPE_WIFI);
            return isWifiConn;
        } catch (Exception ex) {
            Log.d("d1", ex.getLocalizedMessage());
        }
        return false;
    }

	/**
	 * 获取网络状态
	 * @param context
	 * @return
	 */
	public static NetworkInfo getAvailableNetWorkInfo(Context context) {
		// Returns null for a null context, for no active network, or for a network reported
		// unavailable. Otherwise it returns the active NetworkInfo.
		if (context == null){
			return null;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable()){
			return null;
		}
		return activeNetInfo;
	}

    public static void sendInstallInfo(final Context context) {
        // Reports the install only until the server has acknowledged it once, because the
        // hadSended flag in the sendInstall preferences short-circuits later calls. The request
        // runs on a background thread because getPageSource blocks.
        if (context.getSharedPreferences("sendInstall", Context.MODE_PRIVATE).getBoolean("hadSended", false))
            return;
        final List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("deviceID", Globals.DEVICEID));
        parms.add(new BasicNameValuePair("channelID", Globals.CHANNELID));
        parms.add(new BasicNameValuePair("version", Globals.VERSIONNAME));
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendInstallInfo("http://www.portal.example/m_client/v1/install.php", parms, context);
            }
        }).start();
    }

    /**
     * 发送安装信息
     *
     * @return
     */
    private static boolean sendInstallInfo(String url,
                                           List<NameValuePair> parms, Context context) {
        Log.d("", "sendInstallInfo: url=" + url);

        // The flag is set only when the body is exactly "ok". A null body, any other text, or "ok"
        // followed by a newline leaves it unset, so the next call sends again.
        boolean res = true;
        String response = getPageSource(url, parms,context);
        if (response != null && response.equals("ok")) {
            SharedPreferences preferences = context.getSharedPreferences("sendInstall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("hadSended", true);
            editor.commit();
        } else {
            res = false;
        }
        return res;
    }

	// ////////////////////////////////////
	// 特殊字符串处理类
	// ////////////////////////////////////

	/**
	 * 对文本转码,使之可以在html中输出
	 *
	 * @param content
	 *            要转码的内容
	 * @return 返回转码后的内容
	 */
	public static String htmEncode(String content) {
		// Escapes markup characters and a few symbols to named entities, turns CRLF into <br>, and
		// turns pairs of spaces into " &nbsp;". For example, "a  b\r\n<" becomes "a
		// &nbsp;b<br>&lt;", and three spaces give " &nbsp; ". A lone \r is dropped, and a lone \n
		// passes through.
		StringBuffer out = new StringBuffer();
		int length = content.length();
		for (int i = 0; i < length; i++) {
			char c = content.charAt(i);
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case 165:
				out.append("&yen;");
				break;
			case '\r':
				// 只有\r\n会转为<br>，单独的\r被丢弃
				if (i < length - 1 && content.charAt(i + 1) == '\n') {
					out.append("<br>");
					i++;
				}
				break;
			case ' ':
				// 检测这个空格是否和后一个空格挨着
				if (i < length - 1 && content.charAt(i + 1) == ' ') {
					// 如果是连着的，那么输出一个空格加&nbsp;
					out.append(" &nbsp;");
					i++;
				} else
				// 如果“空格”孤立存在，那么就原样输出
				{
					out.append(c);
				}
				break;
			case 174:
				out.append("&reg;");
				break;
			case 169:
				out.append("&copy;");
				break;
			case 8364: {
				out.append("&euro;");
				break;
			}
			// ™ is written as the numeric reference &#153;, which htmlDecode maps back to code
			// point 8482.
			case '™': {
				out.append("&#153;");
				break;
			}
			default:
				out.append(c);
				break;
			}
		}

		return out.toString();
	}

	/**
	 * 对html文本解码。
	 *
	 * @param content
	 *            要解码的内容
	 * @return 返回解码后的内容
	 */
	public static String htmlDecode(String content) {
		// The inverse of htmEncode, chosen by the current character: "<" tries br>, a space tries
		// &nbsp;, and "&" tries each entity in turn. Anything unmatched is copied as is.
		StringBuffer out = new StringBuffer();
		int length = content.length();
		for (int i = 0; i < length; i++) {
			char c = content.charAt(i);
			switch (c) {
			case '<':
				// For <br> the helper appends '\r' and this branch adds '\n', so "<br>" decodes to
				// "\r\n", the pair htmEncode started from.
				int m = htmlDecode(out, content, length, i, "br>", '\r');
				if (m != i) {
					i = m;
					out.append('\n');
					break;
				}
				out.append(c);
				break;

			case ' ':
				// For &nbsp; the helper appends one space and this branch adds the original one,
				// so " &nbsp;" decodes back to two spaces.
				m = htmlDecode(out, content, length, i, "&nbsp;", ' ');
				if (m != i) {
					i = m;
					out.append(' ');
					break;
				}
				out.append(c);
				break;

			case '&':
				// Each try returns i unchanged on a mismatch, so the chain stops at the first
				// entity that matches. The helper has already appended the decoded character, so
				// only i is advanced here.
				m = htmlDecode(out, content, length, i, "lt;", '<');
				if (m == i)
					m = htmlDecode(out, content, length, i, "gt;", '>');
				if (m == i)
					m = htmlDecode(out, content, length, i, "amp;", '&');
				if (m == i)
					m = htmlDecode(out, content, length, i, "quot;", '"');
				if (m == i)
					m = htmlDecode(out, content, length, i, "copy;", (char) 169);
				if (m == i)
					m = htmlDecode(out, content, length, i, "reg;", (char) 174);
				if (m == i)
					m = htmlDecode(out, content, length, i, "yen;", (char) 165);
				if (m == i)
					m = htmlDecode(out, content, length, i, "euro;",
							(char) 8364);
				if (m == i)
					m = htmlDecode(out, content, length, i, "#153;", (char) 8482); // html编码，转回特殊字符™
				if (m != i) {
					i = m;
					break;
				}
				out.append(c);
				break;

			default:
				out.append(c);
				break;
			}
		}

		return out.toString();
	}

    /**
     * 若content在位置i之后紧跟entity，则把result追加到out并返回跳过entity后的位置，否则返回i
     *
     * @param out
     * @param content
     * @param length
     * @param i
     * @param entity
     * @return
     */
    private static int htmlDecode(StringBuffer out, String content,
                                  int length, int i, String entity, char result) {
        // Matches entity against the characters right after position i. On a match it appends
        // result and returns the index of the last matched character, and the caller's loop
        // increment moves past it. For "&lt;x" at i=0 with "lt;", it compares indexes 1..3,
        // appends '<' and returns 3, so scanning resumes at 4.
        int entityLength = entity.length();
        // length > i + entityLength means the entity's last character, at index i + entityLength,
        // lies inside content. A tail that is too short returns i without comparing.
        if (length > i + entityLength) {
            for (int vi = 0; vi < entityLength; vi++) {
                char vc = entity.charAt(vi);
                char sc = content.charAt(vi + 1 + i);
                if (vc != sc)
                    return i;
            }
            out.append(result);
            i += entityLength;
        }
        return i;
    }

	/**
	 * 对字符串进行MD5加密
	 *
	 * @param content
	 *            要加密的字符串
	 * @return md5加密后的字符串
	 */
	public static String md5(String content) {
		// 用于加密的字符
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
				'e', 'f' };
		// Hashes the bytes in the platform default charset, so non-ASCII input can hash
		// differently on devices with different defaults. Output is 32 lowercase hex characters,
		// two per digest byte.
		try {
			// 使用平台的默认字符集将此 String 编码为 byte序列，并将结果存储到一个新的 byte 数组中
			byte[] btInput = content.getBytes();

			// 信息摘要是安全的单向哈希函数，它接收任意大小的数据，并输出固定长度的哈希值。
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// MessageDigest对象通过使用 update方法处理数据， 使用指定的byte数组更新摘要
			mdInst.update(btInput);
			// 摘要更新之后，通过调用digest（）执行哈希计算，获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			char hexChars[] = new char[md.length * 2];
			int k = 0;
			for (byte digestByte : md) {
				// 把数组每一字节（一个字节占八位）换成16进制连成md5字符串
				char c = hexDigits[digestByte >>> 4 & 0x0f];
				hexChars[k++] = c;
				c = hexDigits[digestByte & 0xf];
				hexChars[k++] = c;
			}
			return new String(hexChars);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the MD5 algorithm is unavailable.
		return null;
	}

	/**
	 * 根据long型时间获取时间距离现在的描述
	 *
	 * @param actionTime
	 * @return
	 */
	public static String formatDate(long actionTime) {
		// mShortTime is the number of milliseconds since actionTime. A future actionTime makes it
		// negative, which falls into the "刚刚" case below.
		long nowMs = new Date().getTime();
		long mShortTime = nowMs - actionTime;
		Date date = new Date(actionTime);
		String result;
		Calendar nowCalendar = getCurrentCalendar();// 获取当前系统日期
		Calendar actionCalendar = Calendar.getInstance();// 动作日期
		actionCalendar.setTime(date);
		int days;
		// 计算天数开始
		Calendar nowDay = Calendar.getInstance();
		nowDay.clear(); // 注意要清除时分秒
		nowDay.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar
				.get(Calendar.DAY_OF_MONTH));
		// 两个日期相减
		long betweenDate = nowDay.getTimeInMillis() - actionCalendar.getTimeInMillis();
		// days counts calendar days back from today's midnight: 0 for anything since midnight,
		// otherwise floor(gap/86 400 000) + 1. Yesterday at 23:00 is 3 600 000 ms before midnight,
		// giving 0 + 1 = 1. Two days ago at 10:00 is 38 h before midnight, giving 1 + 1 = 2.
		if (betweenDate <= 0) {
			days = 0;
		} else {
			days = (int) ((betweenDate / 1000 / 86400) + 1);
		}
		// 日期计算结束

		// 秒
		long timeS = mShortTime / 1000;// 秒
		// 分钟
		long timeM = timeS / 60;
		// Under 10 s gives "刚刚", under 1 min gives seconds, under 60 min gives minutes, and under
		// 3 h gives whole hours. Only older times use the day count, printed with zero-padded
		// minutes such as 昨天9:05.
		if (timeS < 10) {
			result = "刚刚";
		} else if (timeM < 1) {
			result = timeS + "秒钟前";
		} else if (timeM < 60) {
			result = timeM + "分钟前";
		} else {
			long timeH = timeS / 3600;
			if (timeH < 3) {
				result = timeH + "小时前";
			} else if (days == 0) {
				result = "今天" + actionCalendar.get(Calendar.HOUR_OF_DAY) + ":"
						+ String.format("%02d", actionCalendar.get(Calendar.MINUTE));
			} else if (days == 1) {
				result = "昨天" + actionCalendar.get(Calendar.HOUR_OF_DAY) + ":"
						+ String.format("%02d", actionCalendar.get(Calendar.MINUTE));
			} else if (days == 2) {
				result = "前天" + actionCalendar.get(Calendar.HOUR_OF_DAY) + ":"
						+ String.format("%02d", actionCalendar.get(Calendar.MINUTE));
			} else {
				// Three or more calendar days back prints an absolute local timestamp in the
				// yyyy-MM-dd HH:mm pattern.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.SIMPLIFIED_CHINESE);// 格式化日期
				result = sdf.format(actionCalendar.getTime());
			}
		}

		return result;
	}

    /**
     * 匹配半角括号及其中的内容
     */
    private static final Pattern KUOHAO_PATTERN1	= Pattern.compile("\\(.*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * 匹配全角括号及其中的内容
     */
    private static final Pattern KUOHAO_PATTERN2	= Pattern.compile("（.*）", Pattern.CASE_INSENSITIVE);

    /**
     * 清除括号内的文字
     * @param content
     * @return
     */
	public static String clearKuoHao(String content){
        // Half-width brackets are removed first, then full-width ones. The .* is greedy, so
        // "a(b)c(d)e" becomes "ae", since everything from the first "(" to the last ")" is
        // removed. Dot does not match line breaks, so a bracket pair split across lines is kept.
        if(content==null){
            return null;
        }

        String result=KUOHAO_PATTERN1.matcher(content).replaceAll("");
        return KUOHAO_PATTERN2.matcher(result).replaceAll("");
	}

	/**
	 * A non-static inner class, which is why getCookies creates a throwaway Util instance to
	 * construct it. cookieValue holds the ready "name=value" text, and expiryDate holds the parsed
	 * stored date used for pruning.
	 */
	private class CookieContainer {
		Date expiryDate;
		String cookieValue;
	}
}
