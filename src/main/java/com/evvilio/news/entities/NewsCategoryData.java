/*
 * Parses a category page reply line by line: a line of "1" or "0" sets hasMore, and every other
 * line is parsed as a list article, kept only when it has data.
 */
package com.evvilio.news.entities;

import java.util.ArrayList;

public class NewsCategoryData extends NewsDataContainer{
	public NewsCategoryData(NewsDataContainer ndc){
		super(ndc);

		if (!ndc.hasError) {
			articles = new ArrayList<ListArticle>();
			String[] dataLines = ndc.dataContent.split("\r\n");
			for(String line:dataLines){
				if (line.equals("1")){
					hasMore = true;
				}else if (line.equals("0")){
					hasMore = false;
				}else{
					ListArticle a = new ListArticle(line);
					if (a.hasData)
						articles.add(a);
				}
			}
		}
	}
	
	public ArrayList<ListArticle> articles;
	public boolean hasMore;
}
