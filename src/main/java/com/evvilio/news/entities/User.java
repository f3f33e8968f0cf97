/*
 * Builds a user profile from one delimited record of seventeen positional fields. Two of those
 * fields are nested records, which are expanded into the medal and point lists. Numeric positions
 * go through Integer.parseInt, so a non-numeric value aborts construction with
 * NumberFormatException. getAtomName turns the atom code into a display name and caches it on
 * first use.
 */
package com.evvilio.news.entities;

import android.util.Log;

import com.evvilio.news.StringList;

import java.util.ArrayList;

public class User extends SimpleUser{
	public User(String rawString) {
StringList list= StringList.parse(rawString);
		
			// If parsing yields null, every field keeps its default, so medals and points stay
			// null.
			if(list!=null){
				userID=Integer.parseInt(list.get(0));
				username=list.get(1);
				birthday=list.get(2);
				atom=Integer.parseInt(list.get(3));
				gender=Integer.parseInt(list.get(4));
				avatarPath=list.get(5);
				doing=list.get(6);
				// Only the exact string "1" counts as online; any other value is false.
				isOnline=list.get(7).equals("1");
				Log.d("d1", "list.get(7):"+list.get(7));
				onlineLevel=Integer.parseInt(list.get(8));
				totalOnlineTime=Integer.parseInt(list.get(9));
				roleTitle=list.get(10);
				roleTitleIcon=list.get(11);
				// The list is created before its nested record is parsed, so an unparsable record
				// still leaves it empty rather than null.
				medals =new ArrayList<Medal>();
				StringList ml=StringList.parse(list.get(12));
				if(ml!=null){
					for(String medal:ml){
						medals.add(new Medal(medal));
					}
				}
				points=new ArrayList<Point>();
				StringList pl=StringList.parse(list.get(13));
				if(pl!=null){
					for(String point:pl){
						points.add(new Point(point));
					}
				}
				totalPosts=Integer.parseInt(list.get(14));
				createDate=list.get(15);
				roleNames=list.get(16);
			}
	}
	  public int totalPosts;
    public String createDate;
    public String roleNames;
    public ArrayList<Medal> medals;
    public ArrayList<Point> points;
    public String birthday;
    public String doing;
    public int atom;
    public String roleTitle;
    public String roleTitleIcon;
    public int gender;
    public boolean isOnline;
    public int totalOnlineTime;
    public int onlineLevel;
    private String mAtomName;
    public String getAtomName() {
    	// The result is cached after the first call, and the default branch stores an empty
    	// string, so unknown codes are also worked out only once.
    	if(mAtomName!=null)
    		return mAtomName;
    	// Codes 1 through 12 each map to one fixed name; 0, negative values or anything above 12
    	// give an empty string.
    	switch(atom){
    	case 1:mAtomName="牡羊座";
    	break;
    	case 2:this.mAtomName="金牛座";
    	break;
    	case 3:this.mAtomName="双子座";
    	break;
    	case 4:this.mAtomName="巨蟹座";
    	break;
    	case 5:this.mAtomName="狮子座";
    	break;
    	case 6:this.mAtomName="处女座";
    	break;
    	case 7:this.mAtomName="天秤座";
    	break;
    	case 8:this.mAtomName="天蝎座";
    	break;
    	case 9:this.mAtomName="射手座";
    	break;
    	case 10:this.mAtomName="魔羯座";
    	break;
    	case 11:this.mAtomName="水瓶座";
    	break;
    	case 12:this.mAtomName="双鱼座";
    	break;
    	default:
    		this.mAtomName ="";
    	}
    	return this.mAtomName;
    }
}
