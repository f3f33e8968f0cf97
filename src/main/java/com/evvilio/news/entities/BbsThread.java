/*
 * One thread row, filled from a 21-item nested string list in fixed positions. Color names are
 * mapped to Android colors, "1" flags become booleans, and the avatar URL is built on first
 * request and cached. A value that doesn't parse leaves every field at its default.
 */
package com.evvilio.news.entities;

import android.graphics.Color;

import com.evvilio.news.StringList;

import java.net.URLEncoder;

public class BbsThread {
	public int threadID;
	public String totalReplies;
	public String totalViews;
	public String subject;
	public int subjectColor;
	public byte threadStatus;
	public byte threadType;
	public byte attachType;
	public int price;
	public int rank;
	public boolean isValued;
	public boolean isClosed;
	public String createDate;
	public int userID;
	public String username;
	public String updateDate;
	public int lastPosterID;
	public String lastPosterName;
	public String avatarPath;
	public int forumID;
	public long lastAvatarUpdateTime;

	public BbsThread() {

	}

	public BbsThread(String stringListValue) {
		StringList list = StringList.parse(stringListValue);
		if (list != null) {
			threadID = Integer.parseInt(list.get(0));
			totalReplies = list.get(1);
			totalViews = list.get(2);
			subject = list.get(3);
			// Matching is case-insensitive; purple and orange are swapped for hex values before
			// parsing.
			String colorStr = list.get(4).toLowerCase();
			if (colorStr.equals("purple"))
				colorStr = "#800080";
			else if (colorStr.equals("orange"))
				colorStr = "#ffa500";
			// Any string Color.parseColor rejects, including an empty one, falls back to black.
			try {
				subjectColor = Color.parseColor(colorStr);
			} catch (Exception e) {
				subjectColor = Color.BLACK;
			}

			// These three fields must fit in a byte, from -128 to 127.
			threadStatus = Byte.parseByte(list.get(5));
			threadType = Byte.parseByte(list.get(6));
			attachType = Byte.parseByte(list.get(7));
			price = Integer.parseInt(list.get(8));
			rank = Integer.parseInt(list.get(9));
			// Only "1" counts as true; any other value is false.
			isValued = list.get(10).equals("1");
			isClosed = list.get(11).equals("1");
			createDate = list.get(12);
			userID = Integer.parseInt(list.get(13));
			username = list.get(14);
			updateDate = list.get(15);
			lastPosterID = Integer.parseInt(list.get(16));
			lastPosterName = list.get(17);
			avatarPath = list.get(18);
			forumID = Integer.parseInt(list.get(19));
			lastAvatarUpdateTime = Long.parseLong(list.get(20));
		}
	}

	public String getAvatarUrl() {
		if (mAvatarUrl == null) {
			// An empty path gives an empty URL. Otherwise the first character is dropped and the
			// rest is URL-encoded, so "/pic/a b.png" becomes "pic%2Fa+b.png" appended to the fixed
			// base.
			if (avatarPath.equals("")) {
				mAvatarUrl = "";
			} else {
				mAvatarUrl = "http://my.example/" + URLEncoder.encode(avatarPath.substring(1));
			}
		}
		return mAvatarUrl;
	}

	private String mAvatarUrl = null;
}
