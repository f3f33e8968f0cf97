/*
 * Pairs action result outcomes with integer codes, including the negative code -2, and looks them
 * up by code.
 */
package com.evvilio.news.enums;

public enum ActionResultTag {
	error(0),success(1),needValidateCode(2),errorValidateCode(-2),needApprove(3); 
	 private final int value;
	    public int getValue(){
	    	return value;
	    }
	    private ActionResultTag(int value){
	    	this.value=value;
	    }
	    /**
	     * Overloads the built-in valueOf(String); an int other than 0, 1, 2, -2 or 3 returns null
	     * instead of throwing.
	     */
	    public static ActionResultTag valueOf(int value){
	    	switch(value){
	    	case 0: return error;
	    	case 1:return success;
	    	case 2:return needValidateCode;
	    	case -2:return errorValidateCode;
	    	case 3:return needApprove;
	    	}
	    	return null;
	    }
}
