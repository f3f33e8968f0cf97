/*
 * Extends a forum record with counters and last-reply details, read by fixed index from a second
 * list.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class ForumDetail extends Forum{
	public String totalThreads;
	public String totalPosts;
	public int todayPosts;
	public boolean canViewLastUpdate;
	public int lastThreadForumID;
	public int lastThreadID;
	public String lastUpdateDate;
	public int lastReplyUserID;
	public String lastReplyUsername;
	public int subforumCount;
	
	public ForumDetail(){
		
	}
	
	public ForumDetail(String forumListString,StringList detailList){
		super(forumListString);
		
		totalThreads = detailList.get(0);
		totalPosts = detailList.get(1);
		todayPosts = Integer.parseInt(detailList.get(2));
		canViewLastUpdate = detailList.get(3).equals("1");
		// Fields 4 to 8 are read only when field 3 is "1"; otherwise the last-reply fields keep
		// their defaults (0 or null). Field 9 is still read in both cases, so the list needs at
		// least ten entries.
		if (canViewLastUpdate){
			lastThreadForumID = Integer.parseInt(detailList.get(4));
			lastThreadID = Integer.parseInt(detailList.get(5));
			lastUpdateDate = detailList.get(6);
			lastReplyUserID = Integer.parseInt(detailList.get(7));
			lastReplyUsername = detailList.get(8);
		}
		subforumCount = Integer.parseInt(detailList.get(9));
		
	}
}
