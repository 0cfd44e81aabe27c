/*
 * Holds the header of one timesheet as an ormdroid entity: the public fields map to table columns,
 * with plain getters and setters around them. Being Serializable, a sheet can also be passed
 * between screens in an Intent or Bundle.
 */
package no.melnebex.model;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * A timesheet, persisted through ormdroid; its entries are TimesheetItem rows with
 * indexOfTimesheet = id. periodStart, periodEnd, date and sentTimestamp are millisecond times as
 * text, signature the signature image's file name. sent is 1 once the sheet was mailed.
 */
public class Timesheet extends Entity implements Serializable {

	/**
	 * Kept fixed so serialized copies of this class stay readable while the field layout is
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true)
	public int id;
	public String name;
	public String company;
	public String employeeNo;
	public String department;
	public String periodStart;
	public String periodEnd;
	public String date;
	public String signature;
	/**
	 * Stored as an int column rather than a boolean; a new sheet starts unsent at 0.
	 */
	public int sent = 0;
	public String sentTimestamp;

	public Timesheet() {
		super();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEmployeeNo() {
		return employeeNo;
	}

	public void setEmployeeNo(String employeeNo) {
		this.employeeNo = employeeNo;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPeriodStart() {
		return periodStart;
	}

	public void setPeriodStart(String periodStart) {
		this.periodStart = periodStart;
	}

	public String getPeriodEnd() {
		return periodEnd;
	}

	public void setPeriodEnd(String periodEnd) {
		this.periodEnd = periodEnd;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getSent() {
		return sent;
	}

	public void setSent(int sent) {
		this.sent = sent;
	}

	/**
	 * There is no getter for sentTimestamp; because the field is public, readers use it directly.
	 */
	public void setSentTimestamp(String sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}
}
