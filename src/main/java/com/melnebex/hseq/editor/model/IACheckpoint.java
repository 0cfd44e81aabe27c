package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A checkpoint of an inspection/audit type: {"id":"...","texts":[...]}, the texts giving the
 * title (value) and the help (tooltip) per language.
 */
public class IACheckpoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private ArrayList<HSEQLabel> texts;

	public String getId() {
		return id;
	}

	public ArrayList<HSEQLabel> getTexts() {
		return texts;
	}
}
