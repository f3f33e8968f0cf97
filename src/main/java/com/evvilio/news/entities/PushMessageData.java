/*
 * Reads a push message reply: list field 0 equal to "0" makes it an error with field 1 as the
 * message; otherwise field 1 is a nested list with one entry per PushMessage.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class PushMessageData extends DataContainer {
	public PushMessageData(DataContainer dc){
		super(dc);

		if (!dc.hasError) {
			StringList ls = dc.listData;
			//step 1
			if (ls.get(0).equals("0")) {
				hasError = true;
				message = ls.get(1);
				return;
			}

			//step 2
			StringList msList = StringList.parse(ls.get(1));
			messages = new ArrayList<PushMessage>();
			// A message list that fails to parse gives no messages.
			if (msList != null) {
				for(String s:msList){
					PushMessage m = new PushMessage(s);
					messages.add(m);
				}
			}
		}
	}

	public ArrayList<PushMessage> messages;
}
