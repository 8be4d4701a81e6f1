/*
 * Holds the entries for a ROUTER or PERSON choice dialog.
 */
package com.selvivia.oa.logic.todo.model;

import java.util.LinkedHashMap;

public class RouterPersonInfo {
	public enum DialogType {
		ROUTER, PERSON
	}

	private DialogType dialogType;
	/**
	 * A LinkedHashMap keeps the entries in the order they were inserted.
	 */
	private LinkedHashMap<String, String> keyValue;

	public DialogType getDialogType() {
		return dialogType;
	}

	public void setDialogType(DialogType dialogType) {
		this.dialogType = dialogType;
	}

	public LinkedHashMap<String, String> getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(LinkedHashMap<String, String> keyValue) {
		this.keyValue = keyValue;
	}

}
