/*
 * Signed-in user's profile as returned at login, plus two helpers. getMainMenuId maps the MainView
 * setting to a menu id. getPmSabun assembles a timestamped query string from the employee number,
 * encrypts it with the given key through UtilCryptoOuter, then either URL-encodes the result or
 * strips its newlines.
 */
package com.zentetor.api.response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zentetor.app.AppConstants;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.UtilCryptoOuter;
import com.zentetor.share.util.ServiceCallback;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Calendar;

public class LoginResponse implements Serializable {
	public String UserKey;
	public String LoginKey;
	public String EmailAddress;
	public String UserName;
	public String MyPhotoUrl;
	public String MainView;
	public String Sabun;

	public String DeptCode;
	public String DeptFullCode;
	public String DeptName;
	public String LevelName;
	public String JikgunName;
	public String PositionName;
	public String Lang;

	public String EmailAlias;
	public String CompCode;
	public String CompName;
	public String DisplayName;

	/**
	 * Matching is exact and case-sensitive; null or any unlisted value, for example "news" in
	 * lower case, falls back to News.
	 */
	public AppConstants.MenuId getMainMenuId() {
		if(TextUtils.equals(this.MainView, "NEWS")) {
			return AppConstants.MenuId.News;
		} else if(TextUtils.equals(this.MainView, "MAIL")) {
			return AppConstants.MenuId.Mail;
		} else if(TextUtils.equals(this.MainView, "APPROVAL")) {
			return AppConstants.MenuId.Approval;
		} else if(TextUtils.equals(this.MainView, "ORG")) {
			return AppConstants.MenuId.Organ;
		} else if(TextUtils.equals(this.MainView, "BOARD")) {
			return AppConstants.MenuId.Board;
		} else if(TextUtils.equals(this.MainView, "WORK")) {
			return AppConstants.MenuId.Work;
		}  else {
			return AppConstants.MenuId.News;
		}
	}

	public String getPmSabun(Context ctx, String system, String contents, String keystring, boolean isUrlEncode) {
		String empNo = this.Sabun;
		Log.e("dev", "getPmsabun : " + empNo);

        // With system "A", contents "B" and Sabun "123", the text becomes ts=<14-digit local
        // time>&system=A&contents=B&empNo=123 before encryption.
        String textStr = "ts="+FormatUtils.date2string(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
		textStr += "&system="+system;
		textStr += "&contents="+contents;
		textStr += "&empNo="+empNo;
		try {
			UtilCryptoOuter crypto = new UtilCryptoOuter();
			crypto.setKey(keystring);

			textStr = crypto.encrypt3DES(textStr);
			// When isUrlEncode is false the cipher text is kept as is, except that newline
			// characters are removed.
			if(isUrlEncode){
				textStr = URLEncoder.encode(textStr, "UTF-8");
			} else {
				textStr = textStr.replaceAll("\n", "");
			}
		} catch (Exception e) {
			ServiceCallback.toastCallback(ctx, false, "SSO \uc778\uc99d \uc2e4\ud360", e);
        }
		return textStr;
	}
}
