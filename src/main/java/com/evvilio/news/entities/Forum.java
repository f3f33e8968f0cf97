/*
 * Parses a forum record from a packed string into ID, logo path, name color and name, and derives
 * logo URLs lazily. Both logo getters cache their first result in a private field, so later
 * changes to logoUrl are not seen.
 */
package com.evvilio.news.entities;

import android.graphics.Color;

import com.evvilio.news.StringList;

import java.net.URLEncoder;
import java.util.ArrayList;

public class Forum {
	//--------------------------------------------------
	//ForumID
	//--------------------------------------------------
	public int forumID;
	
	//--------------------------------------------------
	//Logo Url
	//--------------------------------------------------
	public String logoUrl;
	
	private String mLogoUrl = null;
	public String getLogoUrl()
	{
		// An empty logoUrl yields an empty string; otherwise the first character is dropped before
		// encoding, e.g. "/a b.png" becomes "a+b.png", which then gets the forum host prefix.
		if (mLogoUrl==null){
			if (logoUrl.equals(""))
				mLogoUrl = "";
			else
			{
				mLogoUrl = URLEncoder.encode(logoUrl.substring(1));
			}
		}
		return mLogoUrl.equals("")?"":("http://bbs.newsportal.example/"+mLogoUrl);
	}
	
	//--------------------------------------------------
	//Logo Path
	//--------------------------------------------------
	private String mLogoFilePath;
	public String getLogoFilePath(){
		if (mLogoFilePath == null)
		{
			if (logoUrl.equals(""))
				mLogoFilePath = "";
			else
			{
				// Keeps only the text after the last slash, e.g. "/icons/x.gif" gives
				// "forumicon/x.gif"; with no slash, lastIndexOf returns -1 and the whole name is
				// used.
				mLogoFilePath = "forumicon/"+URLEncoder.encode(logoUrl.substring(logoUrl.lastIndexOf("/")+1));
			}
		}
		return mLogoFilePath;
	}
	
	//--------------------------------------------------
	//Name Color
	//--------------------------------------------------
	public int nameColor;
	
	//--------------------------------------------------
	//Name
	//--------------------------------------------------
	public String name;
	
	//--------------------------------------------------
	//subForums
	//--------------------------------------------------
	public ArrayList<ForumDetail> subForums = null;
	
	//--------------------------------------------------
	//Constructor
	//--------------------------------------------------
	public Forum(){
		
	}
	
	public Forum(String s){
		StringList ls = StringList.parse(s);
		forumID = Integer.parseInt(ls.get(0));
		logoUrl = ls.get(1);
		String tempNameColot = ls.get(2);
		// A color string that cannot be parsed falls back to black instead of failing the whole
		// record.
		try{
			nameColor = Color.parseColor(tempNameColot);
		}
		catch(Exception ex){
			nameColor = Color.BLACK;
		}
		name = ls.get(3);
	}
}
