/*
 * Turns a JSON response into a success flag plus a map from each requested field name to the list
 * of strings stored under that key. The constructor fixes the field names. parseResponse reads
 * them in the set's iteration order and stores the finished map as the result's extra object.
 */
package com.selvivia.oa.logic.todo.parser;

import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadParser extends JsonParser {
	
	Set<String> fieldSet;
	
	public FileUploadParser(Set<String> fieldSet) {
		
		this.fieldSet = fieldSet;
	}
	
	@Override
	public void parseResponse(InfoResult infoResult, String jsonString) {
		
		Map<String, List<String>> fieldNameMap = new HashMap<>();
		
		try {
			
			JSONObject jsonObject = new JSONObject(jsonString);
			
			// optBoolean gives false when "success" is absent, so such a response counts as a
			// failure.
			infoResult.setSuccess(jsonObject.optBoolean("success"));
			
			Iterator<String> keyIterator = fieldSet.iterator();
			
			while (keyIterator.hasNext()) {
				
				String field = keyIterator.next();
				JSONArray jsonArray = jsonObject.optJSONArray(field);
				List<String> names = new ArrayList<>();
				
				// A field missing from the response yields an empty list
				if (jsonArray != null) {
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						names.add(jsonArray.getString(i));
					}
				}
				
				fieldNameMap.put(field, names);
			}
			
			// This is set only after every field is read, so a JSONException partway leaves the
			// extra object unset even though success was already recorded.
			infoResult.setExtraObj(fieldNameMap);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
}
