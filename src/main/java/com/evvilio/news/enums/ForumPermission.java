/*
 * Enumerates forum access outcomes with codes 1 through 5; no member uses 0.
 */
package com.evvilio.news.enums;

public enum ForumPermission {
	hasPermission(1),//有权限
	notExists(2),//分版不存在
	cannotSee(3),//没有访问此分版的权限(外网用户)
	cannotVisit(4),//没有访问此分版的权限(内网用户)
	needPassword(5);//分版需要密码
	private final int value;
    public int getValue(){
    	return value;
    }
    private ForumPermission(int value){
    	this.value=value;
    }
    /**
     * Lookup by code returns null for 0, negatives or anything above 5, so callers must handle a
     * missing result.
     */
    public static ForumPermission valueOf(int value){
    	switch(value){
    	case 1:return hasPermission;
    	case 2:return notExists;
    	case 3:return cannotSee;
    	case 4:return cannotVisit;
    	case 5:return needPassword;
    	}
    	return null;
    }

}
