/*
 * Reduces a successful response to a Boolean extra object. It is true only when the first array
 * element's "hidden" field equals "yes", ignoring case. An empty array or a missing field gives
 * false.
 */
package com.selvivia.oa.logic.applibrary.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;

public class ApplicationRightsParser extends JsonParser {

	@Override
	public void parseResponse(InfoResult infoResult, String response) {
		if (infoResult.isSuccess()) {
			JSONArray responseArray = JSON.parseArray(response);
			String hidden = null;
			if (responseArray != null && responseArray.size() > 0) {
				hidden = responseArray.getJSONObject(0).getString("hidden");
				
			} 
		    infoResult.setExtraObj("yes".equalsIgnoreCase(hidden));
		}
	}

}
