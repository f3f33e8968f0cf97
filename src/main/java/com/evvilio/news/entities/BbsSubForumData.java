/*
 * Subforums of one forum, read after the permission check. Field 1 is the name; field 2 is a list
 * of nested lists, each split into a head for ForumDetail and its remaining details.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class BbsSubForumData extends BbsCheckForumPermission {
	public ArrayList<ForumDetail> forums;
	public String forumName;

	public BbsSubForumData(DataContainer data) {
		super(data);
		if (hasPermission()) {
			forums = new ArrayList<ForumDetail>();
			forumName = data.listData.get(1);
			StringList forumList = StringList.parse(data.listData.get(2));
			for (String str : forumList) {
				StringList detailList = StringList.parse(str);
				String forumListString = detailList.get(0);
				// ForumDetail receives the list without its head.
				detailList.remove(0);
				ForumDetail forumDetail = new ForumDetail(forumListString, detailList);
				forums.add(forumDetail);
			}
		}
	}
}
