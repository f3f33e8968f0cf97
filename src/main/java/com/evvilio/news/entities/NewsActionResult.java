/*
 * Turns a news action reply into flags: "1" succeeds, "2" succeeds with needCheck set, and any
 * other content is an error.
 */
package com.evvilio.news.entities;

import com.evvilio.news.Util;

public class NewsActionResult extends NewsDataContainer{
	public NewsActionResult(NewsDataContainer ndc){
		super(ndc);

		if (!ndc.hasError){
			if(ndc.dataContent.equals("1")){
				hasError = false;
				needCheck = false;
			}
			else if(ndc.dataContent.equals("2")){
				hasError = false;
				needCheck = true;
			}
			else{
				hasError = true;
				// The second part of the split content becomes the message; content that does not
				// split gets a fixed load-failure message with error code 301.
				String[] datas = Util.split(ndc.dataContent, "|", 2);
				if (datas != null)
					message = datas[1];
				else{
					hasError = true;
					message = "加载数据失败(errorCode:301)";
				}
			}
		}
	}
	
	public boolean needCheck;
}
