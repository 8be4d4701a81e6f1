/*
 * Describes one form control: its kind, name, current value, the user's entry, an opt string, its
 * display text and its read-only and required flags. For an image control it also tracks which
 * picture fills each slot. All of this is plain state that callers read and write directly.
 */
package com.selvivia.oa.logic.todo.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One control of a document form. For an image field, uploadFilePaths maps each image slot's tag
 * to the picture picked for it, in the order the slots were first filled.
 */
public class FormInfo {

	/**
	 * The declaration order fixes ordinal() and the order of values(), so reordering the constants
	 * changes both.
	 */
	public enum FormType {
		EDITTEXT, TEXTVIEW, RADIOGROUP, CHECKBOX, COMBOBOX, DATEPICKER, TIMEPICKER, TEXTAREA, IMAGEVIEW
	}

	private FormType formType;
	private String name;
	private String value;
	private String inputValue;
	private String opt;
	private String text;
	private boolean readOnly;
	private boolean required;
	/**
	 * The map is final and created once, so getUploadFilePaths() always returns the same live map,
	 * and edits through it change this control.
	 */
	private final Map<String, String> uploadFilePaths = new LinkedHashMap<String, String>();

	public FormType getFormType() {
		return formType;
	}

	public void setFormType(FormType formType) {
		this.formType = formType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getInputValue() {
		return inputValue;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}

	public String getOpt() {
		return opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Map<String, String> getUploadFilePaths() {
		return uploadFilePaths;
	}

	/**
	 * A tag that is already present keeps its place and gets the new path. For example, adding A,
	 * then B, then A again iterates A, B, with A holding its latest path.
	 */
	public void addPath(String tag, String path) {
		uploadFilePaths.put(tag, path);
	}

	/**
	 * Removing a tag and adding it again moves it to the end of the iteration order.
	 */
	public void removePath(String tag) {
		uploadFilePaths.remove(tag);
	}

	public boolean contains(String tag) {
		return uploadFilePaths.containsKey(tag);
	}
}
