package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * One sub-task of an SJA or QRA (sja_id is the SJA's id), persisted through ormdroid and listed in
 * sort order. riskValue and newRiskValue run 1 to 3 (green, yellow, red; 0 = not set),
 * actionPerformed is 1 for yes and 2 for no (0 = not answered), attr1 holds the responsible person
 * (SJA) or comments (QRA).
 */
public class Risk extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true)
	public int id;
	public int sja_id;
	public int sort;
	public String subtask;
	public String desc;
	public String whichActions;
	public int riskValue = 0;
	public int actionPerformed = 0;
	public int newRiskValue = 0;
	public String attr1;

	public Risk() {
		super();
	}

	public int getId() {
		return id;
	}

	public int getSja_id() {
		return sja_id;
	}

	public void setSja_id(int sja_id) {
		this.sja_id = sja_id;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getSubtask() {
		return subtask;
	}

	public void setSubtask(String subtask) {
		this.subtask = subtask;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getWhichActions() {
		return whichActions;
	}

	public void setWhichActions(String whichActions) {
		this.whichActions = whichActions;
	}

	public int getRiskValue() {
		return riskValue;
	}

	public void setRiskValue(int riskValue) {
		this.riskValue = riskValue;
	}

	public int getActionPerformed() {
		return actionPerformed;
	}

	public void setActionPerformed(int actionPerformed) {
		this.actionPerformed = actionPerformed;
	}

	public int getNewRiskValue() {
		return newRiskValue;
	}

	public void setNewRiskValue(int newRiskValue) {
		this.newRiskValue = newRiskValue;
	}

	public String getAttr1() {
		return attr1;
	}

	/**
	 * The sub-task and its risk description are filled in (not blank after trimming) and a risk
	 * value is chosen; a yellow or red risk also needs its actions, and when actions were
	 * performed (yes) the new risk value must be chosen too.
	 */
	public boolean isFinished() {
		return subtask != null && !subtask.trim().equals("") &&
				desc != null && !desc.trim().equals("") &&
				riskValue > 0 &&
				(riskValue == 1 || (whichActions != null && !whichActions.trim().equals(""))) &&
				(actionPerformed != 1 || newRiskValue > 0);
	}
}
