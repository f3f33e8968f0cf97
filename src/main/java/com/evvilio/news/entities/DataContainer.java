/*
 * Holds a server reply as an error flag, message, parsed list fields and the current user, for
 * page-data subclasses to read.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;
import com.evvilio.news.enums.ErrorTag;

public class DataContainer {
	public ErrorTag systemErrorTag = null;
	public Boolean hasError;
	public String message;
	public StringList listData;
	public SimpleUser my;

	public DataContainer(){
	}

	/**
	 * Copies each field by reference, so an object built from dc shares its listData and user with
	 * it.
	 */
	public DataContainer(DataContainer dc){
		systemErrorTag = dc.systemErrorTag;
		hasError = dc.hasError;
		message = dc.message;
		my = dc.my;
		listData = dc.listData;
	}
}
