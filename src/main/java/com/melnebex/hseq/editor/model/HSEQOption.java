package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One choice of a spinner or radio field. The id is what the report sends for the field.
 */
public class HSEQOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private ArrayList<HSEQLabel> labels;

	public String getId() {
		return id;
	}

	public ArrayList<HSEQLabel> getLabels() {
		return labels;
	}
}
