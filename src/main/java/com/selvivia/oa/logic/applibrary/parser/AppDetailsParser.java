/*
 * Reads a successful response body as a JSON array of AppDetailInfo with fastjson and stores the
 * resulting list as the result's extra object; failed results are left untouched.
 */
package com.selvivia.oa.logic.applibrary.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.applibrary.model.AppDetailInfo;

import java.util.List;

public class AppDetailsParser extends JsonParser {

	@Override
	public void parseResponse(InfoResult infoResult, String response) {
		if (infoResult.isSuccess()) {
			
			List<AppDetailInfo> appDetailList = JSON.parseArray(response,
					AppDetailInfo.class);
			infoResult.setExtraObj(appDetailList);
		}
	}

}
