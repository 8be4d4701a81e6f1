/*
 * Holds one attachment's name, address and text as strings. DocumentInfo keeps a list of these,
 * and fields that were never set stay null.
 */
package com.selvivia.oa.logic.todo.model;

/**
 * One attachment of a document.
 */
public class AttachInfo {

	private String name;
	private String url;
	private String text;

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
