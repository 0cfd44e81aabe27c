package no.melnebex.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;

/**
 * Builds the XML that goes with a mailed report (AppConfiguration.ENCLOSED_XML_TO_MAIL).
 */
public class XMLUtils {

	/**
	 * One element per field: the title in camel case is the tag, the value its escaped text. For
	 * example ("Date and time", "01.02.2026 10:15") gives
	 * "<DateAndTime>01.02.2026 10:15</DateAndTime>\n".
	 */
	public static String getFieldXML(String title, String value) {
		String tag = toCamelCase(title);
		if (tag.length() == 0) {
			tag = "Field";
		}
		return "<" + tag + ">" + escape(value) + "</" + tag + ">\n";
	}

	/**
	 * Joins the words with each first letter upper case and drops everything that cannot stand
	 * in a tag name: "Report by" gives "ReportBy", "Project/Reference" gives "ProjectReference".
	 */
	public static String toCamelCase(String s) {
		StringBuilder sb = new StringBuilder();
		if (s == null) {
			return "";
		}
		boolean upper = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			} else {
				upper = true;
			}
		}
		return sb.toString();
	}

	/**
	 * The file's bytes in Base64 without line breaks; "" when it cannot be read.
	 */
	public static String getImageBase64Str(String filePath) {
		try {
			File file = new File(filePath);
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			in.close();
			return Base64.encodeToString(data, 0, read, Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
