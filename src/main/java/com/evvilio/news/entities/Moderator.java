/*
 * Parses a moderator's ID, name, type, avatar path and avatar timestamp from a packed string, and
 * builds the avatar URL lazily.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.net.URLEncoder;

public class Moderator {
    public int userID;
    public String username;
    public int moderatorType;
    public String avatarPath;
    public long lastAvatarUpdateTime;
    
    private String mAvatarUrl = null;
    public String getAvatarUrl()
    {
    	if (mAvatarUrl == null)
    	{
    		// Computed once and cached: an empty path yields "", otherwise the leading character
    		// is dropped, the rest URL-encoded and the user host prefixed.
    		if (avatarPath.equals(""))
    			mAvatarUrl = "";
    		else
    			mAvatarUrl = "http://my.newsportal.example/"+URLEncoder.encode(avatarPath.substring(1));
    	}
    	return mAvatarUrl;
    }
    
    public Moderator(String s) {
    	StringList ls = StringList.parse(s);
    	if (ls != null){
    		userID = Integer.parseInt(ls.get(0));
    		username = ls.get(1);
    		moderatorType = Integer.parseInt(ls.get(2));
    		avatarPath = ls.get(3);
    		lastAvatarUpdateTime = Long.parseLong(ls.get(4));
    	}
	}
}
