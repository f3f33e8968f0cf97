/*
 * Names result codes in two groups: 100 and 101 for refresh and last-page loading, and 0 to 6 for
 * the other outcomes.
 */
package com.evvilio.news.enums;

public enum ResultCode {
	refresh(100),
    loadLastPage(101),
	nothing(0),
	index(1),
	login(2),
	moreAction(3),
	bbsIndex(4),
	bbsForum(5),
	bbsThread(6);
    
	private final int value;
    public int getValue(){
    	return value;
    }
    private ResultCode(int value){
    	this.value=value;
    }
    /**
     * Declaration order differs from numeric order, so ordinal() does not match getValue(); for
     * example refresh has ordinal 0 but value 100. An unlisted code such as 7 returns null.
     */
    public static ResultCode valueOf(int value){
    	switch(value){
    	case 100: return refresh ;
    	case 101: return loadLastPage;
    	case 0: return nothing;
    	case 1: return index;
    	case 2: return login;
    	case 3: return moreAction;
    	case 4: return bbsIndex;
    	case 5: return bbsForum;
    	case 6: return bbsThread;
    	}
    	return null;
    }
}
