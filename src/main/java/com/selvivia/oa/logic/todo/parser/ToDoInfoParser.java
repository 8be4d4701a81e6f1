package com.selvivia.oa.logic.todo.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.todo.model.ToDoInfo;

/**
 * 待办信息解析
 * 
 * @Filename ToDoInfoParser.java
 * 
 */
public class ToDoInfoParser extends JsonParser {
	
	@Override
	public void parseResponse(InfoResult infoResult, String jsonString) {
		
		// Success must already be set, as this parser never reads it. The whole body is a JSON
		// array.
		if (infoResult.isSuccess()) {
			
			infoResult.setExtraObj(JSON.parseArray(jsonString, ToDoInfo.class));
		}
	}
}
