/*
 * Names the four forum posting modes, each paired with one of the integer codes 0 to 3.
 */
package com.evvilio.news.enums;

public enum BbsPostAction {
	createThread(0),createPost(1),editThread(2),editPost(3);
	private final int value;
    public int getValue(){
    	return value;
    }
    private BbsPostAction(int value){
    	this.value=value;
    }
    /**
     * Reverse lookup by code; an unmatched code such as 4 or -1 returns null.
     */
    public static BbsPostAction valueOf(int value){
    	switch(value){
    	case 0: return createThread;
    	case 1:return createPost;
    	case 2: return editThread;
    	case 3:return editPost;
    	}
    	return null;
    }
}
