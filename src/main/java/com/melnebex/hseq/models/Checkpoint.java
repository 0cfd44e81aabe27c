package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * One checkpoint of an inspection/audit (ai_id is the IA's id), persisted through ormdroid and
 * listed in sort order. dbId is the checkpoint's id in the editor template, title and tooltip its
 * texts. checkpoint is the answer: 0 not answered, 1 yes, 2 no, 3 n/a, 4 yes/no. For "no", desc is
 * the chosen cause and cpIndex its position in the cause list. imagePath names the photo (without
 * ".jpg").
 */
public class Checkpoint extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true)
	public int id;
	public int ai_id;
	public int sort;
	public String dbId;
	public String title;
	public String tooltip;
	public int checkpoint = 0;
	public String desc;
	public int cpIndex = 0;
	public String comment;
	public String imagePath;

	public Checkpoint() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setAi_id(int ai_id) {
		this.ai_id = ai_id;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public Integer getCheckpoint() {
		return checkpoint;
	}

	public void setCheckpoint(int checkpoint) {
		this.checkpoint = checkpoint;
	}

	/**
	 * The answer as the server takes it: "yes", "no", "na", "yesno", or "" when not answered.
	 */
	public String getCheckpointDBValue() {
		switch (checkpoint) {
		case 1:
			return "yes";
		case 2:
			return "no";
		case 3:
			return "na";
		case 4:
			return "yesno";
		default:
			return "";
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getCpIndex() {
		return cpIndex;
	}

	public void setCpIndex(int cpIndex) {
		this.cpIndex = cpIndex;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * A checkpoint is finished once it has an answer.
	 */
	public boolean isFinished() {
		return checkpoint != 0;
	}
}
