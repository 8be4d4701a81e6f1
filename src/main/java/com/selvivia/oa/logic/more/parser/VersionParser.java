/*
 * On a successful result only, parses the whole response JSON into a VersionInfo and sets it as
 * the result's extra object; a failed result is left unchanged.
 */
package com.selvivia.oa.logic.more.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.more.model.VersionInfo;

public class VersionParser extends JsonParser{

	@Override
	public void parseResponse(InfoResult infoResult, String jsonString) {
		if (infoResult.isSuccess()) {
			VersionInfo versionInfo = JSON.parseObject(jsonString, VersionInfo.class);
			infoResult.setExtraObj(versionInfo);
		}
	}

}
