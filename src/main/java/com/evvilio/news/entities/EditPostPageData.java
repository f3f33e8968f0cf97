/*
 * Reads a post's subject and content for the edit page from list fields 2 and 3, only when
 * hasPermission() is true; field 1 equal to "0" instead sets the error with field 2 as its
 * message.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class EditPostPageData extends BbsCheckForumPermission{
	public EditPostPageData(DataContainer dc) {
		super(dc);

		if (hasPermission()){
			StringList ls = dc.listData;

			//step 1 checkResult
			if (ls.get(1).equals("0")) {
				hasError = true;
				message = ls.get(2);
				return;
			}

			//step 2 subject
			subject = ls.get(2);

			//step 3 content
			content = ls.get(3);
		}
	}

	//--------------------------------------------------
	//subject
	//--------------------------------------------------
	public String subject;

	//--------------------------------------------------
	//content
	//--------------------------------------------------
	public String content;
}
