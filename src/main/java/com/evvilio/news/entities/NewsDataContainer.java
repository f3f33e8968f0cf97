/*
 * Holds a raw news reply's error state, message and text content; news page-data subclasses copy
 * it through the copy constructor.
 */
package com.evvilio.news.entities;

import com.evvilio.news.enums.ErrorTag;

public class NewsDataContainer {
	public NewsDataContainer()
	{
		
	}
	
	public NewsDataContainer(NewsDataContainer ndc)
	{
		systemErrorTag = ndc.systemErrorTag;
		hasError = ndc.hasError;
		message = ndc.message;
		dataContent = ndc.dataContent;
	}
	
	public ErrorTag systemErrorTag = null;
	public Boolean hasError;
	public String message;
	public String dataContent;
}
