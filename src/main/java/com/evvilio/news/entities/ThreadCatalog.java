/*
 * Holds a thread catalog's numeric id and name, read from positions 0 and 1 of a parsed record.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class ThreadCatalog {
	public int catalogID;
	public String catalogName;
	public ThreadCatalog() {
		
	}
	public ThreadCatalog(String rawString) {
		StringList list= StringList.parse(rawString);
		if(list!=null){
			// Position 0 must be numeric, or parseInt throws NumberFormatException.
			catalogID= Integer.parseInt(list.get(0));
			catalogName=list.get(1);
		}
	}
}
