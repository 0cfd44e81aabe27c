package no.melnebex.model;

import android.content.Context;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;
import java.util.Calendar;

import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * One entry of a timesheet (indexOfTimesheet is the Timesheet's id), persisted through ormdroid.
 * date is the day as millisecond text, startingTime and endingTime are minutes since midnight,
 * typeOfWork indexes R.array.timesheet_type_of_work (0 = not chosen, 2 = service, which has the
 * customer/project/invoicing details). Hours are kept as hours plus minutes per kind: normal,
 * overtime 50% and overtime 100%.
 */
public class TimesheetItem extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true)
	public int id;
	public long indexOfTimesheet;
	public String date;
	public int startingTime = 0;
	public int endingTime = 0;
	public int typeOfWork = 0;
	public int normalWorkingHours = 0;
	public int normalWorkingMinutes = 0;
	public int overtime50WorkingHours = 0;
	public int overtime50WorkingMinutes = 0;
	public int overtime100WorkingHours = 0;
	public int overtime100WorkingMinutes = 0;
	public String otherDetails;
	public String customer;
	public String project;
	public int shouldBeInvoiced = 0;
	public double materialCosts = 0;
	public int driving = 0;
	public String comments;

	public TimesheetItem() {
		super();
	}

	/**
	 * Starts a new entry of the given timesheet dated today, from the start to the end of the working
	 * day set in SettingsFragment (SETTING10, SETTING11). When the work schedule is set
	 * (SettingsScheduleActivity: "setting_schedule_" + row + column in minutes, rows regular /
	 * overtime 50% / overtime 100%, columns Monday-Friday / Saturday / Sunday), today's column gives
	 * the hours. The language is not needed for these values.
	 */
	public void init(long timesheetId, String language, Context context) {
		indexOfTimesheet = timesheetId;
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		date = Long.toString(today.getTimeInMillis());

		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		startingTime = sph.getInt(SharedPreferencesHelper.SETTING10);
		endingTime = sph.getInt(SharedPreferencesHelper.SETTING11);
		if (sph.getBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, false)) {
			int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
			int column = dayOfWeek == Calendar.SATURDAY ? 1 : dayOfWeek == Calendar.SUNDAY ? 2 : 0;
			int normal = sph.getInt("setting_schedule_0" + column);
			int overtime50 = sph.getInt("setting_schedule_1" + column);
			int overtime100 = sph.getInt("setting_schedule_2" + column);
			normalWorkingHours = normal / 60;
			normalWorkingMinutes = normal % 60;
			overtime50WorkingHours = overtime50 / 60;
			overtime50WorkingMinutes = overtime50 % 60;
			overtime100WorkingHours = overtime100 / 60;
			overtime100WorkingMinutes = overtime100 % 60;
		}
	}

	public int getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getStartingTime() {
		return startingTime;
	}

	public void setStartingTime(int startingTime) {
		this.startingTime = startingTime;
	}

	public int getEndingTime() {
		return endingTime;
	}

	public void setEndingTime(int endingTime) {
		this.endingTime = endingTime;
	}

	/** The starting time as a clock time, e.g. "08:00". */
	public String getStartingTimeString() {
		return Utils.getHoursAndMinutesStringClock(startingTime);
	}

	public String getEndingTimeString() {
		return Utils.getHoursAndMinutesStringClock(endingTime);
	}

	public int getTypeOfWork() {
		return typeOfWork;
	}

	public void setTypeOfWork(int typeOfWork) {
		this.typeOfWork = typeOfWork;
	}

	public Integer getNormalWorkingHours() {
		return normalWorkingHours;
	}

	public void setNormalWorkingHours(int normalWorkingHours) {
		this.normalWorkingHours = normalWorkingHours;
	}

	public Integer getNormalWorkingMinutes() {
		return normalWorkingMinutes;
	}

	public void setNormalWorkingMinutes(int normalWorkingMinutes) {
		this.normalWorkingMinutes = normalWorkingMinutes;
	}

	public Integer getOvertime50WorkingHours() {
		return overtime50WorkingHours;
	}

	public void setOvertime50WorkingHours(int overtime50WorkingHours) {
		this.overtime50WorkingHours = overtime50WorkingHours;
	}

	public Integer getOvertime50lWorkingMinutes() {
		return overtime50WorkingMinutes;
	}

	public void setOvertime50lWorkingMinutes(int overtime50WorkingMinutes) {
		this.overtime50WorkingMinutes = overtime50WorkingMinutes;
	}

	public Integer getOvertime100WorkingHours() {
		return overtime100WorkingHours;
	}

	public void setOvertime100WorkingHours(int overtime100WorkingHours) {
		this.overtime100WorkingHours = overtime100WorkingHours;
	}

	public Integer getOvertime100WorkingMinutes() {
		return overtime100WorkingMinutes;
	}

	public void setOvertime100WorkingMinutes(int overtime100WorkingMinutes) {
		this.overtime100WorkingMinutes = overtime100WorkingMinutes;
	}

	/** Normal hours, e.g. "7h 30m". */
	public String getNormalHoursRecap() {
		return Utils.getHoursAndMinutesString(normalWorkingHours * 60 + normalWorkingMinutes);
	}

	public String getOvertime50HoursRecap() {
		return Utils.getHoursAndMinutesString(overtime50WorkingHours * 60 + overtime50WorkingMinutes);
	}

	public String getOvertime100HoursRecap() {
		return Utils.getHoursAndMinutesString(overtime100WorkingHours * 60 + overtime100WorkingMinutes);
	}

	/** All hours of the entry (normal and both overtimes) together. */
	public String getHoursRecap() {
		return Utils.getHoursAndMinutesString(normalWorkingHours * 60 + normalWorkingMinutes
				+ overtime50WorkingHours * 60 + overtime50WorkingMinutes
				+ overtime100WorkingHours * 60 + overtime100WorkingMinutes);
	}

	public String getOtherDetails() {
		return otherDetails;
	}

	public void setOtherDetails(String otherDetails) {
		this.otherDetails = otherDetails;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public int getShouldBeInvoiced() {
		return shouldBeInvoiced;
	}

	public void setShouldBeInvoiced(int shouldBeInvoiced) {
		this.shouldBeInvoiced = shouldBeInvoiced;
	}

	public double getMaterialCosts() {
		return materialCosts;
	}

	public void setMaterialCosts(double materialCosts) {
		this.materialCosts = materialCosts;
	}

	public int getDriving() {
		return driving;
	}

	public void setDriving(int driving) {
		this.driving = driving;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Complete once a type of work is chosen; a service entry (type 2) also needs its customer and
	 * project.
	 */
	public boolean isCompleted() {
		return typeOfWork > 0 && (typeOfWork != 2 ||
				(customer != null && !customer.trim().equals("") &&
				project != null && !project.trim().equals("")));
	}
}
