/*
 * Caches drawables by image URL in a synchronized map, where each entry is flagged as loaded or
 * still pending. For a URL not yet cached, the full loadDrawable may decode a local file on the
 * calling thread. Otherwise it marks the URL pending and starts a thread that reads the file or
 * downloads the image, saves the download to filePath, stores the result and hands it to the
 * ImageCallback through a Handler. Calls for a URL that is still pending start a polling thread
 * instead of a second download. The two shorter overloads delegate to the full one.
 */
package com.evvilio.news;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能：异步图片加载类
 */
public class AsyncImageLoader {	
	/**
	 * Bound to the thread that created this loader, so callbacks from polling threads run on that
	 * thread.
	 */
	Handler callbackHandler=new Handler();
	Handler h=new Handler();
	/**
	 * A loaded entry whose drawable is null records a failed load, and it stays cached, so that
	 * URL is not fetched again.
	 */
	private Map<String, DrawableInfo> imageCache = Collections.synchronizedMap(new HashMap<String, DrawableInfo>());
	
	public Drawable loadDrawable(String imageUrl,String imageTag, ImageCallback imageCallback) {		
		return loadDrawable(null,false,imageUrl,imageTag,imageCallback);
	}
	public Drawable loadDrawable(final String filePath,final boolean loadLocalInCallback, final String imageUrl,final String imageTag, final ImageCallback imageCallback){
		// The drawable is null unless the image was served from the cache or decoded from filePath
		// on this call.
		return loadDrawable(filePath,loadLocalInCallback,imageUrl,imageTag,imageCallback,null).drawable;
	}
	public DrawableInfo loadDrawable(final String filePath,final boolean loadLocalInCallback, final String imageUrl,final String imageTag, final ImageCallback imageCallback,final FirstLoad firstLoad) {
		DrawableInfo drawableInfo=null;
		// On a cache hit the stored entry is returned as it is; if it is already loaded, the
		// caller gets the drawable directly and no callback fires.
		if(imageCache.containsKey(imageUrl)){
			drawableInfo=imageCache.get(imageUrl);
			// This URL is already being fetched, so a second download is not started. A thread
			// polls the cache every 100 ms and fires the callback once through callbackHandler.
			if(!drawableInfo.loaded){
				Log.d("d1", "drawable.loaded == false");
				new Thread(){
					public void run() {
						boolean hasGet=false;
						while(!hasGet){
							final DrawableInfo drawableInfo=imageCache.get(imageUrl);
							// If the entry has disappeared from the cache, the callback receives
							// null and the polling stops.
							if(drawableInfo==null){
								callbackHandler.post(new Runnable() {
									@Override
									public void run() {
										imageCallback.imageLoaded(null, imageTag);
									}
								});
								break;
							}
							if(drawableInfo.loaded){
								callbackHandler.post(new Runnable() {
									@Override
									public void run() {
										imageCallback.imageLoaded(drawableInfo.drawable, imageTag);
									}
								});
								hasGet=true;
							}else{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
							}
						}
					};
				}.start();
			}
		}else{
			// When loadLocalInCallback is false, the local file is decoded synchronously; success
			// caches it and returns a loaded entry with no callback. If decoding fails, the code
			// falls through to the download path.
			if(!loadLocalInCallback&&filePath!=null){
				Drawable d=Drawable.createFromPath(filePath);
				if(d!=null){
					drawableInfo=new DrawableInfo(true,d);
					imageCache.put(imageUrl, drawableInfo);
					return drawableInfo;
				}				
			}
			// The pending placeholder is stored before the thread starts, so concurrent calls for
			// the same URL poll instead of downloading again.
			imageCache.put(imageUrl, new DrawableInfo(false,null));
			// Created on the calling thread, so handleMessage, and with it the callback, runs
			// there.
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					DrawableInfo drawableInfo = (DrawableInfo) message.obj;
					imageCallback.imageLoaded(drawableInfo.drawable, imageTag);
				}
			};		

			new Thread() {
				public void run() {
					Drawable drawable=null;					
					// With loadLocalInCallback set, the file is read here on the worker thread
					// instead of by the caller.
					if(loadLocalInCallback&&filePath!=null){
						drawable=Drawable.createFromPath(filePath);
					}
					if(drawable==null){
						drawable = loadImageFromUrl(imageUrl);
						if(drawable!=null&&filePath!=null){
							// The cast holds because loadImageFromUrl only returns BitmapDrawable
							// instances.
							Bitmap bitmap=((BitmapDrawable) drawable).getBitmap();					
							Util.saveImage(bitmap,filePath);
						}
					}
					// Runs on the worker thread, before the cache is updated and before the
					// callback is sent.
					if(firstLoad!=null)
						firstLoad.afterLoaded(drawable!=null);
					DrawableInfo loadedInfo=new DrawableInfo(true,drawable);
					// Replacing the placeholder with a loaded entry lets any polling threads for
					// this URL finish.
					imageCache.put(imageUrl, loadedInfo);		
					Message message = handler.obtainMessage(0, loadedInfo);
					handler.sendMessage(message);
				}
			}.start();
			// The caller gets a new pending entry, not the placeholder object stored in the map.
			drawableInfo=new DrawableInfo(false,null);
		}
		return drawableInfo;
	}

	public static Drawable loadImageFromUrl(String url) {
		Log.d("d1", "down:"+url);
		// A null bitmap means the download failed, and the method then returns null.
		Bitmap b = Util.getBitMap(url,null,10);
		if (b != null) {
			return new BitmapDrawable(b);
		}else{
			return null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable,String imageTag);
	}
	
	public interface FirstLoad {
		public void afterLoaded(boolean success);
	}
	/**
	 * An inner, non-static class, so creating one needs an enclosing loader instance.
	 */
	public class DrawableInfo{
		public boolean loaded=false;
		public Drawable drawable;
		public DrawableInfo(boolean loaded,Drawable drawable){
			this.loaded=loaded;
			this.drawable=drawable;
		}
	}
}
