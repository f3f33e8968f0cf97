/*
 * Parses an article reply of seven CRLF-separated fields into a SimpleArticle plus the source,
 * image list and body content.
 */
package com.evvilio.news.entities;

import com.evvilio.news.Util;

public class NewsArticleData extends NewsDataContainer{
	public NewsArticleData(NewsDataContainer ndc){
		super(ndc);
		
		if (!ndc.hasError){
			simpleArticle = new SimpleArticle();
			String[] datas = Util.split(ndc.dataContent, "\r\n", 7);
			if (datas != null){
				// Any parse failure, such as a non-numeric ID or comment count, becomes a format
				// error instead of throwing.
				try{
					simpleArticle.contentID = Integer.parseInt(datas[0]);
					simpleArticle.createDate = datas[1];
					simpleArticle.commentCount = Integer.parseInt(datas[2]);
					source = datas[3];
					simpleArticle.title = datas[4];
					
					// An empty images field gives a zero-length array; otherwise the field is
					// split on "|".
					if (datas[5].equals(""))
						images = new String[0];
					else
						images = Util.split(datas[5], "|");
					
					content = datas[6];
				}catch(Exception e){
					hasError = true;
					message = "数据格式错误";
				}
			}else
			{
				hasError = true;
				message = "数据格式错误";
			}
		}
	}
	
	public SimpleArticle simpleArticle;
	public String source;
	public String[] images;
	public String content;
}
