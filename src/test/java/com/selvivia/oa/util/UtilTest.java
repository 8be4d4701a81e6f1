package com.selvivia.oa.util;

import static org.junit.Assert.assertEquals;

import com.selvivia.oa.logic.contact.model.ContactInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the utilities that contacts, requests, login and push rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void contactNamesAndSortKeys() {
		HanziToPinyin pinyin = HanziToPinyin.getInstance();
		assertEquals("ZHANGSAN", pinyin.getSortKey("张三"));
		assertEquals("LI Lei 2", pinyin.getSortKey("李 Lei 2"));
		assertEquals("Tom", pinyin.getSortKey("Tom"));
		assertEquals("", pinyin.getSortKey(null));
		assertEquals("", pinyin.getSortKey(""));

		ContactInfo contact = new ContactInfo();
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ENGLISH);
			assertEquals("", contact.getDisplayName());
			contact.setNameCN("张三");
			assertEquals("张三", contact.getDisplayName()); // no English name
			contact.setNameEN("Zhang San");
			assertEquals("Zhang San", contact.getDisplayName());
			Locale.setDefault(Locale.CHINA);
			assertEquals("张三", contact.getDisplayName());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void requestParametersAndIds() {
		// values come encoded by their callers and stay as they are
		assertEquals("http://h/x.nsf/checkIn?openagent&longitude=1.5&addr=%E5%8C%97",
				APKUtil.getParamString("http://h/x.nsf/checkIn?openagent", Arrays.<NameValuePair>asList(
						new BasicNameValuePair("longitude", "1.5"), new BasicNameValuePair("addr", "%E5%8C%97"))));
		assertEquals("http://h/v?openagent", APKUtil.getParamString("http://h/v?openagent",
				Collections.<NameValuePair>emptyList()));
		// the login form body is encoded here
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("Username", "张 三");
		form.put("Password", "a&b=c");
		assertEquals("Username=%E5%BC%A0+%E4%B8%89&Password=a%26b%3Dc", APKUtil.getParameters(form));

		String uuid = APKUtil.getUUID();
		assertEquals(uuid, APKUtil.getUUID());
		assertEquals(uuid, SPDBHelper.getInstance().getString(Constants.DEVICE_UUID_KEY, null));

		assertEquals("0a791842f52a0acfbb3a783378c066b8", APKUtil.md5("user5"));
		assertEquals("615db57aa314529aaa0fbe95b3e95bd3", APKUtil.md5("张三"));
	}
}
