/*
 * Parses a medal's name, logo URL and display URL from a packed string; a null parse leaves all
 * three null.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class Medal {
	public String name;
	public String logoUrl;
	public String showUrl;
	
	public Medal(String s){
		StringList ls = StringList.parse(s);
		if (ls != null){
			name = ls.get(0);
			logoUrl = ls.get(1);
			showUrl = ls.get(2);
		}
	}
}
