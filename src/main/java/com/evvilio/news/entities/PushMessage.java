/*
 * Parses a push message's type, ID, content, content ID, page and URL from a packed string; a null
 * parse leaves every field at its default.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class PushMessage {
	public int type;
	public int messageID;
	public String content;
	public int contentID;
	public int page;
	public String url;
	
	public PushMessage(String s){
		StringList ls = StringList.parse(s);
		if (ls != null){
			type = Integer.parseInt(ls.get(0));
			messageID = Integer.parseInt(ls.get(1));
			content = ls.get(2);
			contentID = Integer.parseInt(ls.get(3));
			page = Integer.parseInt(ls.get(4));
			url = ls.get(5);
		}
	}
}
