/*
 * Holds a list of strings that serializes to one string: comma-separated lengths, a '|', then all
 * values joined, with -1 marking null. doParse reverses toString; e.g. ["ab", null, ""] becomes
 * "2,-1,0|ab".
 */
package com.evvilio.news;

import java.util.ArrayList;

/**
 * 
 * 字符串列表(支持序列化)
 */
public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by doParse when characters remain after the last declared length; doParse only ever sets
	 * it to true.
	 */
	private boolean hasRedundancy;

	public StringList() {
		super();
	}

	public StringList(String[] strings) {
		super();

		for (String s : strings) {
			add(s);
		}
	}

	/**
	 * 解析字符串，看是否是序列化后存入的字符串集 成功返回一个字符串列表，失败返回null;
	 * */
	public static StringList parse(String datasString) {
		// Yields null on any format error, such as a missing or leading '|', a non-numeric length,
		// or a length that runs past the end of the string.
		StringList stringList = new StringList();
		try {
			stringList.doParse(datasString);
		} catch (Exception ex) {
			ex.printStackTrace();
			stringList = null;
		}
		return stringList;
	}

	/**
	 * 是否有冗余字符串长度
	 * */
	public boolean hasRedundancy() {
		return hasRedundancy;
	}

	/**
	 * 执行列表解析
	 * */
	public void doParse(String datasString) throws Exception {
		clear();
		int splitIndex = -1;
		if (datasString == null || datasString.equals("")) {
			return;
		}
		splitIndex = datasString.indexOf('|');
		// An index of 0 or below means there is no '|' or nothing before it.
		if (splitIndex <= 0) {
			throw new Exception("字符串格式错误");
		}
		String[] lengthStringArray = datasString.substring(0, splitIndex).split(",");
		int i = splitIndex + 1;
		int len = 0;
		for (String lengthString : lengthStringArray) {
			len = Integer.parseInt(lengthString);
			if (len == -1) {
				add(null);
			} else {
				add(datasString.substring(i, i + len));
				i = i + len;
			}
		}
		if (datasString.length() > i) {
			hasRedundancy = true;
		}
	}

	@Override
	public String toString() {
		// An empty list serializes to "", which doParse reads back as an empty list.
		if (this.size() == 0) {
			return "";
		} else {
			StringBuilder lenString = new StringBuilder();
			StringBuilder datasString = new StringBuilder();
			for (int i = 0; i < this.size(); i++) {
				if (this.get(i) == null) {
					lenString.append(-1);
				} else {
					lenString.append(this.get(i).length());
					datasString.append(this.get(i));
				}
				if (i < this.size() - 1) {
					lenString.append(',');
				}
			}
			lenString.append('|').append(datasString);
			return lenString.toString();
		}
	}
}
