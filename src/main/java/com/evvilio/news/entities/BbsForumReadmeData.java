/*
 * Forum readme data read after the permission check. Field 1 is the name, 2 the readme text, 3 the
 * nested moderator list and 4 the subforum count.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class BbsForumReadmeData extends BbsCheckForumPermission {
	public String forumName;
	public String readme;
	public int subforumCount;
	public ArrayList<Moderator> moderators;

	public BbsForumReadmeData(DataContainer data) {
		super(data);
		if (hasPermission()) {
			forumName = data.listData.get(1);
			readme = data.listData.get(2);
			StringList list = StringList.parse(data.listData.get(3));
			subforumCount = Integer.parseInt(data.listData.get(4));

			moderators = new ArrayList<Moderator>();
			// An unparseable moderator list gives an empty list.
			if (list != null) {
				for(String value:list) {
					moderators.add(new Moderator(value));
				}
			}
		}
	}
}
