/*
 * Carries one news or notice entry as four strings: title, publish date, address and image
 * address. fastjson matches JSON keys to these property names, so renaming a getter/setter pair
 * changes the key it reads. publishDate stays raw text and is never parsed here.
 */
package com.selvivia.oa.logic.home.model;

/**
 * One news or notice entry, filled by fastjson; imgUrl is also set from the news page.
 */
public class NewsAndNoticeInfo {

	private String title;
	private String publishDate;
	private String url;
	private String imgUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
