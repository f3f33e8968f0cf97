/*
 * One comment parsed from a "|"-separated string with up to five parts via Util.split. The fields
 * are id, a "1" first flag, date, username and content; a null split marks the entity as having no
 * data.
 */
package com.evvilio.news.entities;

import com.evvilio.news.Util;

public class Comment extends EntityBase {
	public int id;
	public boolean isFirst;
	public String createDate;
	public String username;
	public String content;

	public Comment(String data) {
		String[] datas = Util.split(data, "|", 5);
		if (datas != null) {
			id = Integer.parseInt(datas[0]);
			isFirst = datas[1].equals("1");
			createDate = datas[2];
			username = datas[3];
			content = datas[4];
		} else {
			hasData = false;
		}
	}
}
