/*
 * Turns text into a sort key through pinyin4j, one char at a time. One output format is set up in
 * the private constructor and shared by every call through the single instance; getSortKey reads
 * that format but never changes it.
 */
package com.selvivia.oa.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Builds the sort key of a name: each Chinese character becomes its upper-case pinyin without
 * tone (the first reading of a polyphone), every other character stays as it is. "张三 Li" gives
 * "ZHANGSAN Li"; null gives "".
 */
public class HanziToPinyin {

	private static final HanziToPinyin sInstance = new HanziToPinyin();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as V, so a reading such as lü comes out as LV.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static HanziToPinyin getInstance() {
		return sInstance;
	}

	public String getSortKey(String text) {
		StringBuilder key = new StringBuilder();
		if (text != null) {
			for (char c : text.toCharArray()) {
				// Stays null if the call throws, so the char is then kept as it is.
				String[] pinyins = null;
				try {
					pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// not thrown for a format without tone marks
				}
				if (pinyins != null && pinyins.length > 0) {
					key.append(pinyins[0]);
				} else {
					key.append(c);
				}
			}
		}
		return key.toString();
	}
}
