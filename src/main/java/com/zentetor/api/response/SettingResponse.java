/*
 * User settings with language, time zone, company choices and push toggles; toLocale maps a
 * three-letter language code to a Locale.
 */
package com.zentetor.api.response;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

public class SettingResponse implements Serializable {
	public String MainView;
	public String Lang;
	public int TimeZone;
	public CodeNameResponse[] companys;
	public String SetCompcode;

	public boolean ApprovalPush;
	public boolean ApprovalccPush;
	public boolean WorkSchedulePush;
	public boolean WorkTaskPush;
	public boolean WorkReportPush;

	/**
	 * Matching is exact; "ETC", null and any unlisted code such as "kor" all give the device
	 * default Locale.
	 */
	public static Locale toLocale(String lang){
		if(TextUtils.equals(lang, "KOR")){
			return Locale.KOREAN;
		} else if(TextUtils.equals(lang, "ENG")){
			return Locale.ENGLISH;
		} else if(TextUtils.equals(lang, "CHN")){
			return Locale.CHINESE;
		} else if(TextUtils.equals(lang, "JPN")){
			return Locale.JAPANESE;
		} else if(TextUtils.equals(lang, "ETC")){
			return Locale.getDefault();
		} else {
			return Locale.getDefault();
		}
	}
}
