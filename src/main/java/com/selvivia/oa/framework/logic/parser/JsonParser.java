/*
 * Base for the reply parsers used by the request classes. doParse settles the common success flag
 * and description, then hands the same body to the subclass's parseResponse to fill in the rest.
 */
package com.selvivia.oa.framework.logic.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.volley.InfoResultRequest;

public abstract class JsonParser implements InfoResultRequest.ResponseParserListener {

	/**
	 * Presets success before parseResponse: true for a JSON array or an object without a
	 * "success" key, the object's own "success" and "desc" when it has one, false for a body that
	 * is not JSON.
	 */
	@Override
	public InfoResult doParse(String body) {
		InfoResult result = new InfoResult();
		Object json = null;
		try {
			json = JSON.parse(body);
		} catch (RuntimeException e) {
			// not JSON: success stays false
		}
		// Example: a body of 123 parses to a number, which is neither an array nor an object, so
		// success stays false.
		if (json instanceof JSONArray) {
			result.setSuccess(true);
		} else if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			if (object.containsKey("success")) {
				// A "success" key whose value is null reads as false.
				result.setSuccess(object.getBooleanValue("success"));
				result.setDesc(object.getString("desc"));
			} else {
				result.setSuccess(true);
			}
		}
		// Runs even when success is false or the body is not JSON, so subclasses must check
		// isSuccess before reading data.
		parseResponse(result, body);
		return result;
	}

	public abstract void parseResponse(InfoResult result, String body);
}
