/*
 * Unwraps a user-profile response, building a User from the container's second item on success.
 */
package com.evvilio.news.entities;

public class UserData extends DataContainer {
	public UserData(DataContainer dc) {
		super(dc);
		if(!hasError){
			// A first item of "0" flags failure, and the second item becomes the message.
			if(listData.get(0).equals("0")){
				hasError=true;
				message=listData.get(1);
			}else{
				user=new User(listData.get(1));
			}
		}
	}
	public User user;
}
