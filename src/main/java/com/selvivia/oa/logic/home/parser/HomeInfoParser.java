/*
 * On a successful result, decodes the whole body as one JSON object into a HomeInfo and stores it
 * as the extra object; a failed result keeps what it had.
 */
package com.selvivia.oa.logic.home.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.home.model.HomeInfo;

public class HomeInfoParser extends JsonParser
{
    @Override
    public void parseResponse(InfoResult infoResult, String jsonString)
    {
        HomeInfo homeInfo;
        if (infoResult.isSuccess())
        {
            homeInfo = JSON.parseObject(jsonString, HomeInfo.class);
            infoResult.setExtraObj(homeInfo);
        }
    }

}
