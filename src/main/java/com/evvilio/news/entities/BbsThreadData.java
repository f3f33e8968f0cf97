/*
 * Thread page data read after the permission check. A field 1 of "0" is an error with field 2 as
 * message. Otherwise field 2 is the content and fields 3 to 5 are comma-separated post ID lists
 * for edit, delete and own posts. Fields 6 to 9 are numeric IDs and the page count, and field 10
 * is the nested attachment list.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;
import com.evvilio.news.Util;
import com.evvilio.news.enums.ForumPermission;

import java.util.ArrayList;

public class BbsThreadData extends BbsCheckForumPermission {
	public String content;
	public ArrayList<Integer> canEditPostIDs;
	public ArrayList<Integer> canDeletePostIDs;
	public ArrayList<Integer> myPostIDs;
	public int contentID;
	public int forumID;
	public int totalPages;
	public int userID;
	public ForumPermission PermissionResult;
	public ArrayList<AttachmentImage> attachmentImages;

	public BbsThreadData(DataContainer data) {
		super(data);
		if (hasPermission()) {
			if (data.listData.get(1).equals("0")) {
				hasError = true;
				message = data.listData.get(2);
				return;
			}
			content = data.listData.get(2);
			canEditPostIDs = Util.splitForInt(data.listData.get(3), ",");
			canDeletePostIDs = Util.splitForInt(data.listData.get(4), ",");
			myPostIDs = Util.splitForInt(data.listData.get(5), ",");
			contentID = Integer.parseInt(data.listData.get(6));
			forumID = Integer.parseInt(data.listData.get(7));
			totalPages = Integer.parseInt(data.listData.get(8));
			userID = Integer.parseInt(data.listData.get(9));

			// An unparseable attachment list gives an empty list.
			attachmentImages = new ArrayList<AttachmentImage>();
			StringList list = StringList.parse(data.listData.get(10));
			if (list != null) {
				for (String str : list) {
					AttachmentImage attachmentImage = new AttachmentImage(str);
					attachmentImages.add(attachmentImage);
				}
			}
		}
	}
}
