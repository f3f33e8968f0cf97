/*
 * Post result read when the inherited actionResult is success or needApprove. Field 1 is
 * "threadID,postID", so "12,345" gives 12 and 345. The optional field 2 is the page count, which
 * otherwise stays 0.
 */
package com.evvilio.news.entities;

import com.evvilio.news.enums.ActionResultTag;

public class CreatePostResult extends NeedVCodeActionResult {
	public int threadID;
	public int postID;
	public int totalPages;

	public CreatePostResult(DataContainer data) {
		super(data);
		if (!data.hasError && (actionResult == ActionResultTag.success || actionResult == ActionResultTag.needApprove)) {
			String value = listData.get(1);
			threadID = Integer.parseInt(value.substring(0, value.indexOf(",")));
			postID = Integer.parseInt(value.substring(value.indexOf(",") + 1));
			if (listData.size() > 2)
				totalPages = Integer.parseInt(listData.get(2));
		}
	}
}
