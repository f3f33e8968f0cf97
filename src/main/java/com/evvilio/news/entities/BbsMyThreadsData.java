/*
 * The user's own threads. A first field of "0" is an error whose message is field 1. Otherwise
 * field 2 is the nested thread list, 3 the page count and 4 the nested forum list.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class BbsMyThreadsData extends DataContainer {
	public int pageCount;

	public ArrayList<BbsThread> threads;
	public ArrayList<Forum> forums;

	public BbsMyThreadsData(DataContainer data) {
		super(data);
		if (!data.hasError) {
			if (data.listData.get(0).equals("0")) {
				hasError = true;
				message = data.listData.get(1);
				return;
			}
			pageCount = Integer.parseInt(data.listData.get(3));

			StringList threadList = StringList.parse(data.listData.get(2));
			threads = new ArrayList<BbsThread>();
			// Unparseable lists give empty lists, not null.
			if (threadList != null) {
				for (String str : threadList) {
					BbsThread thread = new BbsThread(str);
					threads.add(thread);
				}
			}

			StringList forumList = StringList.parse(data.listData.get(4));
			forums = new ArrayList<Forum>();
			if (forumList != null) {
				for (String str : forumList) {
					Forum forum = new Forum(str);
					forums.add(forum);
				}
			}
		}
	}
}
