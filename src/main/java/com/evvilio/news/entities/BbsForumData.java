/*
 * Forum page data read after the permission check. Field 1 is the name, 2 the nested thread list,
 * 3 the page count and 4 the subforum count.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;
import com.evvilio.news.Util;

import java.util.ArrayList;

/**
 * 论坛板块数据
 */
public class BbsForumData extends BbsCheckForumPermission {
	public String forumName;
	public int pageCount;
	public ArrayList<BbsThread> threads;
	public int subforumCount;

	public BbsForumData(DataContainer data) {
		super(data);
		if (hasPermission()) {
			forumName = data.listData.get(1);
			pageCount = Integer.parseInt(data.listData.get(3));
			StringList threadList = StringList.parse(data.listData.get(2));
			threads = new ArrayList<BbsThread>();
			// An unparseable thread list leaves threads empty, not null.
			if (threadList != null) {
				for (String str : threadList) {
					BbsThread thread = new BbsThread(str);
					threads.add(thread);
				}
			}
			subforumCount = Integer.parseInt(data.listData.get(4));
		}
	}

	public String getClearForumName() {
		// Cached after the first call; falls back to the full name when Util.clearKuoHao leaves
		// nothing.
		if(clearForumName == null){
			clearForumName = Util.clearKuoHao(forumName);
			if(clearForumName.equals(""))
				clearForumName = forumName;
		}
		return clearForumName;
	}
	private String clearForumName = null;
}
