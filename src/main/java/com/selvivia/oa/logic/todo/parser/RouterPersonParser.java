package com.selvivia.oa.logic.todo.parser;

import android.text.TextUtils;

import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.todo.model.RouterPersonInfo;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RouterPersonParser extends JsonParser {
	
	@Override
	public void parseResponse(InfoResult infoResult, String jsonString) {
		
		try {
			
			JSONObject jsonObject = new JSONObject(jsonString);
			
			infoResult.setSuccess(jsonObject.optBoolean("success"));
			
			String type = jsonObject.optString("dialogtype");
			
			// Without a dialogtype, no info object is attached to the result.
			if (!TextUtils.isEmpty(type)) {
				
				RouterPersonInfo info = new RouterPersonInfo();
				
				// Any other type leaves the dialog type unset.
				if ("router".equals(type)) {
					
					info.setDialogType(RouterPersonInfo.DialogType.ROUTER);
					
				} else if ("person".equals(type)) {
					
					info.setDialogType(RouterPersonInfo.DialogType.PERSON);
				}
				
				String selectOpt = jsonObject.optString("selectopt");
				
				if (!TextUtils.isEmpty(selectOpt)) {
					
					// selectopt holds comma-separated key|value pairs, e.g. "a|1,b|2" gives {a=1,
					// b=2} in that order.
					String[] opts = selectOpt.split(",");
					
					// 顺序不能乱
					LinkedHashMap<String, String> options = new LinkedHashMap<>();
					
					for (String opt : opts) {
						
						// Brackets make the pipe literal, since split takes a regex. A repeated
						// key keeps its first position but takes the last value. An entry with no
						// value after a pipe, or with no pipe, gets the value "".
						String[] keyValue = opt.split("[|]");
						options.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
					}
					
					info.setKeyValue(options);
				}
				
				infoResult.setExtraObj(info);
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
}
