/*
 * Builds the thread-edit page data from a DataContainer's list by fixed index once hasPermission()
 * is true. Field 1 equal to "0" marks an error with field 2 as its message. Otherwise field 2
 * holds a nested list of catalog entries, field 3 the catalog status, fields 4 and 5 the subject
 * and content, and field 6 the selected catalog ID.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class EditThreadPageData extends BbsCheckForumPermission {
	public EditThreadPageData(DataContainer dc){
		super(dc);

		if (hasPermission()) {
			StringList ls = dc.listData;
			//step 1 check result
			if (ls.get(1).equals("0")) {
				hasError = true;
				message = ls.get(2);
				return;
			}

			//step 2 threadCatalogs
			threadCatalogs = new ArrayList<ThreadCatalog>();
			// A nested list that fails to parse leaves threadCatalogs empty rather than null.
			StringList tempList = StringList.parse(ls.get(2));
			if (tempList != null){
				for(String s:tempList)
					threadCatalogs.add(new ThreadCatalog(s));
			}

			//step 3 threadCatalogStatus
			threadCatalogStatus = Integer.parseInt(ls.get(3));

			//step 4 subject
			subject = ls.get(4);

			//step 5 content
			content = ls.get(5);

			//step 6 threadCatalogID
			threadCatalogID = Integer.parseInt(ls.get(6));
		}
	}

	public ArrayList<ThreadCatalog> threadCatalogs;
	public int threadCatalogStatus;

	//--------------------------------------------------
	//subject
	//--------------------------------------------------
	public String subject;

	//--------------------------------------------------
	//content
	//--------------------------------------------------
	public String content;

	//--------------------------------------------------
	//threadCatalogID
	//--------------------------------------------------
	public int threadCatalogID;
}
