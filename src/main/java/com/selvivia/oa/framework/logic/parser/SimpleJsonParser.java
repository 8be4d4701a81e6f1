/*
 * Parser for replies that carry no data. The caller can attach a fixed extra, which appears only
 * when the reply succeeds.
 */
package com.selvivia.oa.framework.logic.parser;

import com.selvivia.oa.framework.logic.InfoResult;

/**
 * Reads only success and desc; the constructor's extra comes back as the extra object on success.
 */
public class SimpleJsonParser extends JsonParser {

	private String extra;

	/**
	 * Leaves extra null, so a successful reply still has a null extra object.
	 */
	public SimpleJsonParser() {
	}

	public SimpleJsonParser(String extra) {
		this.extra = extra;
	}

	@Override
	public void parseResponse(InfoResult result, String body) {
		if (result.isSuccess()) {
			result.setExtraObj(extra);
		}
	}
}
