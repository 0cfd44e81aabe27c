package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A quick report field as defined on the server (readTypes):
 * {"db_id":"t2","is_mandatory":"1","labels":[...],"options":[...]}. db_id matches ReportItem's
 * dbId; is_mandatory "1" or "0" overrides the built-in mandatory flag.
 */
public class HSEQField implements Serializable {
	private static final long serialVersionUID = 1L;

	private String db_id;
	private String is_mandatory;
	private ArrayList<HSEQLabel> labels;
	private ArrayList<HSEQOption> options;

	public String getDb_id() {
		return db_id;
	}

	public String getIs_mandatory() {
		return is_mandatory;
	}

	public ArrayList<HSEQLabel> getLabels() {
		return labels;
	}

	public ArrayList<HSEQOption> getOptions() {
		return options;
	}
}
