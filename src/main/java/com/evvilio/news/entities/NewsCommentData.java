/*
 * Parses a comment page reply of five CRLF-separated fields: title, comment count, more flag,
 * featured comments and regular comments.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;
import com.evvilio.news.Util;

import java.util.ArrayList;

public class NewsCommentData extends NewsDataContainer {
	public NewsCommentData(NewsDataContainer ndc){
		super(ndc);

		if (!ndc.hasError) {
			String[] datas = Util.split(ndc.dataContent, "\r\n", 5);
			if (datas != null){
				articleTitle = datas[0];
				commentCount = Integer.parseInt(datas[1]);
				hasMore = datas[2].equals("1");
				String featuredCommentsContent = datas[3];	//靓评内容
				String commentsContent = datas[4];	//评论内容
				// Both comment groups are joined with "|" and parsed as one list, keeping featured
				// comments ahead of regular ones; entries whose hasData is false are dropped.
				StringList ls = StringList.parse(featuredCommentsContent+"|"+commentsContent);
				comments = new ArrayList<Comment>();
				if (ls!=null){
					for(String temps : ls){
						Comment c = new Comment(temps);
						if (c.hasData)
							comments.add(c);
					}
				}
			}else
			{
				hasError = true;
				message = "数据格式错误";
			}
		}
	}

	public String articleTitle;
	public int commentCount;
	public boolean hasMore;
	public ArrayList<Comment> comments;
}
