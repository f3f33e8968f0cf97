/*
 * Keeps an index on disk of the avatar files cached per user, and trims it to a fixed size.
 * loadAvatar chooses between the default image, the signed-in user's own bitmap, and
 * AsyncImageLoader; after a successful load on the loader's thread, FirstLoad queues a record, and
 * an empty URL queues a removal record. addQueue pushes records onto a queue whose monitor guards
 * all shared state, and on first use it starts two endless threads. One thread applies queued
 * records to the user map, which it reads lazily from disk; the other calls saveAvatars every
 * minute, which evicts the least recently accessed entries above the limit and rewrites the index
 * file, one line per user in the form userID/accessTime/lastUpdateTime/fileName.
 */
package com.evvilio.news;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evvilio.news.AsyncImageLoader.DrawableInfo;
import com.evvilio.news.AsyncImageLoader.FirstLoad;
import com.evvilio.news.AsyncImageLoader.ImageCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 头像管理类，全部采用静态方法
 */
public class AvatarManager {
	/**
	 * One minute, in milliseconds, between periodic saves.
	 */
	private static final long intervalTime = 1000*60;//保存间隔时间
	/**
	 * When the map holds more entries than this, saveAvatars evicts the excess.
	 */
	private static final int saveCount=200;//最大保存头像数
	
	
	/**
	 * Keyed by user ID and stays null until the worker thread first reads the index file.
	 */
	private static HashMap<Integer,UserAvatar> avatars=null;//头像信息，包括userID,访问时间，修改时间，文件名
	private static String saveDir=Globals.FILES_DIR+"/avatars";
	/**
	 * Its monitor also guards avatars and hasStartRunUpdateAccessTime.
	 */
	private static LinkedList<UserAvatar> avatarQueue=new LinkedList<UserAvatar>();
	/**
	 * Set while the queue lock is held, so the two background threads are started only once per
	 * process.
	 */
	private static boolean hasStartRunUpdateAccessTime=false;
	private static final String FILENAME = saveDir+"/avatar.db";

	/**
	 * @param userID 用户ID，不存在传0
	 * @param imageUrl 用户头像网络地址，不存在传""，如果userID=0不生效
	 * @param lastUpdateTime 用户更新头像时间，如果userID=0或imageUrl=""不生效
	 */
	public static void loadAvatar(AsyncImageLoader imageLoader,final ImageView avatarView,final View view,boolean loadLocalInCallback,ArrayList<Integer> inQueueUserIDs,int userID,String imageUrl,final String imageTag,long lastUpdateTime){
		// The callback looks the view up by tag, so a recycled view whose tag has since changed is
		// not given another user's image.
		DrawableInfo drawableInfo=loadAvatar(imageLoader,loadLocalInCallback,inQueueUserIDs,userID,imageUrl,imageTag,lastUpdateTime,new ImageCallback() {
	    	@Override
	    	public void imageLoaded(Drawable imageDrawable, String imageTag) {
	    		ImageView imageViewByTag = (ImageView) view.findViewWithTag(imageTag);
	    		if(imageViewByTag!=null){
		    		if (imageDrawable != null){
		    			imageViewByTag.setImageDrawable(imageDrawable);
		    		}else{
		    			imageViewByTag.setImageResource(R.drawable.avatar);
		    		}
	    		}else{
	    			Log.e("d1", "imageViewByTag is null;"+imageTag);
	    		}
		    }
	    });
		// Null shows the default avatar; a loaded entry shows its drawable, or the default on
		// failure; a pending entry shows the background until the callback replaces it.
		if(drawableInfo==null){
			avatarView.setImageResource(R.drawable.avatar);
		}else if(drawableInfo.loaded){
			if(drawableInfo.drawable!=null){
				avatarView.setImageDrawable(drawableInfo.drawable);
			}else{
				avatarView.setImageResource(R.drawable.avatar);
			}
		}else{
			avatarView.setImageResource(R.drawable.avatarbackground);
		}
	}
	
	/**
	 * @param userID 用户ID，不存在传0
	 * @param imageUrl 用户头像网络地址，不存在传""，如果userID=0不生效
	 * @param lastUpdateTime 用户更新头像时间，如果userID=0或imageUrl=""不生效
	 * @return 返回imageUrl对应的drawable
	 */	
	public static DrawableInfo loadAvatar(AsyncImageLoader imageLoader,boolean loadLocalInCallback,ArrayList<Integer> inQueueUserIDs,final int userID,final String imageUrl,final String imageTag,final long lastUpdateTime,ImageCallback imageCallback){
		DrawableInfo cachedImage;
		// User ID 0 means there is no user, so the result is null and the default avatar is shown.
		if(userID==0){
			cachedImage=null;
		}else if(imageUrl.equals("")){
			if(!inQueueUserIDs.contains(userID)){
				inQueueUserIDs.add(userID);
				addQueue(userID, "", 0L);
			}
			cachedImage=null;
		}else{
			// The signed-in user's avatar comes from the bitmap held in memory, bypassing the
			// loader and its cache.
			if(userID==UserBO.my.userID){
				if(UserBO.my.avatarBimap==null){
					cachedImage=null;
				}else{
					cachedImage=(new AsyncImageLoader()).new DrawableInfo(true,new BitmapDrawable(UserBO.my.avatarBimap));
				}
			}else{
				// The part after the last slash, so a URL ending in "img/u/42.jpg" is cached as
				// 42.jpg under saveDir.
				final String fileName=imageUrl.substring(imageUrl.lastIndexOf("/")+1);
				cachedImage=imageLoader.loadDrawable(saveDir+"/"+fileName,loadLocalInCallback,imageUrl, imageTag,imageCallback,new FirstLoad() {				
					@Override
					public void afterLoaded(boolean success) {
						// Runs only when the loader's thread produced a drawable; synchronous file
						// decodes and cache hits queue nothing.
						if(success)addQueue(userID, fileName, lastUpdateTime);
					}
				});
			}
		}
		return cachedImage;
	}
	
	private static void addQueue(int userID,String fileName,long lastUpdateTime){
		UserAvatar userAvatar=(new AvatarManager()).new UserAvatar();
		userAvatar.userID=userID;
		userAvatar.fileName=fileName;
		userAvatar.lastUpdateTime=lastUpdateTime;
		// The access time is the current time in milliseconds, used later for eviction order.
		userAvatar.accessTime=(new Date()).getTime();
		// Records are added at the head and the worker takes them from the tail, so they are
		// applied in arrival order. The lock is the one the worker and saveAvatars hold.
		synchronized (avatarQueue) {
			avatarQueue.addFirst(userAvatar);
			if(!hasStartRunUpdateAccessTime){
				startUpdateAccessTime();
			}
		}
	}
	
	/**
	 * Called with the queue lock held.
	 */
	private static void startUpdateAccessTime(){
		hasStartRunUpdateAccessTime=true;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					// The size is first checked without the lock so an empty queue costs no
					// locking, then checked again under the lock.
					if(avatarQueue.size()>0){
						synchronized (avatarQueue) {
							if(avatarQueue.size()>0){
								UserAvatar queuedAvatar=avatarQueue.removeLast();
								// The index file is read lazily, on this thread.
								if(avatars==null)initAvatars();
								if(avatars.containsKey(queuedAvatar.userID)){
									UserAvatar userAvatar=avatars.get(queuedAvatar.userID);
									// A record with an empty file name drops the user from the map
									// and deletes the old file.
									if(queuedAvatar.fileName.equals("")){
										avatars.remove(queuedAvatar.userID);
										String fileName =saveDir+"/"+ userAvatar.fileName;
										try {
											File file = new File(fileName);
											if (file.exists()){
												file.delete();
											}
										}catch(Exception e){}
									}
									userAvatar.accessTime=queuedAvatar.accessTime;
									// When the update time differs and the file name changed, the
									// old file is deleted and the entry points to the new one, for
									// example stored a.jpg replaced by queued b.jpg.
									if(userAvatar.lastUpdateTime!=queuedAvatar.lastUpdateTime){
										userAvatar.lastUpdateTime=queuedAvatar.lastUpdateTime;
										if(!userAvatar.fileName.equals(queuedAvatar.fileName)){
											String fileName =saveDir+"/" + userAvatar.fileName;
											try {
												File file = new File(fileName);
												if (file.exists()){
													file.delete();
												}
											}catch(Exception e){}
											userAvatar.fileName=queuedAvatar.fileName;
										}
									}
								}else if(!queuedAvatar.fileName.equals("")){
									avatars.put(queuedAvatar.userID, queuedAvatar);									
								}
							}
						}
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		})).start();
		(new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					try {
						// The first save happens one interval after start, not immediately.
						Thread.sleep(intervalTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					saveAvatars();
				}
			}
		})).start();
	}
	
	public static void saveAvatars(){
		// Holding the queue lock stops the worker from changing the map during eviction and
		// writing.
		synchronized (avatarQueue) {
			if(avatars!=null){
				// Sorts all access times in ascending order and removes entries oldest first until
				// the excess is gone; for example, 203 entries give deleteCount 3. Entries with
				// equal times appear as duplicate list values, and the removeUserIDs check keeps
				// any user from being counted twice.
				if(avatars.size()>saveCount){
					ArrayList<Long> accessTimes=new ArrayList<Long>();
					for (Map.Entry<Integer, UserAvatar> entry : avatars.entrySet()) {
						accessTimes.add(entry.getValue().accessTime);
					}				
					Collections.sort(accessTimes);
					ArrayList<Integer> removeUserIDs=new ArrayList<Integer>();
					int deleteCount=accessTimes.size()-saveCount;
					int count=0;
					for (Long accessTime : accessTimes) {
						for (Map.Entry<Integer, UserAvatar> entry : avatars.entrySet()) {
							UserAvatar avatar=entry.getValue();
							if(avatar.accessTime!=accessTime||removeUserIDs.contains(avatar.userID))continue;
							removeUserIDs.add(avatar.userID);
							String fileName =saveDir+"/" + avatar.fileName;
							try {
								File file = new File(fileName);
								if (file.exists()){
									file.delete();
								}
							}catch(Exception e){}
							count++;
							if(count>=deleteCount)break;
						}
						if(count>=deleteCount)break;
					}
					for (int userID : removeUserIDs) {
						avatars.remove(userID);
					}
				}
				// Rewrites the file even when nothing was evicted.
				saveAvatars(avatars);
			}
		}
	}
	
	/**
	 * A missing file leaves an empty map. Only lines with exactly four "/" separated fields are
	 * parsed, so a file name containing "/" is skipped, and a malformed number drops just that
	 * line.
	 */
	private static void initAvatars(){
		HashMap<Integer, UserAvatar> avatarsRead=new HashMap<Integer, UserAvatar>();
		File file=new File(FILENAME);
		if(file.exists()){
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				String line;
				while((line=in.readLine())!=null){
					String[] lineDatas=line.split("/");
					if(lineDatas.length==4){
						try{
							UserAvatar item=(new AvatarManager()).new UserAvatar();
							item.userID=Integer.parseInt(lineDatas[0]);
							item.accessTime=Long.parseLong(lineDatas[1]);
							item.lastUpdateTime=Long.parseLong(lineDatas[2]);
							item.fileName=lineDatas[3];
							avatarsRead.put(item.userID, item);
						}catch(Exception ex){}
					}
				}
				if(in!=null)in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		avatars=avatarsRead;		
		// This string is built only for the log line below.
		String avatarsSaveString="";
		for (UserAvatar avatar : avatars.values()) {
			avatarsSaveString+=(avatar.userID+"/");
			avatarsSaveString+=(avatar.accessTime+"/");
			avatarsSaveString+=(avatar.lastUpdateTime+"/");
			avatarsSaveString+=(avatar.fileName+"\n");
		}
		Log.d("d1","saved avatars size"+avatars.size()+":"+"\n"+avatarsSaveString);
	}
	
	private static void saveAvatars(HashMap<Integer,UserAvatar> avatars){
		String avatarsSaveString="";
		for (UserAvatar avatar : avatars.values()) {
			avatarsSaveString+=(avatar.userID+"/");
			avatarsSaveString+=(avatar.accessTime+"/");
			avatarsSaveString+=(avatar.lastUpdateTime+"/");
			avatarsSaveString+=(avatar.fileName+"\n");
		}
		File dir=new File(saveDir);
		if(!dir.exists()){
			// mkdir creates only the last directory, so Globals.FILES_DIR must already exist.
			dir.mkdir();
		}
		try {
			// Overwrites the whole index with the current map.
			FileWriter fw = new FileWriter(FILENAME);
			fw.write(avatarsSaveString);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Non-static, so instances are created through a throwaway AvatarManager.
	 */
	private class UserAvatar{
		public int userID;
		public long accessTime;
		public long lastUpdateTime;
		public String fileName;
	}
}
