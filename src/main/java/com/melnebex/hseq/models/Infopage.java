package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * An info page downloaded from the server, stored through ActiveAndroid and shown in sort order.
 * title/content are the English texts (content is HTML), titleNo/contentNo the Norwegian ones. read
 * and sent are local flags (1 = the page was shown / its reading was reported to the server).
 */
@Table(name = "Infopages")
public class Infopage extends Model {

	public String infopageId;
	public String title;
	public String titleNo;
	public String content;
	public String contentNo;
	public String photoThumb;
	public String photoOriginal;
	public int sort = 0;
	public int read = 0;
	public int sent = 0;

	public Infopage() {
		super();
	}

	/**
	 * The Norwegian title for "no"/"nb" when there is one, otherwise the English title.
	 */
	public String getTitle(String language) {
		return Event.isNorwegian(language) && titleNo != null && titleNo.length() > 0 ? titleNo : title;
	}

	public String getContent(String language) {
		return Event.isNorwegian(language) && contentNo != null && contentNo.length() > 0 ? contentNo : content;
	}
}
