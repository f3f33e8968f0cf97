/*
 * Fills the user-profile edit fields from list fields 0 to 4 when the copied container carries no
 * error; field 0, the gender, must be an integer string.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;

public class EditUserPageData extends DataContainer {
	public EditUserPageData(){
	}

	public EditUserPageData(DataContainer dc){
		super(dc);

		if (!dc.hasError)
		{
			StringList ls = dc.listData;
			gender = Integer.parseInt(ls.get(0));
			birthday = ls.get(1);
			telephone = ls.get(2);
			qq = ls.get(3);
			msn = ls.get(4);
		}
	}

	public int gender;
	public String birthday;
	public String telephone;
	public String qq;
	public String msn;
}
