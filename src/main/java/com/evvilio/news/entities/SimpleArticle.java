/*
 * Parses a short article line of "|"-separated fields, with or without a comment count, and sets
 * hasData to false when the line does not split.
 */
package com.evvilio.news.entities;

import android.util.Log;

import com.evvilio.news.Util;

public class SimpleArticle extends EntityBase{
	public int contentID;
	public String title;
	public String createDate;
	public int commentCount;
	
	public SimpleArticle(){
		
	}
	
	public SimpleArticle(String line, boolean includeCommentCount){
		// Without a count the layout is ID, date, title; with one, the count sits third, e.g.
		// "12|date|5|Title" gives commentCount 5.
		if (!includeCommentCount){
			String[] datas = Util.split(line, "|", 3);
			if (datas != null){
				contentID = Integer.parseInt(datas[0]);
				createDate = datas[1];
				title = datas[2];
			}else{
				hasData = false;
			}
		}else{
			Log.d("d1", "line:==="+line);
			String[] datas = Util.split(line, "|", 4);
			if (datas != null){
				contentID = Integer.parseInt(datas[0]);
				createDate = datas[1];
				commentCount = Integer.parseInt(datas[2]);
				title = datas[3];
			}else{
				hasData = false;
			}
		}
	}
}
