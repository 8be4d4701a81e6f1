/*
 * On a successful result, adds the server address given to the constructor into the response JSON,
 * saves that enriched JSON under server_address, and sets it, parsed as a ServerInfo, as the
 * result's extra object.
 */
package com.selvivia.oa.logic.more.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.more.model.ServerInfo;
import com.selvivia.oa.util.SPDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerParser extends JsonParser{
	
	private String serverAddress;
	
	public ServerParser(String serverAddress){
		this.serverAddress = serverAddress;
	}

	@Override
	public void parseResponse(InfoResult infoResult, String jsonString) {
		try {
			if (infoResult.isSuccess()) {
				JSONObject jsonObject = new JSONObject(jsonString);
				// The address is added before both the save and the parse, so both of them see it.
				jsonObject.put("serverAddress", serverAddress);
				SPDBHelper.getInstance().putString("server_address", jsonObject.toString());
				ServerInfo serverInfo = JSON.parseObject(jsonObject.toString(), ServerInfo.class);
				infoResult.setExtraObj(serverInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
