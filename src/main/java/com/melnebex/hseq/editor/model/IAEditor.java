package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An inspection/audit type as the server sends it (readIaTypes):
 * {"id":"...","labels":[...],"checkpoints":[...]}. The labels give the title (value) and the help
 * text (comment). Passed between screens as an intent extra.
 */
public class IAEditor implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private ArrayList<HSEQLabel> labels;
	private ArrayList<IACheckpoint> checkpoints = new ArrayList<IACheckpoint>();

	public String getId() {
		return id;
	}

	public ArrayList<HSEQLabel> getLabels() {
		return labels;
	}

	public ArrayList<IACheckpoint> getCheckpoints() {
		return checkpoints;
	}
}
