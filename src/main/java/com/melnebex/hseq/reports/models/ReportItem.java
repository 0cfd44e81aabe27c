package com.melnebex.hseq.reports.models;

/**
 * One field of a quick report form. DynamicReport builds the list, QuickReportActivity shows one
 * row per item and stores the list as JSON (Gson) in Report.json, so the field names below are the
 * stored keys.
 */
public class ReportItem {

	public enum FieldTypeEnum {
		label, textfield, largetext, spinner, radiobutton, radiobutton_largetext
	}

	public enum TextFieldTypeEnum {
		normal, number, phone, date, datetime
	}

	public enum SpinnerTypeEnum {
		normal, receiver
	}

	private String title;
	private String xmlTitle;
	private FieldTypeEnum fieldType;
	private TextFieldTypeEnum textfieldType = TextFieldTypeEnum.normal;
	private SpinnerTypeEnum spinnerType = SpinnerTypeEnum.normal;
	private String dbId;
	private boolean mandatory;
	private boolean showInForm = true;
	private int arrayId;
	private String value = "";
	private int index;
	private int largeEditFieldId;
	private ReportItem radiobutton_largetext;

	public ReportItem() {
	}

	public ReportItem(String title, FieldTypeEnum fieldType, String dbId, boolean mandatory) {
		this.title = title;
		this.fieldType = fieldType;
		this.dbId = dbId;
		this.mandatory = mandatory;
	}

	public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType,
			String dbId, boolean mandatory) {
		this(title, fieldType, dbId, mandatory);
		this.textfieldType = textfieldType;
	}

	/**
	 * arrayId is the string array resource the field's entries were defined with.
	 */
	public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType,
			String dbId, boolean mandatory, int arrayId) {
		this(title, fieldType, textfieldType, dbId, mandatory);
		this.arrayId = arrayId;
	}

	public String getTitle() {
		return title;
	}

	public String getXmlTitle() {
		return xmlTitle;
	}

	public FieldTypeEnum getFieldType() {
		return fieldType;
	}

	public TextFieldTypeEnum getTextfieldType() {
		return textfieldType;
	}

	public SpinnerTypeEnum getSpinnerType() {
		return spinnerType;
	}

	public void setSpinnerType(SpinnerTypeEnum spinnerType) {
		this.spinnerType = spinnerType;
	}

	public String getDbId() {
		return dbId;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public boolean isShowInForm() {
		return showInForm;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getLargeEditFieldId() {
		return largeEditFieldId;
	}

	public void setLargeEditFieldId(int largeEditFieldId) {
		this.largeEditFieldId = largeEditFieldId;
	}

	/**
	 * The text item shown under a radiobutton_largetext field when "Poor" is chosen.
	 */
	public ReportItem getRadiobutton_largetext() {
		return radiobutton_largetext;
	}
}
