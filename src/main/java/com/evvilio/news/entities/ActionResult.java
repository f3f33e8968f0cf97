/*
 * Marks the response failed when its first field is "0", and takes its second field as the
 * message.
 */
package com.evvilio.news.entities;

public class ActionResult extends DataContainer {

	public ActionResult(DataContainer data) {
		super(data);
		if (!data.hasError) {
			if (listData.get(0).equals("0"))
				hasError = true;
			message = listData.get(1);
		}
	}

}
