/*
 * Base for forum responses whose first field is a nested list starting with a permission code. Any
 * code other than hasPermission marks an error with the list's second item as message. An
 * unparseable or unknown code marks an error quoting the raw value. Subclasses read fields from
 * index 1 only when hasPermission() is true.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;
import com.evvilio.news.enums.ForumPermission;

public class BbsCheckForumPermission extends DataContainer {
	public ForumPermission permissionResult = null;

	public BbsCheckForumPermission(DataContainer data) {
		super(data);
		if (!data.hasError) {
			permissionResult = checkForumPermission(data, data.listData.get(0));
		}
	}

	/**
	 * False both when permission was refused and when the response already had an error.
	 */
	protected boolean hasPermission() {
		return (permissionResult != null && permissionResult == ForumPermission.hasPermission);
	}

	private ForumPermission checkForumPermission(DataContainer data, String stringListValue) {
		StringList list = StringList.parse(stringListValue);
		ForumPermission result = null;
		if (list != null) {
			result = ForumPermission.valueOf(Integer.parseInt(list.get(0)));
			if (result != null) {
				if (result != ForumPermission.hasPermission) {
					hasError = true;
					message = list.get(1);
				}
			}
		}
		if (result == null) {
			hasError = true;
			message = "数据格式错误(errorCode:BbsCheckForumPermission==" + stringListValue + ")";
		}
		return result;
	}
}
