/*
 * Forum index built from a response where each field is a nested list. Its first item makes the
 * Forum; each later item is itself a list whose head describes a subforum and whose remaining
 * items go to ForumDetail as details.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class BbsIndexData extends DataContainer {
	public ArrayList<Forum> forums;

	public BbsIndexData(DataContainer data) {
		super(data);
		if (!data.hasError) {
			StringList list = data.listData;
			ArrayList<Forum> forums = new ArrayList<Forum>();
			for (String forumEntry : list) {
				StringList forumData = StringList.parse(forumEntry);
				int i = 0;
				Forum forum = null;
				ArrayList<ForumDetail> subForums = new ArrayList<ForumDetail>();
				for (String str : forumData) {
					if (i++ == 0) {
						forum = new Forum(str);
					} else {
						ForumDetail subForum;
						StringList detailList = StringList.parse(str);
						String forumListString = detailList.get(0);
						// The head is removed so that ForumDetail gets only the items after it.
						detailList.remove(0);
						subForum = new ForumDetail(forumListString, detailList);
						subForums.add(subForum);
					}
				}
				// An entry with no items yields no Forum and is skipped.
				if (forum != null) {
					forum.subForums = subForums;
					forums.add(forum);
				}
			}
			this.forums = forums;
		}
	}
}
