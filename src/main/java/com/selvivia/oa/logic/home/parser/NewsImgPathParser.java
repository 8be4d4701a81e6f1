/*
 * Pulls the first image path out of an HTML body rather than JSON. The result is marked successful
 * only when an img tag is found; otherwise its success flag and extra object stay as they were.
 */
package com.selvivia.oa.logic.home.parser;

import android.text.TextUtils;

import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsImgPathParser extends JsonParser
{

    @Override
    public void parseResponse(InfoResult infoResult, String jsonString)
    {
        if (!TextUtils.isEmpty(jsonString))
        {
            String src = match(jsonString, "<img src=\"", ">");
            if (!TextUtils.isEmpty(src))
            {
                infoResult.setSuccess(true);
                // Example: <img src="a.jpg" alt="x"> narrows to src="a.jpg", and stripping the
                // prefix and quotes leaves a.jpg.
                src = match(src, "src=\"", "\"").replace("src=\"", "").replace("\"", "");
                infoResult.setExtraObj(src);
            }
        }
    }

    private String match(String text, String start, String end)
    {
        Pattern p = Pattern.compile(start + "(.*?)" + end); // 正则表达式
        Matcher m = p.matcher(text); // 操作的字符串
        StringBuilder sb = new StringBuilder();
        if (m.find())
        {
            sb.append(m.group());// 读取数据
        }
        return sb.toString();
    }
}
