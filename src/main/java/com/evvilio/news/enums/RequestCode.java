/*
 * Names request codes in separated groups: 0, then 100 and 101, then 200.
 */
package com.evvilio.news.enums;

public enum RequestCode {
	nothing(0),
	post(100),//发布新贴(新闻评论，新话题，写心情等)
    postAction(101),//服务器操作(变更服务器上的数据，如撤销发贴)
    activityProfile(200);//查看Profile
    
	private final int value;
    public int getValue(){
    	return value;
    }
    private RequestCode(int value){
    	this.value=value;
    }
    /**
     * Only the four listed codes resolve; anything else, such as 102 or 1, returns null.
     */
    public static RequestCode valueOf(int value){
    	switch(value){
    	case 0: return nothing;
    	case 100: return post ;
    	case 101: return postAction;
    	case 200: return activityProfile ;
    	}
    	return null;
    }
}
