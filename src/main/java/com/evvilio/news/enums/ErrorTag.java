/*
 * Pairs two error kinds with the codes 0 and 1.
 */
package com.evvilio.news.enums;

public enum ErrorTag {
	noNetwork(0),dataError(1);
	private final int value;
    public int getValue(){
    	return value;
    }
    private ErrorTag(int value){
    	this.value=value;
    }
    /**
     * Returns null for any code other than 0 or 1.
     */
    public static ErrorTag valueOf(int value){
    	switch(value){
    	case 0: return noNetwork;
    	case 1:return dataError;
    	}
    	return null;
    }
}
