package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A news item downloaded from the server, stored through ActiveAndroid. title/content are the
 * English texts, titleNo/contentNo the Norwegian ones. read and sent are local flags (1 = the item
 * was opened / its reading was reported to the server).
 */
@Table(name = "Events")
public class Event extends Model {

	public String eventId;
	public String title;
	public String titleNo;
	public String content;
	public String contentNo;
	public Date startDate;
	public String photoThumb;
	public String photoDevice;
	public String photoOriginal;
	public String photogalleryId;
	public int read = 0;
	public int sent = 0;

	public Event() {
		super();
	}

	/**
	 * The Norwegian title for "no"/"nb" when there is one, otherwise the English title.
	 */
	public String getTitle(String language) {
		return isNorwegian(language) && titleNo != null && titleNo.length() > 0 ? titleNo : title;
	}

	public String getContent(String language) {
		return isNorwegian(language) && contentNo != null && contentNo.length() > 0 ? contentNo : content;
	}

	static boolean isNorwegian(String language) {
		return "no".equalsIgnoreCase(language) || "nb".equalsIgnoreCase(language);
	}
}
