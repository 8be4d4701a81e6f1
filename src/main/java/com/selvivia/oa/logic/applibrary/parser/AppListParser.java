/*
 * Reads a successful response body as a JSON array of AppInfo with fastjson and stores that list
 * as the result's extra object; failed results stay unchanged.
 */
package com.selvivia.oa.logic.applibrary.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.applibrary.model.AppInfo;

import java.util.List;

public class AppListParser extends JsonParser {

	@Override
	public void parseResponse(InfoResult infoResult, String response) {
		if (infoResult.isSuccess()) {

			List<AppInfo> appList = JSON.parseArray(response, AppInfo.class);
			infoResult.setExtraObj(appList);
		}
	}

}
