/*
 * Data for the post, reply or edit page, read after the permission check. A field 1 of "0" is an
 * error with field 2 as message. Otherwise it holds the requoted floor, the requoted username and
 * a "1" flag for guest nicknames.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

/**
 * 加载"发表主题", "回复", "编辑"页面的数据
 */
public class CreatePostPageData extends BbsCheckForumPermission {
	public String requoteFloor;
	public String requoteUsername;
	public boolean enableGuestNickName;

	public CreatePostPageData(DataContainer data) {
		super(data);
		if (hasPermission()) {
			StringList list = data.listData;
			if (list.get(1).equals("0")) {
				hasError = true;
				message = list.get(2);
				return;
			}
			requoteFloor = list.get(2);
			requoteUsername = list.get(3);
			enableGuestNickName = list.get(4).equals("1");
		}
	}
}
