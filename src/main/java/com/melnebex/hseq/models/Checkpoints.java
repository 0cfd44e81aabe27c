package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

/**
 * The checkpoint list of an IA together with the position being edited, passed between IAActivity
 * and CheckpointActivity as one Serializable extra.
 */
public class Checkpoints implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Checkpoint> checkpoints;
	private int index;

	public Checkpoints(List<Checkpoint> checkpoints, int index) {
		this.checkpoints = checkpoints;
		this.index = index;
	}

	public List<Checkpoint> getCheckpoints() {
		return checkpoints;
	}

	public int getIndex() {
		return index;
	}
}
