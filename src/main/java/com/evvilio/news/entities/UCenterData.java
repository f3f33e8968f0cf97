/*
 * Wraps a response container and, when it has no error, reads a role title and three integer
 * counters from its list.
 */
package com.evvilio.news.entities;

public class UCenterData extends DataContainer{
		public UCenterData() {
			super();
		}
		public UCenterData(DataContainer dc) {
			super(dc);
			if(!hasError){
				// A first item of "0" marks a failure, so the second item is read as the message
				// instead of data.
				if(listData.get(0).equals("0")){
					hasError=true;
					message=listData.get(1);
				}else{
					roleTitle=listData.get(0);
					point=Integer.parseInt(listData.get(1));
					totalTopics=Integer.parseInt(listData.get(2));
					totalReplies=Integer.parseInt(listData.get(3));
					
				}
			}
		}
		public String roleTitle;
		public int point;
		public int totalTopics;
		public int totalReplies;
		
}
