/*
 * Reads list field 0 as an action result code, then reads field 1 as either validate-code data or
 * an error message.
 */
package com.evvilio.news.entities;

import com.evvilio.news.StringList;
import com.evvilio.news.enums.ActionResultTag;

public class NeedVCodeActionResult extends DataContainer {
	public NeedVCodeActionResult(){
		
	}
	
	public NeedVCodeActionResult(DataContainer dc){
		super(dc);

		if (!dc.hasError)
		{
			StringList ls = dc.listData;
			actionResult = ActionResultTag.valueOf(Integer.parseInt(ls.get(0)));
			// Both a needed code and a wrong code carry new validate-code data; any other tag
			// except error leaves validateCode null.
			if (actionResult==ActionResultTag.needValidateCode
					||actionResult==ActionResultTag.errorValidateCode)
			{
				//needValidateCode
				validateCode = new ValidateCode(ls.get(1));
			}
			else if (actionResult==ActionResultTag.error)
			{
				//error
				hasError = true;
				message = ls.get(1);
			}
		}
	}
	
	public ActionResultTag actionResult;
	public ValidateCode validateCode;
}
