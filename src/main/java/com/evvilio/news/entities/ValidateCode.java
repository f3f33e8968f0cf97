/*
 * Parses a validation-code record into action type, id, image source and tip.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class ValidateCode {
   public String actionType;
   public String id;
   public String imgSrc;
   public String tip;
	public ValidateCode(String rawString) {
		StringList list =StringList.parse(rawString);
		// Fields start at position 1; position 0 is not read here.
		actionType=list.get(1);
		id=list.get(2);
		imgSrc=list.get(3);
		tip=list.get(4);
	}
}
