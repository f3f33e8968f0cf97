/*
 * Parses a point's name, integer value and unit name from a packed string; a null parse leaves the
 * defaults.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class Point {
	public String name;
	public int value;
	public String unitName;
	
	public Point(String s){
		StringList ls = StringList.parse(s);
		if (ls != null){
			name = ls.get(0);
			value = Integer.parseInt(ls.get(1));
			unitName = ls.get(2);
		}
	}
}
