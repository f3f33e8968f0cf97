/*
 * Parses one article list line of six "|"-separated fields and resolves its image source to a full
 * URL on demand.
 */
package com.evvilio.news.entities;

import com.evvilio.news.Util;

public class ListArticle extends EntityBase{
	public int contentID;
	public String createDate;
	public int type;
	
	private String imageUrl;
	public String imageSrc;
	
	public String title;
	public String description;
	
	public String getImageUrl(){
		if (imageUrl == null){
			// Absolute http sources, checked without regard to case, are kept as they are,
			// relative ones get the upload host prefix, and an empty source gives an empty URL;
			// the result is cached.
			if (imageSrc.toLowerCase().startsWith("http://"))
				imageUrl = imageSrc;
			else if (!imageSrc.equals(""))
				imageUrl = "http://upload.newsportal.example/"+imageSrc;
			else
				imageUrl = "";
		}
		return imageUrl;
	}

	public ListArticle() {
	}
	
	public ListArticle(String data) {
		String[]datas = Util.split(data, "|", 6);
		if (datas != null){
			contentID = Integer.parseInt(datas[0]);
			createDate = datas[1];
			type = Integer.parseInt(datas[2]);
			imageSrc = datas[3];
			title = datas[4];
			description = datas[5];
		}else
		{
			hasData = false;
		}
	}
}
