/*
 * Holds a user's ID, name and avatar details, parsed from a packed string or set to guest values
 * by default, and builds the avatar URL lazily.
 */
package com.evvilio.news.entities;

import android.graphics.Bitmap;

import com.evvilio.news.StringList;

import java.net.URLEncoder;

public class SimpleUser {
	public int userID;
    public String username;
    public String avatarPath;
    public long lastAvatarUpdateTime;
    
    private String mAvatarUrl = null;
    public String getAvatarUrl()
    {
    	if (mAvatarUrl == null)
    	{
    		// Only the encoded part is cached; the user host prefix is added on each call. An
    		// empty avatarPath, as in the guest default, returns an empty string.
    		if (avatarPath.equals(""))
    			mAvatarUrl = "";
    		else
    			mAvatarUrl = URLEncoder.encode(avatarPath.substring(1));
    	}
    	return mAvatarUrl.equals("")?"":("http://my.newsportal.example/"+mAvatarUrl);
    }
    
    public SimpleUser(){
    	userID = 0;
        username = "Guest";
        avatarPath = "";
    }
    
    public SimpleUser(String s) {
    	StringList ls = StringList.parse(s);
    	if (ls != null){
    		userID = Integer.parseInt(ls.get(0));
    		username = ls.get(1);
    		avatarPath = ls.get(2);
    		lastAvatarUpdateTime = Long.parseLong(ls.get(3));
    	}
	}
    
    public Bitmap avatarBimap;
}
