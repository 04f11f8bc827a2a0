package com.velnodex.qts.androidapp.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

	/**
	 * Checks if string has formatting
	 * @param text
	 * @return
	 */
	public static boolean checkTextForStyling(String text){
		Boolean styling = false;
		
		// Newlines are removed because '.' does not match line terminators without DOTALL.
		String str = text.replaceAll("(\r\n|\n)","");
		
		// Matches only when the whole text begins with <h1>, <p>, or either tag with a style
		// attribute.
		Pattern p = Pattern.compile("<(h1|h1 style=.*|p|p style=.*)>.*");
		Matcher m = p.matcher(str);
		if(m.matches())
			styling = true;
		return styling;
	}
	
	public static String escapeOther(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		// '%' is escaped before ',' so that the '%' in "%2C" is not escaped again: "5%,6" becomes
		// "5%25%2C6".
		text = text.replaceAll("%", "%25");
		text = text.replaceAll(",", "%2C");
		return text;
	}
	public static String unEscapeOther(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		// In the reverse order of escapeOther, so a typed "%2C" (escaped "%252C") comes back as is.
		text = text.replaceAll("%2C", ",");		
		text = text.replace("%25", "%");
		return text;
	}
	
	/**
	 * Remove extra html tags
	 * @param text
	 * @param br
	 * @return
	 */
	public static String removeExtraStylingTags(String text, boolean br) {
		String lineBreak = "";
		if (br)
			lineBreak = "<br />";
		
		// Existing br tags are dropped before newlines are converted, so the "<br />" added below
		// survives.
		text = text.replaceAll("<\\s*/*\\s*br\\s*/*\\s*>", ""); // remove any br html tags
		text = text.replaceAll("<\\s*p\\s*>", ""); // remove <p> tags
		text = text.replaceAll("<(h|p)[^>]*>", ""); // remove any opening tags starting with h or p, with or without attributes
		
		// replace all new line characters from phone/carriage with html line break
		text = text.replaceAll("(\\\\r\\\\n|\r\n|\n|\\\\r|\\\\n)", "<br />"); 
		String pclosing = "<\\s*/\\s*p\\s*>";
		text = text.replaceAll(pclosing, lineBreak);
		
		String hclosing = "<\\s*/\\s*h1\\s*>";
		text = text.replaceAll(hclosing, lineBreak);
		
		// Removes a trailing line break left by the last closing tag
		if (text.endsWith(lineBreak)) {
			text = text.substring(0, text.length()-lineBreak.length());
		}
		
		return text;
	}
	
	/**
	 * Remove all html tags
	 * @param text
	 * @return
	 */
	public static String removeAllStyling(String text){
		text = removeExtraStylingTags(text, false);
		
		String strong = "</?\\s*strong\\s*>";
		text = text.replaceAll(strong, "");
		
		String u = "</?\\s*u\\s*>";
		text = text.replaceAll(u, "");
		
		String em = "</?\\s*em\\s*>";
		text = text.replaceAll(em, "");
		
		return text;
	}
}
