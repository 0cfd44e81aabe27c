package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * One language's text of an editor element (report field, option, IA type or checkpoint), as the
 * server sends it: {"lang":"en","value":"...","comment":"...","tooltip":"..."}.
 */
public class HSEQLabel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String lang;
	private String value = "";
	private String comment = "";
	private String tooltip = "";

	public String getLang() {
		return lang;
	}

	public String getValue() {
		return value;
	}

	public String getComment() {
		return comment;
	}

	public String getTooltip() {
		return tooltip;
	}
}
