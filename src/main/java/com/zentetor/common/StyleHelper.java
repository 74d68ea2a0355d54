/*
 * Maps a font-size choice to a style resource and applies it to a context's theme.
 */
package com.zentetor.common;

import android.content.Context;

public class StyleHelper {
	public enum FontSizeKind {
		ExtremeSmall,
		MoreSmall,
		Small,
		Medium,
		Large,
		MoreLarge,
		ExtremeLarge
	}
	
	public static int getFontSizeStyle(FontSizeKind fontSizeKind) {
		// A null or unmatched kind leaves 0, which is not a valid style resource id.
		int result = 0;
		if(fontSizeKind == FontSizeKind.ExtremeSmall) {
			result = R.style.FontSize_ExtremeSmall;
		} else if(fontSizeKind == FontSizeKind.MoreSmall) {
			result = R.style.FontSize_MoreSmall;
		} else if(fontSizeKind == FontSizeKind.Small) {
			result = R.style.FontSize_Small;
		} else if(fontSizeKind == FontSizeKind.Medium) {
			result = R.style.FontSize_Medium;
		} else if(fontSizeKind == FontSizeKind.Large) {
			result = R.style.FontSize_Large;
		} else if(fontSizeKind == FontSizeKind.MoreLarge) {
			result = R.style.FontSize_MoreLarge;
		} else if(fontSizeKind == FontSizeKind.ExtremeLarge) {
			result = R.style.FontSize_ExtremeLarge;
		} 
		
		return result;
	}
	
	public static void onCreateReload(Context context) {
		int fontSizeStyle = getFontSizeStyle(FontSizeKind.Small);
		// Always applies the Small size; passing true for force makes its attributes replace those
		// already in the theme, which affects only views inflated afterwards.
		context.getTheme().applyStyle(fontSizeStyle, true);
	}
}
