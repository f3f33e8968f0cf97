/*
 * Parses the news home reply, a CRLF-separated text divided into sections by lines of "-". A
 * counter advances on each separator and chooses how the following lines are read: categories,
 * pictures, list articles, the more flag, then a version line. Parsing stops after the first line
 * read in that fifth section, so anything after it is ignored.
 */
package com.evvilio.news.entities;

import android.util.Log;

import com.evvilio.news.Util;

import java.util.ArrayList;

public class NewsIndexData extends NewsDataContainer {	
	public class NewsPicture extends EntityBase {
		public int contentID;
		public String src;
		
		private String imageUrl;
		public String getImageUrl(){
			if (imageUrl == null){
				// Absolute http sources are kept; anything else, even an empty source, gets the
				// upload host prefix. The result is cached after the first call.
				if (src.toLowerCase().startsWith("http://"))
					imageUrl = src;
				else
					imageUrl = "http://upload.newsportal.example/"+src;
			}
			return imageUrl;
		}

		public NewsPicture(String data) {
			String[] datas = Util.split(data, "|", 2);
			if (datas != null){
				// A non-numeric ID falls back to 0, so the picture is still kept.
				try{
					contentID = Integer.parseInt(datas[0]);
				}catch(Exception e){
					contentID = 0;
				}
				src = datas[1];
			}else{
				hasData = false;
			}
		}
	}
	
	public class NewsCategory extends EntityBase {
		public int id;
		public String name;

		public NewsCategory(String data) {
			Log.d("d1", "line:" + data);
			String[] datas = Util.split(data, "|", 2);
			if (datas != null) {
				// The ID is trimmed first, so spaces around the number are allowed.
				id = Integer.parseInt(datas[0].trim());
				name = datas[1];
			} else {
				hasData = false;
			}
		}
	}

	//---------------------------------------------------------
	// Constructor
	//---------------------------------------------------------
	public NewsIndexData(NewsDataContainer ndc){
		super(ndc);

		if (!ndc.hasError){
			categories = new ArrayList<NewsCategory>();
			pictures = new ArrayList<NewsPicture>();
			articles = new ArrayList<ListArticle>();
			
			String[] dataLines = ndc.dataContent.split("\r\n");
			int index = 0;
			for(String line:dataLines){
				if (line.equals("-"))
				{
					index ++;
					continue;
				}
				
				switch(index){
				case 0:
					NewsCategory nc = new NewsCategory(line);
					if (nc.hasData)
						categories.add(nc);
					break;
				case 1:
					NewsPicture np = new NewsPicture(line);
					if (np.hasData)
						pictures.add(np);
					break;
				case 2:
					ListArticle a = new ListArticle(line);
					if (a.hasData)
						articles.add(a);
					break;
				case 3:
					// Only "1" sets hasMore; any other line in this section leaves it false.
					if (line.equals("1"))
					{
						hasMore = true;
					}
					break;
				case 4:
					line = line.trim();
					// A single-character line is just the version tag. Longer lines hold tag, URL
					// and message separated by "|", and one that does not split sets the tag to
					// "0".
					if (line.length()==1)
						newVersionTag = line.trim();
					else
                    {
						String[]tempDatas = Util.split(line, "|", 3);
						if (tempDatas!=null){
							newVersionTag = tempDatas[0];
							newVersionUrl = tempDatas[1];
							newVersionMessage = tempDatas[2];
						}else
						{
							newVersionTag = "0";
						}
                    }
					break;
				}
				
				if (index ==4){
					break;
				}
			}
		}
	}
	
	//---------------------------------------------------------
	//member variants
	//---------------------------------------------------------
	public ArrayList<NewsCategory> categories;
	public ArrayList<NewsPicture> pictures;
	public ArrayList<ListArticle> articles;
	public boolean hasMore;
	public String newVersionTag;
	public String newVersionUrl = null;
	public String newVersionMessage = null;
}
