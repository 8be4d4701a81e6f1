/*
 * Turns a successful response body, expected to be a JSON array, into a List of AdvertInfo stored
 * as the result's extra object; failed results are left untouched.
 */
package com.selvivia.oa.logic.home.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.home.model.AdvertInfo;

public class AdvertsParser extends JsonParser
{
    @Override
    public void parseResponse(InfoResult infoResult, String jsonString)
    {
        if (infoResult.isSuccess())
        {
            infoResult.setExtraObj(JSON.parseArray(jsonString, AdvertInfo.class));
        }
    }
}
