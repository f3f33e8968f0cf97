/*
 * Builds the thread-creation page data from a DataContainer's list, reading fields by fixed index
 * once the inherited permission check passes; field 1 equal to "0" turns the result into an error
 * carrying field 2's text.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class CreateThreadPageData extends BbsCheckForumPermission {
	public CreateThreadPageData(DataContainer dc){
		super(dc);

		// The copied container already failed, so its error state is kept and nothing is parsed.
		if (dc.hasError)
			return;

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
			StringList tempList = StringList.parse(ls.get(2));
			if (tempList != null){
				for(String s:tempList)
					threadCatalogs.add(new ThreadCatalog(s));
			}

			//step 3 threadCatalogStatus
			threadCatalogStatus = Integer.parseInt(ls.get(3));

			//step 4 enableGuestNickName
			enableGuestNickName = ls.get(4).equals("1");
		}
	}

	public ArrayList<ThreadCatalog> threadCatalogs;
	public int threadCatalogStatus;
	public boolean enableGuestNickName;
}
