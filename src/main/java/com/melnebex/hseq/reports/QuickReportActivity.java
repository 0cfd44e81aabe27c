/*
 * Builds one of six numbered quick report forms, fills it from a stored report's JSON or from
 * DynamicReport, and lets the user save it or send it. initContent inflates a row per visible
 * ReportItem and records its input view in reportItemFieldMap. saveItems copies views back into
 * the items, and saveReport serializes the item list into the Report and archives the marked
 * pictures under names built from the report id. Sending goes through loadProgress, a worker
 * thread and mHandler on the UI thread, and ends in sentEmail with a generated PDF and an optional
 * XML file attached. Three picture slots share working files, preference markers keyed by slot and
 * form number, and the report's image paths.
 */
package com.melnebex.hseq.reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import harmony.java.awt.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportActivity extends BaseReportActivity implements
        OnClickListener {

    /**
     * Side of each square picture preview in pixels, set in onCreate to a third of the screen
     * width minus 30; a 1080 pixel wide screen gives 330.
     */
    private int imageWidth;
    /**
     * The form's items in display order. saveReport serializes the whole list, and getXML,
     * getEmailBody and generaterPDF read the values that saveItems last copied into it rather than
     * the views.
     */
    private List<ReportItem> reportItemList = new ArrayList<ReportItem>();
    private LinearLayout ll_container; // 一键表单的内容容器

    /**
     * Large text editors keyed by the request code used to open LargeTextActivity for them, which
     * is 1000 plus the item's list position. onActivityResult looks the returned code up here to
     * find the EditText that receives the text.
     */
    private Map<Integer, EditText> mapLargeEditText = new HashMap<Integer, EditText>();
    /**
     * Input view for each item that has one; labels and unknown field types are never added, so
     * saving, clearing and posting skip them. A radiobutton_largetext item is stored with its
     * RadioGroup, and its nested item is stored separately with the EditText. As a HashMap it does
     * not keep the form's order, and that order decides the order of posted fields and which empty
     * mandatory field stops a send first.
     */
    private Map<ReportItem, View> reportItemFieldMap = new HashMap<ReportItem, View>();
    /**
     * Stored just before LargeTextActivity opens and scrolled back to when its result returns, so
     * the form reopens where the user left it.
     */
    private int scrollView_Y; // Large Text的位置
    private ScrollView scrollView;
    // 邮件地址下拉框容器
    private Spinner spinnerReceiverMail;

    /**
     * Each slot has an add button and a preview. A filled slot shows its preview, and the add
     * button of the slot after the last filled one is made visible.
     */
    private ImageButton imageButton1, imageButton2, imageButton3;
    private ImageView imageView1, imageView2, imageView3;
    private Button clearButton, sendButton;
    /**
     * The form's record, either passed in as the "report" extra when a saved report is reopened or
     * created new in onCreate. Its JSON, date, receiver and image paths are written by saveItems
     * and saveReport.
     */
    private Report report;
    /**
     * Progress dialog shown while a send thread runs; mHandler dismisses it after handling any
     * message.
     */
    private AlertDialog mProgressDialog;
    /**
     * Picture slot, from 1 to 3, being added or edited. onClick sets it before any dialog opens,
     * and the results in onActivityResult and pickedImage apply to whatever slot it holds when
     * they arrive.
     */
    private int imageIndex = 1;
    private TextView tv_title;
    private String reportTitle;
    /**
     * Request codes for startActivityForResult that onActivityResult matches. All of them stay
     * below LARGE_TEXTFIELD_INDEX, so none is mistaken for a large text return.
     */
    private final int CAPTURE_IMAGE = 1;
    private final int PICKER_EMAIL = 3;
    private final int SUCCESS_SEND_EMAIL = 4;
    private final int SELECT_IMAGE = 2;
    private final int EDIT_PHOTO = 6;
    private final int REQ_CODE_EMAIL = 20;
    /**
     * Base of the large text request codes: the item at list position 4 opens its editor with code
     * 1004, and onActivityResult treats every code of 1000 or more as a large text return.
     */
    private static final int LARGE_TEXTFIELD_INDEX = 1000;
    /**
     * Padding, in PDF points, of most cells in the generated PDF.
     */
    private static int CELL_PADDING_WIDTH = 9;
    /**
     * Whether the report has at least one picture. saveReport recomputes it from the slot markers,
     * and getData uploads pictures only when it is true.
     */
    private boolean haveImage = false;
    /**
     * Highest slot holding a picture, as last found by saveReport or by the restore in onCreate;
     * generaterPDF turns it into the page count.
     */
    private int imageNumber = 0;
    /**
     * Form number from 1 to 6. It picks the title strings, the field definitions in editorMap, the
     * server type id and the suffix of every picture preference key, so each form keeps its own
     * picture markers.
     */
    private int index;
    /**
     * Filled from preferences in initContent and from the server by LoadEmailsThread, then handed
     * to parseJson.
     */
    private String emailJson; // 邮件地址返回json数据

    /**
     * Receiver entries kept parallel to the receiver spinner. parseJson puts a blank Mails first
     * to match the spinner's blank first row, so a spinner position is also a mailList index.
     */
    private List<Mails> mailList = new ArrayList<Mails>();
    /**
     * Field definitions for this form keyed by item dbId, loaded in onCreate from the "HSEQEditor"
     * preference. They supply labels in the user's language, mandatory flags and option ids; an
     * item with no entry keeps its own title and flag.
     */
    private Map<String, HSEQField> editorMap = new HashMap<String, HSEQField>();

    /**
     * Gives a spinner a blank first row followed by the field's option labels in the current
     * language, so position p shows option p-1: options A and B become "", "A", "B". With no field
     * or no options the spinner gets no adapter, has no rows, and initContent then leaves its
     * selection alone.
     */
    private void initSpinner(HSEQField editorField, Spinner spinner) {
        if (editorField == null) {
            return;
        }

        if (editorField.getOptions() == null) { // 判断下拉列表的Options
            return;
        }

        ArrayList<HSEQOption> optionList = editorField.getOptions();
        // One extra entry for the blank row at position 0, which saveItems treats as nothing
        // chosen on mandatory spinners.
        String[] options = new String[optionList.size() + 1];
        options[0] = "";
        for (int i = 1; i < options.length; i++) {
            options[i] = HSEQEditorUtils.getLanguageLabelByLabels(this,
                    optionList.get(i - 1).getLabels()).getValue();
        }

        ArrayAdapter<CharSequence> optionAdapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item, options);
        optionAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(optionAdapter);
    }

    /**
     * Adds one row to ll_content per item shown in the form, in list order, choosing the layout by
     * field type and pre-filling each input from the item, intent extras or defaults. Each input
     * view is registered in reportItemFieldMap for later saving, clearing and posting. It must run
     * after reportItemList, report and editorMap are set, because the rows read all three.
     */
    private void initContent() {
        try {
            ll_container = (LinearLayout) findViewById(R.id.ll_content);
            scrollView = (ScrollView) findViewById(R.id.scroll);
            for (int i = 0; i < reportItemList.size(); i++) {
                // The captured position builds this row's large text request code, which keeps the
                // code unique per row.
                final int indexOfField = i;
                final ReportItem item = reportItemList.get(i);
                if (!item.isShowInForm()) { // 如果不在表单里面显示，就继续循环下一个Field
                    continue;
                }

                // May be null when the editor has no definition for this dbId; the row then keeps
                // the item's own title and mandatory flag.
                final HSEQField field = editorMap.get(item.getDbId());

                // 判断某个条目是否为必填项
                if (field != null && "1".equals(field.getIs_mandatory())) {
                    // Only the strings "1" and "0" change the flag; any other value leaves what
                    // the item already had.
                    item.setMandatory(true);
                } else if (field != null && "0".equals(field.getIs_mandatory())) {
                    item.setMandatory(false);
                }

                LinearLayout ll_row;
                if (item.getFieldType() == FieldTypeEnum.label) {
                    ll_row = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_label, ll_container, false);
                } else if (item.getFieldType() == FieldTypeEnum.textfield) {
                    ll_row = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_textfield, ll_container, false);
                    final EditText editText = (EditText) ll_row
                            .findViewById(R.id.EditText);
                    // Pre-fill order: a stored value wins, then the "date" extra for the item
                    // titled "Date and time", then today's date for date and datetime fields, and
                    // last the user name from SETTING9 for dbId "t3". Only the first matching case
                    // applies.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getValue() != null
                            && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getTitle().equals("Date and time")
                            && getIntent().hasExtra("date")) {
                        String date = getIntent().getStringExtra("date");
                        editText.setText(date);
                    } else if (item.getTextfieldType() == TextFieldTypeEnum.date
                            || item.getTextfieldType() == TextFieldTypeEnum.datetime) {
                        // Date fields get the pattern "dd.MM.yyyy" and datetime fields "dd.MM.yyyy
                        // HH:mm"; a later pick in the date dialog writes its own format over this
                        // text.
                        SimpleDateFormat df = new SimpleDateFormat(item
                                .getTextfieldType() == TextFieldTypeEnum.date ? "dd.MM.yyyy"
                                : "dd.MM.yyyy HH:mm");
                        editText.setText(df.format(new Date()));
                    } else if (item.getDbId().equals("t3")) { // 给当前登录用户赋予用户姓名
                        editText.setText(sph
                                .getValue(SharedPreferencesHelper.SETTING9));
                    }

                    if (item.getTextfieldType() == TextFieldTypeEnum.number) {
                        // 设置EditText对应的TextFieldType类型
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (item.getTextfieldType() == TextFieldTypeEnum.date
                            || item.getTextfieldType() == TextFieldTypeEnum.datetime) {
                        // With no input type the keyboard stays closed, so a tap only opens the
                        // date picker.
                        editText.setInputType(InputType.TYPE_NULL);
                        editText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDateDialog(editText,
                                        item.getTextfieldType());
                            }
                        });
                    } else if (item.getTextfieldType() == TextFieldTypeEnum.phone) {
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else {
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                    reportItemFieldMap.put(item, editText);
                } else if (item.getFieldType() == FieldTypeEnum.largetext) {
                    ll_row = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_largetext, ll_container, false);
                    final EditText editText = (EditText) ll_row
                            .findViewById(R.id.EditText);
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getTitle().equals("Describe the incident")
                            && getIntent().hasExtra("describe")) {
                        String describe = getIntent().getStringExtra("describe");
                        editText.setText(describe);
                    } else if (item.getTitle().equals(
                            "What did you do about it")
                            && getIntent().hasExtra("actions")) {
                        String actions = getIntent().getStringExtra("actions");
                        editText.setText(actions);
                    }
                    // The field cannot be typed into here. A tap opens LargeTextActivity with the
                    // translated title and the current text, and the edited text comes back
                    // through onActivityResult.
                    editText.setInputType(InputType.TYPE_NULL);
                    editText.setSingleLine(false);
                    editText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scrollView_Y = scrollView.getScrollY(); //for return
                            Intent intent = new Intent(QuickReportActivity.this,
                                    LargeTextActivity.class);
                            intent.putExtra(
                                    "title",
                                    field == null ? item.getTitle() : HSEQEditorUtils
                                            .getLanguageLabelByLabels(
                                                    QuickReportActivity.this,
                                                    field.getLabels())
                                            .getValue());
                            intent.putExtra("value", editText.getText()
                                    .toString());
                            // Request code is 1000 plus the row's position, so position 7 gives
                            // 1007; the same number keys mapLargeEditText so the result finds this
                            // EditText.
                            item.setLargeEditFieldId(LARGE_TEXTFIELD_INDEX
                                    + indexOfField);
                            mapLargeEditText.put(item.getLargeEditFieldId(),
                                    editText);
                            startActivityForResult(intent,
                                    item.getLargeEditFieldId());
                        }
                    });
                    reportItemFieldMap.put(item, editText);
                } else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
                    ll_row = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_radiobutton, ll_container, false);
                    RadioGroup radioGroup = (RadioGroup) ll_row
                            .findViewById(R.id.RadioGroup);
                    radioGroup
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group,
                                        int checkedId) {
                                    // Yes stores index 0 and No stores index 1. saveItems never
                                    // reads radio views, so this listener is what keeps the item's
                                    // index current.
                                    switch (checkedId) {
                                    case R.id.rb_yes:
                                        item.setIndex(0);
                                        break;
                                    case R.id.rb_no:
                                        item.setIndex(1);
                                        break;
                                    }
                                }
                            });

                    RadioButton radioButtonYes = (RadioButton) ll_row
                            .findViewById(R.id.rb_yes);
                    RadioButton radioButtonNo = (RadioButton) ll_row
                            .findViewById(R.id.rb_no);

                    // Restores a saved choice; an index other than 0 or 1 leaves both buttons
                    // unchecked. Checking a button also runs the listener above, which writes the
                    // same index back.
                    if (item.getIndex() == 0) {
                        radioButtonYes.setChecked(true);
                        radioButtonNo.setChecked(false);
                    } else if (item.getIndex() == 1) {
                        radioButtonYes.setChecked(false);
                        radioButtonNo.setChecked(true);
                    }
                    reportItemFieldMap.put(item, radioGroup);
                } else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                    ll_row = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_radiobutton_largetext, ll_container,
                            false);

                    final LinearLayout ll_largetext = (LinearLayout) ll_row.findViewById(R.id.ll_largetext);
                    final EditText editText = (EditText) ll_row
                            .findViewById(R.id.EditText);

                    // The nested item holds the text shown under a Poor answer. Its EditText is
                    // registered under the nested item, so saveItems, postString and clearReport
                    // reach it through getRadiobutton_largetext.
                    final ReportItem largeTextItem = item
                            .getRadiobutton_largetext();
                    editText.setText(largeTextItem.getValue());
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    reportItemFieldMap.put(largeTextItem, editText);

                    RadioGroup radioGroup = (RadioGroup) ll_row
                            .findViewById(R.id.RadioGroup);
                    radioGroup
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group,
                                        int checkedId) {
                                    // Good hides the text box but keeps its text; Poor shows it
                                    // and empties it, so switching to Poor starts from a blank
                                    // box.
                                    switch (checkedId) {
                                    case R.id.rb_yes:
                                        item.setIndex(0);
                                        ll_largetext.setVisibility(View.GONE); // 默认进来，即点击Good是隐藏的
                                        break;
                                    case R.id.rb_no:
                                        item.setIndex(1);
                                        ll_largetext.setVisibility(View.VISIBLE);
                                        editText.setText("");
                                        break;
                                    }
                                }
                            });

                    RadioButton radioButtonYes = (RadioButton) ll_row
                            .findViewById(R.id.rb_yes);
                    // The labels are fixed text; postString sends the option whose translated
                    // label equals "Good" or "Poor".
                    radioButtonYes.setText("Good");
                    RadioButton radioButtonNo = (RadioButton) ll_row
                            .findViewById(R.id.rb_no);
                    radioButtonNo.setText("Poor");

                    // Restores the saved answer together with the matching visibility of the text
                    // box.
                    if (item.getIndex() == 0) {
                        radioButtonYes.setChecked(true);
                        radioButtonNo.setChecked(false);
                        ll_largetext.setVisibility(View.GONE);
                    } else if (item.getIndex() == 1) {
                        radioButtonYes.setChecked(false);
                        radioButtonNo.setChecked(true);
                        ll_largetext.setVisibility(View.VISIBLE);
                    }
                    reportItemFieldMap.put(item, radioGroup);
                } else if (item.getFieldType() == FieldTypeEnum.spinner) {
                    ll_row = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_spinner, ll_container, false);
                    final Spinner spinner = (Spinner) ll_row
                            .findViewById(R.id.spinner);

                    // Receiver rows come from the e-mail JSON cached in preferences.
                    // spinnerReceiverMail is assigned before parseJson runs because parseJson
                    // fills that spinner.
                    if (item.getSpinnerType() == SpinnerTypeEnum.receiver) {
                        spinnerReceiverMail = spinner;

                        emailJson = sph
                                .getValue(SharedPreferencesHelper.EMAILS_JSON);
                        if (emailJson != null && emailJson.length() > 0) {
                            parseJson(emailJson); // 加载邮箱地址
                        }

                        int indexOfReceiver = -1;
                        // A new report whose receiver item still has index 0 starts on the
                        // preferred receiver from settings; otherwise the report's saved receiver
                        // setting id picks the row. A result of -1 leaves the selection as it is.
                        if (item.getIndex() == 0 && report.getId() == 0) { // 新建时
                            indexOfReceiver = HSEQReportsUtils
                                    .getReceiverIndexBySettingId(
                                            sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER),
                                            sph);
                        } else {
                            indexOfReceiver = HSEQReportsUtils
                                    .getReceiverIndexBySettingId(
                                            report.getReceiverMailSettingId(),
                                            sph);
                        }

                        if (indexOfReceiver > -1) {
                            spinnerReceiverMail.setSelection(indexOfReceiver);
                        }
                    } else {
                        initSpinner(field, spinner);

                        // Restores the saved position only when the spinner has that many rows.
                        if (item.getIndex() < spinner.getCount()) {
                            spinner.setSelection(item.getIndex());
                        }
                    }

                    reportItemFieldMap.put(item, spinner);
                } else {
                    // Any other field type gets a plain text row that is never registered, so
                    // nothing is saved, cleared or posted for it.
                    ll_row = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_textfield, ll_container, false);
                }

                // Mandatory rows show the star that the empty-field message in saveItems refers
                // to.
                if (item.isMandatory()) {
                    TextView textView = (TextView) ll_row
                            .findViewById(R.id.tv_star);
                    textView.setVisibility(View.VISIBLE);
                }

                TextView textView = (TextView) ll_row.findViewById(R.id.tv_title);

                // The title comes from the translated editor label when one exists, otherwise from
                // the item's title.
                if (textView != null && field != null && field.getLabels() != null
                        && field.getLabels().size() > 0) {
                    textView.setText(HSEQEditorUtils.getLanguageLabelByLabels(this,
                            field.getLabels()).getValue());
                } else {
                    textView.setText(item.getTitle());
                }

                ll_container.addView(ll_row);
            }
        } catch (Exception e) {
            // An exception ends the whole loop; rows added before it stay on screen, and later
            // items get no row and no map entry.
            e.printStackTrace();
        }
    }

    /**
     * Sets up the screen, language, form number and field definitions and wires the buttons. It
     * then either restores a saved report, with its items from the stored JSON and its pictures
     * from the archive files, or starts a new one, and builds the rows last. The form number comes
     * from the report or from the "index" extra, and every later key, title and path depends on
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickreport);

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            // The receiver list is fetched in the background; the answer arrives as message 3 to
            // mHandler, which refills the receiver spinner.
            new Thread(new LoadEmailsThread()).start();
        }

        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        imageWidth = (dm.widthPixels / 3) - 30;
        sph = new SharedPreferencesHelper(this);

        // The saved language is applied before any translated label or string is read.
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        if (lang != null && lang.length() >= 1) {
            LanguageUtil.setDefaultLocale(this, lang);
        }

        // A "report" extra means a saved report is reopened and its form number is taken from it;
        // without it the "index" extra supplies the number.
        if (getIntent().getExtras().get("report") != null) {
            report = (Report) getIntent().getExtras().get("report");
            report.setTransient(false);
            index = report.getIndexOfReport();
        } else {
            index = (Integer) getIntent().getExtras().get("index");
        }

        // Only the definitions for this form number are loaded.
        editorMap = HSEQEditorUtils.getHSEQFieldMap(sph.getValue("HSEQEditor"), index);

        tv_title = (TextView) findViewById(R.id.formName);
        // A form number outside 1 to 6 leaves the title text and reportTitle unset.
        switch (index) {
        case 1:
            tv_title.setText(R.string.form1name);
            reportTitle = getResources().getString(R.string.form1);
            break;
        case 2:
            tv_title.setText(R.string.form2name);
            reportTitle = getResources().getString(R.string.form2);
            break;
        case 3:
            tv_title.setText(R.string.form3name);
            reportTitle = getResources().getString(R.string.form3);
            break;
        case 4:
            tv_title.setText(R.string.form4name);
            reportTitle = getResources().getString(R.string.form4);
            break;
        case 5:
            tv_title.setText(R.string.form5name);
            reportTitle = getResources().getString(R.string.form5);
            break;
        case 6:
            tv_title.setText(R.string.form6name);
            reportTitle = getResources().getString(R.string.form6);
            break;
        }

        imageButton1 = (ImageButton) findViewById(R.id.ImageButton1);
        imageButton2 = (ImageButton) findViewById(R.id.ImageButton2);
        imageButton3 = (ImageButton) findViewById(R.id.ImageButton3);

        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView3 = (ImageView) findViewById(R.id.imageView3);

        imageButton1.setOnClickListener(this);
        imageButton2.setOnClickListener(this);
        imageButton3.setOnClickListener(this);

        imageView1.setOnClickListener(this);
        imageView2.setOnClickListener(this);
        imageView3.setOnClickListener(this);

        // The previews are square, imageWidth on each side.
        imageView1.setLayoutParams(new FrameLayout.LayoutParams(imageWidth,
                imageWidth));
        imageView2.setLayoutParams(new FrameLayout.LayoutParams(imageWidth,
                imageWidth));
        imageView3.setLayoutParams(new FrameLayout.LayoutParams(imageWidth,
                imageWidth));

        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The dialog's negative button is labelled Yes and clears the form; the positive
                // button, labelled No, does nothing.
                new AlertDialog.Builder(QuickReportActivity.this)
                        .setTitle(R.string.clear_warning_message)
                        .setNegativeButton(R.string.Yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg,
                                            int sumthin) {
                                        clearReport();
                                    }
                                })
                        .setPositiveButton(R.string.No,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg,
                                            int sumthin) {
                                    }
                                }).show();
            }
        });

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                saveItems(false); // 保存</br>【不用做必填的判断】
                // saveItems(false) only copies values into the items; saveReport then stores them.
                saveReport();
                Toast.makeText(QuickReportActivity.this,
                        getString(R.string.SaveSuccess), Toast.LENGTH_SHORT)
                        .show();
            }
        });

        sendButton = (Button) findViewById(R.id.buttonSent);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItems(true); // 发送</br>会做必填的判断
            }
        });

        if (report != null) { // 从数据库加载过来，回填值
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            // Items are rebuilt from the stored JSON array in order; anything other than an array
            // leaves the list empty and the form without rows.
            JsonElement el = parser.parse(report.getJson());
            if (el.isJsonArray()) {
                JsonArray jsonArray = el.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    ReportItem item = gson
                            .fromJson(jsonArray.get(i), ReportItem.class);
                    reportItemList.add(item);
                }
            }

            // The form's picture markers may still be set by another report of this form. They
            // are emptied so that saveReport keeps this report's own pictures only.
            sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
            sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
            sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
            sph.commit();

            // Each stored picture shows its preview, hides its own add button and shows the next
            // slot's, and the last present slot sets imageNumber. The file is the archive copy
            // under FILE_PATH, such as "report1_12.jpg" for report id 12. A file that cannot be
            // read is only logged and the preview stays blank.
            if (report.getImagePath1() != null
                    && report.getImagePath1().length() > 0) {
                imageView1.setVisibility(View.VISIBLE);
                imageButton1.setVisibility(View.GONE);
                imageButton2.setVisibility(View.VISIBLE);
                haveImage = true;
                imageNumber = 1;

                String mFilePath = AppConfiguration.FILE_PATH + report.getImagePath1() + ".jpg";
                File file = new File(mFilePath);
                try {
                    imageView1.setImageBitmap(BitmapFactory.decodeStream(file
                            .toURL().openStream()));
                } catch (Exception e1) {
                    Log.d("getBitmap", e1.getMessage());
                }
            }

            if (report.getImagePath2() != null
                    && report.getImagePath2().length() > 0) {
                imageView2.setVisibility(View.VISIBLE);
                imageButton2.setVisibility(View.GONE);
                imageButton3.setVisibility(View.VISIBLE);
                haveImage = true;
                imageNumber = 2;

                String mFilePath = AppConfiguration.FILE_PATH + report.getImagePath2() + ".jpg";
                File file = new File(mFilePath);
                try {
                    imageView2.setImageBitmap(BitmapFactory.decodeStream(file
                            .toURL().openStream()));
                } catch (Exception e1) {
                    Log.d("getBitmap", e1.getMessage());
                }
            }

            if (report.getImagePath3() != null
                    && report.getImagePath3().length() > 0) {
                imageView3.setVisibility(View.VISIBLE);
                imageButton3.setVisibility(View.GONE);
                haveImage = true;
                imageNumber = 3;

                String mFilePath = AppConfiguration.FILE_PATH
                        + report.getImagePath3() + ".jpg";
                File file = new File(mFilePath);
                try {
                    imageView3.setImageBitmap(BitmapFactory.decodeStream(file
                            .toURL().openStream()));
                } catch (Exception e1) {
                    Log.d("getBitmap", e1.getMessage());
                }
            }
        } else {
            // A new form takes its default items from DynamicReport and starts as an in-progress
            // report typed with the title text. clearReport runs before any row exists, so here it
            // only resets the picture slots and this form's preferences.
            reportItemList = DynamicReport.getReportItemListByIndex(this,
                    index);
            report = new Report();
            report.setInProgress();
            report.setIndexOfReport(index);
            report.setType(tv_title.getText().toString());
            clearReport();
        }

        // Rows are built last, once items, report and field definitions are all in place.
        initContent(); // 展示动态表单内容到列表中，并对应一些赋值

        hideKeyboard();
    }

    // 保存
    private void saveItems(boolean alertMandatory) {
        // Copies each registered view's state back into its item. With alertMandatory true it also
        // checks mandatory fields and, if all pass, starts the send through loadProgress. Entries
        // come in HashMap order, so at the first empty mandatory entry the method shows a message
        // and returns, leaving later entries uncopied and nothing sent.
        for (Map.Entry<ReportItem, View> entry : reportItemFieldMap.entrySet()) {
            final ReportItem item = entry.getKey();
            final View view = entry.getValue();

            View veiwEditText = null;
            if (item.getFieldType() == FieldTypeEnum.textfield
                    || item.getFieldType() == FieldTypeEnum.largetext) {
                veiwEditText = view;
            }

            if (veiwEditText != null) {
                EditText editText = (EditText) veiwEditText;
                item.setValue(editText.getText().toString());

                if (item.getTextfieldType() == TextFieldTypeEnum.date
                        || item.getTextfieldType() == TextFieldTypeEnum.datetime) {
                    // Only the date item with dbId "t1" sets the report's date, which getFileName
                    // then uses to name the PDF and XML files.
                    if (item.getDbId().equals("t1")) {
                        report.setDate(editText.getText().toString());
                    }
                }
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                ReportItem largeTextItem = item.getRadiobutton_largetext();
                EditText editText = (EditText) reportItemFieldMap
                        .get(largeTextItem);
                largeTextItem.setValue(editText.getText().toString());
            } else if (item.getFieldType() == FieldTypeEnum.spinner) {
                Spinner spinner = (Spinner) view;

                if (spinner == null) {
                    continue;
                }

                // The chosen row's text becomes the value; the blank first row gives "".
                if (spinner.getSelectedItem() != null) {
                    item.setValue(spinner.getSelectedItem().toString());
                }
                
                // Position 0 is the blank row, which the mandatory check below counts as empty.
                item.setIndex(spinner.getSelectedItemPosition());

                // For the receiver spinner the value is the receiver's full name, and the position
                // indexes mailList.
                if (item.getSpinnerType() == SpinnerTypeEnum.receiver) {
                    report.setReceiverMail(item.getValue());
                    report.setReceiverMailIndex(spinner
                            .getSelectedItemPosition());
                }
            }

            if (alertMandatory) {
                // Text fields fail when empty and spinners fail while on the blank row; radio
                // fields are never checked.
                if (item.isMandatory()
                        && (item.getFieldType() == FieldTypeEnum.textfield || item
                                .getFieldType() == FieldTypeEnum.largetext)
                        && (item.getValue() == null || item.getValue()
                                .length() == 0)) {
                    Toast.makeText(this,
                            getResources().getString(R.string.empty_message, "*"),
                            Toast.LENGTH_LONG).show(); // 不能为空
                    return;
                } else if (item.isMandatory()
                        && item.getFieldType() == FieldTypeEnum.spinner
                        && item.getIndex() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.empty_message, "*"),
                            Toast.LENGTH_LONG).show(); // 下拉框不能为空
                    return;
                }
            }
        }

        // Only a send with every mandatory field filled reaches this call.
        if (alertMandatory) {
            loadProgress();
        }
    }

    /**
     * Turns a JSON array of receivers into mailList and the receiver spinner's rows, each with a
     * blank entry first. Two receivers A and B give the rows "", A's full name and B's full name,
     * and mailList [blank, A, B], so position 2 maps to B. An empty array changes nothing. It runs
     * from initContent and again from mHandler when the fetch completes.
     */
    private void parseJson(final String json) {
        try {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse(json).getAsJsonArray();

            if (jsonArray.size() > 0) {
                mailList.clear();
                mailList.add(new Mails());
                String[] emailNames = new String[jsonArray.size() + 1];
                emailNames[0] = "";

                for (int i = 0; i < jsonArray.size(); i++) {
                    Mails mails = gson.fromJson(jsonArray.get(i), Mails.class);
                    mailList.add(mails);
                    emailNames[i+1] = mails.getFull_name();
                }

                ArrayAdapter<CharSequence> receiverAdapter = new ArrayAdapter<CharSequence>(
                        this, android.R.layout.simple_spinner_item, emailNames);

                receiverAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerReceiverMail.setAdapter(receiverAdapter);

                int indexOfReceiver = -1;
                // A saved report selects its own receiver setting id, and a new one selects the
                // preferred receiver from settings; -1 keeps the current selection.
                if (report != null && report.getId() > 0) {
                    indexOfReceiver = HSEQReportsUtils
                            .getReceiverIndexBySettingId(
                                    report.getReceiverMailSettingId(), sph);
                } else {
                    indexOfReceiver = HSEQReportsUtils
                            .getReceiverIndexBySettingId(
                                    sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER),
                                    sph);
                }

                if (indexOfReceiver > -1) {
                    spinnerReceiverMail.setSelection(indexOfReceiver);
                }
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is only logged, and the spinner keeps its old rows.
            e.printStackTrace();
        }
    }

    /**
     * Add buttons start adding a picture to their slot, and tapping a preview edits that slot.
     * imageIndex is set first because every later step reads it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ImageButton1:
            imageIndex = 1;
            addImage(false);
            break;
        case R.id.imageView1:
            imageIndex = 1;
            editImage();
            break;
        case R.id.ImageButton2:
            imageIndex = 2;
            addImage(false);
            break;
        case R.id.imageView2:
            imageIndex = 2;
            editImage();
            break;
        case R.id.ImageButton3:
            imageIndex = 3;
            addImage(false);
            break;
        case R.id.imageView3:
            imageIndex = 3;
            editImage();
            break;
        }
    }

    /**
     * Only the last filled slot, whose number equals getTheImagesCount, gets the dialog with
     * delete, edit and change; any other slot goes straight to addImage(true). With slots 1 and 2
     * filled, tapping preview 1 opens the change dialog, since the count is 2. Allowing deletion
     * of the last picture only keeps the filled slots contiguous from 1.
     */
    private void editImage() {
        if (imageIndex == getTheImagesCount()) {
            new AlertDialog.Builder(this).setNegativeButton(R.string.delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            // Deleting shows the slot's add button again, hides the next slot's,
                            // and empties both the slot marker and the report's path, so
                            // saveReport no longer archives the picture and the upload, XML and
                            // PDF no longer include it.
                            if (imageIndex == 3) {
                                imageButton3.setVisibility(View.VISIBLE);
                                imageView3.setImageBitmap(null);
                                imageView3.setVisibility(View.GONE);
                                sph.putValue(SharedPreferencesHelper.PIC_PATH3
                                        + index, "");
                                sph.commit();
                                report.setImagePath3("");

                            } else if (imageIndex == 2) {
                                imageButton2.setVisibility(View.VISIBLE);
                                imageButton3.setVisibility(View.GONE);
                                imageView2.setImageBitmap(null);
                                imageView2.setVisibility(View.GONE);
                                sph.putValue(SharedPreferencesHelper.PIC_PATH2
                                        + index, "");
                                sph.commit();
                                report.setImagePath2("");

                            } else if (imageIndex == 1) {
                                imageButton1.setVisibility(View.VISIBLE);
                                imageButton2.setVisibility(View.GONE);
                                imageView1.setImageBitmap(null);
                                imageView1.setVisibility(View.GONE);
                                sph.putValue(SharedPreferencesHelper.PIC_PATH1
                                        + index, "");
                                sph.commit();
                                report.setImagePath1("");
                            }
                        }
                    }).setNeutralButton(R.string.editImage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveReport(); // 编辑前先保存一下图片

                            String mFilePath = "";
                            // The editor gets the archive file of a saved report, or else a
                            // working file named from slot and form number, so slot 2 of form 3
                            // gives "23.jpg" under FILE_PATH. onActivityResult rebuilds a path
                            // from the same parts to load the edited picture.
                            if (report != null && report.getId() > 0) {
                                mFilePath = AppConfiguration.FILE_PATH +
                                        (imageIndex == 1 ? report.getImagePath1()
                                                : (imageIndex == 2 ? report
                                                        .getImagePath2() : report
                                                        .getImagePath3()))
                                        + ".jpg";
                            } else {
                                mFilePath = AppConfiguration.FILE_PATH
                                        + imageIndex + index + ".jpg";
                            }

                            Intent intent = new Intent(QuickReportActivity.this,
                                    PhotoEditor.class);
                            intent.putExtra("filepath", mFilePath);
                            startActivityForResult(intent, EDIT_PHOTO);
                        }
                    }).setPositiveButton(R.string.change,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            addImage(true);
                        }
                    }).show();
        } else
            addImage(true);
    }

    /**
     * The picture count is the highest slot whose marker in preferences is non-empty, or whose
     * archived path a reopened report holds. pickedImage sets the marker and clearReport and
     * delete empty it. The keys include the form index, so each of the six forms keeps its own
     * markers.
     */
    private int getTheImagesCount() {
        // With markers on slots 1 and 2 only, the slot 3 test fails and 2 is returned. A reopened
        // report's archived paths count even though onCreate empties its markers.
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0
                || !TextUtils.isEmpty(report.getImagePath3())) {
            return 3;

        } else if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index)
                .length() > 0 || !TextUtils.isEmpty(report.getImagePath2())) {
            return 2;

        } else if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index)
                .length() > 0 || !TextUtils.isEmpty(report.getImagePath1())) {
            return 1;
        }

        return 0;
    }

    /**
     * Offers a gallery pick and a camera shot, plus editing when editOption is true. Each choice
     * starts an activity whose result onActivityResult sends to pickedImage or to the EDIT_PHOTO
     * branch for slot imageIndex.
     */
    private void addImage(boolean editOption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.select_picture,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        // get photo from photo gallery.
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, SELECT_IMAGE);
                    }
                });

        builder.setPositiveButton(R.string.take_picture,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        if (getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA)) {
                            /*
                             * To take picture from camera and store it in file
                             * system.
                             */
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);

                            // The camera writes into the fixed file Pic.jpg in ".hseq" on external
                            // storage. The folder and file are created first, and the
                            // CAPTURE_IMAGE result reads the same file back.
                            File imageDir = new File(Environment
                                    .getExternalStorageDirectory() + "/.hseq");
                            File imageFile = new File(imageDir.getPath(),
                                    "Pic.jpg");

                            if (!imageDir.exists())
                                imageDir.mkdirs();

                            if (!imageFile.exists()) {
                                try {
                                    imageFile.createNewFile();
                                } catch (IOException e) {
                                    Log.d("", e.getMessage());
                                }
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(imageFile));

                            startActivityForResult(intent, CAPTURE_IMAGE);
                        } else {
                            Toast.makeText(getBaseContext(),
                                    "Camera is not available",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        if (editOption) {
            builder.setNeutralButton(R.string.editImage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveReport(); // 编辑前先保存一下图片

                            String mFilePath = "";
                            if (report != null && report.getId() > 0) {
                                mFilePath = AppConfiguration.FILE_PATH +
                                        (imageIndex == 1 ? report.getImagePath1()
                                                : (imageIndex == 2 ? report
                                                        .getImagePath2() : report
                                                        .getImagePath3()))
                                        + ".jpg";
                            } else {
                                // An unsaved report edits the working file of the slot, such as
                                // "hseq23.jpg" for slot 2 of form 3, which is the name saveBitmap
                                // and getBitmap use.
                                mFilePath = AppConfiguration.FILE_PATH + "hseq"
                                        + imageIndex + index + ".jpg";
                            }

                            Intent intent = new Intent(QuickReportActivity.this,
                                    PhotoEditor.class);
                            intent.putExtra("filepath", mFilePath);
                            startActivityForResult(intent, EDIT_PHOTO);
                        }
                    });
        }
        builder.show();
    }

    /**
     * Chooses how to send. Offline with SEND_TO_DB and SYNC set, it asks to store the report for
     * later upload; offline with SEND_TO_DB but without SYNC, it only shows an error. Otherwise,
     * whether online or not sending to the database, it shows a progress dialog and starts
     * LoadThread. With SEND_TO_DB off, LoadThread skips the post and reports success straight
     * away.
     */
    private void loadProgress() {
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
            offline();
        } else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.failToDatabase)
                    .setMessage(R.string.noInternet)
                    .setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg,
                                        int sumthin) {
                                }
                            }).show();
        } else {
            mProgressDialog = new ProgressDialog(QuickReportActivity.this);
            mProgressDialog.setMessage(getString(AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase
                    : R.string.send));
            mProgressDialog.show();
            new Thread(new LoadThread()).start();
        }
    }

    /**
     * Asks for confirmation before sending offline; OK starts loadOfflineProgress, and Cancel
     * leaves the form open as it is.
     */
    private void offline() {
        new AlertDialog.Builder(QuickReportActivity.this)
                .setTitle(R.string.offline_upload_title)
                .setMessage(
                        getResources().getString(R.string.offline_upload_message))
                .setNegativeButton(
                        getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                                loadOfflineProgress();
                            }
                        }).show();
    }

    /**
     * Shows a progress dialog and saves on LoadOfflineThread, which answers with message 2.
     */
    private void loadOfflineProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(
                QuickReportActivity.this, "");
        mProgressDialog.show();
        new Thread(new LoadOfflineThread()).start();
    }

    // sent to database
    private void getData() throws Exception {
        // Runs on LoadThread. It saves, posts the form to the report API, reads the new server id
        // from the reply and uploads each archived picture named after that id, so id 57 gives
        // "57_1.jpg", "57_2.jpg" and "57_3.jpg". A failed post or a reply without a numeric id is
        // rethrown, and LoadThread then sends message 0. Picture upload errors are only logged,
        // and one failing upload skips the pictures after it.
        saveReport();

        try {
            HttpsURLConnectionHelper httpHelper = new HttpsURLConnectionHelper();
            // The body comes from postString; the reply is read as JSON with an id field.
            String s = httpHelper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add",
                    postString());

            Log.d("submit", s);

            // Parse JSON
            Gson gson = new Gson();
            ReturnModel returnModel = gson.fromJson(s, ReturnModel.class);
            int rId = Integer.parseInt(returnModel.getId());

            // haveImage was just recomputed by saveReport from the slot markers.
            if (haveImage) {
                String mBaseFolderPath = AppConfiguration.FILE_PATH;

                // The same form fields go with every upload: user id, the server report id, and
                // fixed report and sub_report values.
                List<String[]> l = new ArrayList<String[]>();
                l.add(new String[] { "uid", AppConfiguration.UID });
                l.add(new String[] { "id", rId + "" });
                l.add(new String[] { "report", "quick" });
                l.add(new String[] { "sub_report", "enclosure" });

                try {
                    if (report.getImagePath1() != null
                            && report.getImagePath1().length() > 0) {
                        String mFilePath = mBaseFolderPath +
                                report.getImagePath1() + ".jpg";
                        byte[] pictureData = CommonUtil
                                .inputStream2Byte(new FileInputStream(new File(
                                        mFilePath)));

                        // Each picture is a separate upload under the field name "filename".
                        String s1 = new HttpsURLConnectionHelper().uploadFile(
                                pictureData, rId + "_1.jpg", l, "filename");
                        Log.d("upload picture", s1);
                    }

                    if (report.getImagePath2() != null
                            && report.getImagePath2().length() > 0) {
                        String mFilePath = mBaseFolderPath + report.getImagePath2() + ".jpg";
                        byte[] pictureData = CommonUtil
                                .inputStream2Byte(new FileInputStream(new File(
                                        mFilePath)));

                        String s2 = new HttpsURLConnectionHelper().uploadFile(
                                pictureData, rId + "_2.jpg", l, "filename");
                        Log.d("upload picture", s2);
                    }

                    if (report.getImagePath3() != null
                            && report.getImagePath3().length() > 0) {
                        String mFilePath = mBaseFolderPath + report.getImagePath3() + ".jpg";
                        byte[] pictureData = CommonUtil
                                .inputStream2Byte(new FileInputStream(new File(
                                        mFilePath)));

                        String s3 = new HttpsURLConnectionHelper().uploadFile(
                                pictureData, rId + "_3.jpg", l, "filename");
                        Log.d("upload picture", s3);
                    }
                } catch (Exception e) {
                    Log.d("upload picture", e.getMessage());
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Builds the URL-encoded POST body from the header fields, the receiver when auto mail is on,
     * and every registered field read straight from its view. A choice field is sent as the id of
     * the editor option whose translated label equals the shown text, so a choice with no matching
     * option is left out.
     */
    private String postString() {
        StringBuffer sb = new StringBuffer();
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();

        nvp.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        nvp.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey()));
        nvp.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        // The server type id is QUICK_REPORT_TYPE_ID plus the form number minus one, so form 1
        // uses the base id and form 4 the base plus 3.
        nvp.add(new BasicNameValuePair("HrReport[type_id]", (AppConfiguration.QUICK_REPORT_TYPE_ID + index - 1) + ""));
        nvp.add(new BasicNameValuePair("HrReport[status]", "Open"));
        // The reporter field's name comes from REPORTBY_ID, and its value is SETTING1 and SETTING2
        // joined by a space.
        nvp.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]",
                sph.getValue(SharedPreferencesHelper.SETTING1)
                        + " "
                        + sph.getValue(SharedPreferencesHelper.SETTING2)));

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            // The spinner position indexes mailList directly because both start with the blank
            // entry; position 0 sends that blank entry's email and setting id.
            int indexReceiver = spinnerReceiverMail.getSelectedItemPosition();

            if (mailList != null && mailList.size() > 0
                    && indexReceiver < mailList.size()) {
                Mails mail = mailList.get(indexReceiver);
                nvp.add(new BasicNameValuePair("HrReport[receiver_mail]", mail.getEmail()));
                nvp.add(new BasicNameValuePair("HrReport[setting_id]", mail.getSetting_id()));
            }

            nvp.add(new BasicNameValuePair("HrReport[your_mail]", sph
                    .getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }

        for (Map.Entry<ReportItem, View> entry : reportItemFieldMap.entrySet()) {
            ReportItem item = entry.getKey();
            View view = entry.getValue();

            if (item.getFieldType() == FieldTypeEnum.textfield
                    || item.getFieldType() == FieldTypeEnum.largetext) {
                // Values are read from the views here, not from the items.
                EditText editText = (EditText) view;
                nvp.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", editText.getText().toString()));
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
                RadioGroup radioGroup = (RadioGroup) view;
                // An unchecked group counts as "No", since only rb_yes yields "Yes".
                String value = radioGroup.getCheckedRadioButtonId() == R.id.rb_yes ? "Yes"
                        : "No";

                HSEQField field = editorMap.get(item.getDbId());
                if (field != null && value != null && value.length() > 0) { // 只要不为空，则匹配
                    ArrayList<HSEQOption> options = field.getOptions();
                    if (options != null) {
                        for (int i = 0; i < options.size(); i++) {
                            HSEQOption option = options.get(i);
                            if (HSEQEditorUtils
                                    .getLanguageLabelByLabels(this,
                                            option.getLabels()).getValue()
                                    .equals(value)) {
                                nvp.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]",
                                        option.getId()));
                                break;
                            }
                        }
                    }
                }
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                RadioGroup radioGroup = (RadioGroup) view;
                // Matching works the same way with the Good and Poor labels; the nested text is
                // sent under the nested item's dbId whatever the answer.
                String value = radioGroup.getCheckedRadioButtonId() == R.id.rb_yes ? "Good"
                        : "Poor";

                HSEQField field = editorMap.get(item.getDbId());
                if (field != null && value != null && value.length() > 0) { // 只要不为空，则匹配
                    ArrayList<HSEQOption> options = field.getOptions();
                    if (options != null) {
                        for (int i = 0; i < options.size(); i++) {
                            HSEQOption option = options.get(i);
                            if (HSEQEditorUtils
                                    .getLanguageLabelByLabels(this,
                                            option.getLabels()).getValue()
                                    .equals(value)) {
                                nvp.add(new BasicNameValuePair("HrReport["
                                        + item.getDbId() + "]", option.getId()));
                                break;
                            }
                        }
                    }
                }

                EditText editText = (EditText) reportItemFieldMap.get(item
                        .getRadiobutton_largetext());
                nvp.add(new BasicNameValuePair("HrReport["
                        + item.getRadiobutton_largetext().getDbId() + "]",
                        editText.getText().toString()));
            } else if (item.getFieldType() == FieldTypeEnum.spinner) {
                Spinner spinner = (Spinner) view;
                // The blank first row gives an empty value, which leaves the field out.
                String value = spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString();

                HSEQField field = editorMap.get(item.getDbId());
                if (field != null && value != null && value.length() > 0) { // 只要不为空，则匹配
                    ArrayList<HSEQOption> options = field.getOptions();
                    if (options != null) {
                        for (int i = 0; i < options.size(); i++) {
                            HSEQOption option = options.get(i);
                            if (HSEQEditorUtils
                                    .getLanguageLabelByLabels(this,
                                            option.getLabels()).getValue()
                                    .equals(value)) {
                                nvp.add(new BasicNameValuePair("HrReport["
                                        + item.getDbId() + "]", option.getId()));
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Pairs are joined as name=value, the value URL-encoded, with "&" between them and none in
        // front of the first, in the order they were added: fixed fields first, then form fields
        // in map order.
        for (int i = 0; i < nvp.size(); i++) {
            NameValuePair valuePair = nvp.get(i);

            if (i != 0) {
                sb.append("&");
            }
            sb.append(valuePair.getName());
            sb.append("=");
            sb.append(Uri.encode(valuePair.getValue()));
        }

        return sb.toString();
    }

    /**
     * Resets every registered input and all three picture slots, then clears this form's
     * preferences and empties the three picture markers. Radio rows default to No and Good/Poor
     * rows to Good, whose listener hides the extra box, and that box's text is cleared. Spinners
     * go back to the blank row.
     */
    private void clearReport() {
        for (Map.Entry<ReportItem, View> entry : reportItemFieldMap.entrySet()) {
            ReportItem item = entry.getKey();
            View view = entry.getValue();

            if (item.getFieldType() == FieldTypeEnum.textfield
                    || item.getFieldType() == FieldTypeEnum.largetext) {
                EditText editText = (EditText) view;
                editText.setText("");
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
                RadioGroup radioGroup = (RadioGroup) view;
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_no); // Default.
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                RadioGroup radioGroup = (RadioGroup) view;
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_yes); // Default.

                EditText editText = (EditText) reportItemFieldMap.get(item
                        .getRadiobutton_largetext());
                if (editText != null) {
                    editText.setText("");
                }
            } else if (item.getFieldType() == FieldTypeEnum.spinner) {
                Spinner spinner = (Spinner) view;
                spinner.setSelection(0);
            }
        }

        // Previews are emptied and hidden and only the slot 1 add button is shown, matching a form
        // with no pictures.
        imageView1.setImageDrawable(null);
        imageView2.setImageDrawable(null);
        imageView3.setImageDrawable(null);

        imageView1.setVisibility(View.GONE);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);

        imageButton1.setVisibility(View.VISIBLE);
        imageButton2.setVisibility(View.GONE);
        imageButton3.setVisibility(View.GONE);

        haveImage = false;
        imageNumber = 0;

        sph.removeAll(index);
        sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
        sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
        sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
        sph.commit();
    }

    // 保存Form的内容，这里写的有些乱，应该重新组织
    private int saveReport() {
        // Serializes reportItemList as it stands, so values that saveItems has not copied yet are
        // not stored. The first save yields the id that names the archive copies: id 12 with
        // markers on slots 1 and 3 sets the paths "report1_12" and "report3_12", haveImage true
        // and imageNumber 3. The report is saved a second time only when a picture exists.
        Gson gson = new Gson();
        String json = gson.toJson(reportItemList);
        report.setJson(json);

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            // With auto mail on, the receiver's position is stored, and a position that lies
            // inside mailList also stores the setting id and address.
            report.setReceiverMailIndex(spinnerReceiverMail
                    .getSelectedItemPosition());

            if (spinnerReceiverMail.getSelectedItemPosition() >= 0
                    && mailList.size() > spinnerReceiverMail.getSelectedItemPosition()) {
                Mails mails = mailList.get(spinnerReceiverMail
                        .getSelectedItemPosition());
                report.setReceiverMailSettingId(mails.getSetting_id());
                report.setReceiverMailAddress(mails.getEmail());
            }
        }

        // Reset so that the markers below alone decide both values.
        haveImage = false;
        imageNumber = 0;

        report.save();
        int id = report.getId();
        // A non-empty marker means a picture was picked or edited for the slot since this form's
        // markers were last emptied.
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
            haveImage = true;
            imageNumber = 1;

            // The archive name is "report", the slot, "_" and the report id.
            report.setImagePath1("report1_" + id);
            // This copies the working file for slot 1 of this form into the archive name.
            // getBitmap returns null if the working file cannot be read, and saveBitmapForArchive
            // then leaves the archive file as it is.
            saveBitmapForArchive(getBitmap(1), report.getImagePath1());
        }

        if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
            haveImage = true;
            imageNumber = 2;

            report.setImagePath2("report2_" + id);
            saveBitmapForArchive(getBitmap(2), report.getImagePath2());
        }

        if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
            haveImage = true;
            imageNumber = 3;

            report.setImagePath3("report3_" + id);
            saveBitmapForArchive(getBitmap(3), report.getImagePath3());
        }

        if (haveImage) {
            report.save();
        }

        return id;
    }

    /**
     * Writes an XML file with the report type, one element per item and the archived pictures as
     * base64, using the PDF's base name with ".xml", and returns the text. An element's title is
     * the item title, replaced by the translated label, which in turn gives way to the item's
     * xmlTitle. A reporter element with the user's name follows the first item. A failure to write
     * the file is only logged.
     */
    private String getXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<HSEQ>\n");
        sb.append("<Type>").append(reportTitle).append("</Type>\n");

        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem item = reportItemList.get(i);

            HSEQField field = editorMap.get(item.getDbId());

            String title = item.getTitle();
            if (field != null && field.getLabels() != null && field.getLabels().size() > 0) {
                title = HSEQEditorUtils.getLanguageLabelByLabels(this,
                        field.getLabels()).getValue();
            }

            if (item.getXmlTitle() != null && item.getXmlTitle().length() > 0) {
                title = item.getXmlTitle();
            }

            sb.append(XMLUtils.getFieldXML(title, item.getValue()));

            if (i == 0) {
                // The reporter element's name is the ReportBy string in camel case.
                title = XMLUtils.toCamelCase(getString(R.string.ReportBy));
                sb.append("<" + title + ">")
                        .append(sph.getValue(SharedPreferencesHelper.SETTING1)
                                + " " + sph.getValue(SharedPreferencesHelper.SETTING2))
                        .append("</" + title + ">\n");
            }
        }

        // Pictures are read under CommonUtil.getBaseImagesPath with the archive names from
        // saveReport and written as the elements Bilde1 to Bilde3.
        if (report.imagePath1 != null && report.imagePath1.length() > 0) {
            sb.append(XMLUtils.getFieldXML("Bilde1", XMLUtils.getImageBase64Str(
                    CommonUtil.getBaseImagesPath(QuickReportActivity.this) + report.imagePath1 + ".jpg")));
        }

        if (report.imagePath2 != null && report.imagePath2.length() > 0) {
            sb.append(XMLUtils.getFieldXML("Bilde2", XMLUtils.getImageBase64Str(
                    CommonUtil.getBaseImagesPath(QuickReportActivity.this) + report.imagePath2 + ".jpg")));
        }

        if (report.imagePath3 != null && report.imagePath3.length() > 0) {
            sb.append(XMLUtils.getFieldXML("Bilde3", XMLUtils.getImageBase64Str(
                    CommonUtil.getBaseImagesPath(QuickReportActivity.this) + report.imagePath3 + ".jpg")));
        }

        sb.append("</HSEQ>");

        try {
            File file = new File(getFileName(".xml"));
            PrintWriter pfp = new PrintWriter(file);
            pfp.print(sb.toString());
            pfp.close();
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
        }

        return sb.toString();
    }

    // 邮件模板和邮件底部默认定义
    private String getEmailBody() {
        // Builds the plain text body: mailHead, the report title, then one "title : value" entry
        // per item, using the translated label when present, with the reporter's name after the
        // first item. As a side effect it writes the XML file when ENCLOSED_XML_TO_MAIL is set and
        // always writes the PDF, both of which sentEmail then attaches.
        StringBuffer sb = new StringBuffer();
        sb.append(getResources().getString(R.string.mailHead)).append("\n\n");
        sb.append(reportTitle + "\n");
        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem item = reportItemList.get(i);

            HSEQField field = editorMap.get(item.getDbId());
            String title = item.getTitle();
            if (field != null && field.getLabels() != null
                    && field.getLabels().size() > 0) {
                title = HSEQEditorUtils.getLanguageLabelByLabels(this,
                        field.getLabels()).getValue();
            }

            sb.append(title).append(" : ");

            if (item.getFieldType() == FieldTypeEnum.textfield
                    || item.getFieldType() == FieldTypeEnum.largetext) {
                sb.append(item.getValue()).append("\n");
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
                sb.append(item.getValue()).append("\n");
            } else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                // no value is written for this type
            } else if (item.getFieldType() == FieldTypeEnum.spinner) {
                sb.append(item.getValue()).append("\n");
            }

            if (i == 0) {
                sb.append(getString(R.string.ReportBy))
                        .append(" : ")
                        .append(sph.getValue(SharedPreferencesHelper.SETTING1)
                                + " " + sph.getValue(SharedPreferencesHelper.SETTING2))
                        .append("\n");
            }
        }

        sb.append("\n\n");
        String bottomString = getString(R.string.bottomMail);
        // «APP NAME» in the footer string is replaced by APP_NAME.
        bottomString = bottomString.replace("«APP NAME»", AppConfiguration.APP_NAME);
        sb.append(bottomString);

        if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
            getXML(); // 生成并存储XML文件
        }
        generaterPDF(); // 生成PDF文件
        return sb.toString();
    }

    /**
     * Saves, marks the report sent and saves again, then opens a chooser for a send with several
     * attachments. getEmailBody runs before the attachment URIs are used because it writes the PDF
     * and XML files they point to. The chooser's return is handled under REQ_CODE_EMAIL.
     */
    private void sentEmail() {
        saveReport();
        report.setSent();
        report.save();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");

        String emails = sph.getValue(SharedPreferencesHelper.SETTING4); // 默认人的邮件
        if (emails != null && emails.length() > 0) {
            // Several addresses are separated by ";", so "a;b" gives two recipients.
            if (emails.indexOf(";") > -1) {
                intent.putExtra(Intent.EXTRA_EMAIL, emails.split(";"));
            } else {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emails });
            }
        }

        String defaultSubject = getResources().getString(R.string.subject_custom);
        // «APP NAME» in the subject is replaced by APP_NAME.
        intent.putExtra(Intent.EXTRA_SUBJECT, defaultSubject
                .replace("«APP NAME»", AppConfiguration.APP_NAME));

        ArrayList<Uri> uris = new ArrayList<Uri>();
        intent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        // The PDF is always attached, so the list is never empty.
        File file = new File(getFileName(".pdf"));
        Log.d("file", file.getAbsolutePath());

        Uri uri = Uri.fromFile(file);
        uris.add(uri);

        if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
            File fileXml = new File(getFileName(".xml"));
            Uri uriXml = Uri.fromFile(fileXml);
            uris.add(uriXml);
        }

        if (uris.size() > 0) {
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }

        startActivityForResult(Intent.createChooser(intent, "Email:"),
                REQ_CODE_EMAIL);
    }

    /**
     * Output path under Utils.TARGET_BASE_PATH, creating the folder if needed. The name is the
     * report title and the report date passed through CommonUtil.filenameFilter, plus the suffix.
     * The PDF and XML of one report share the base name, so generating them again overwrites the
     * earlier files.
     */
    private String getFileName(String suffix) {
        File file = new File(Utils.TARGET_BASE_PATH); // 申请多一层文件夹存储PDF文件
        if (!file.exists()) {
            file.mkdirs();
        }

        String fileName = CommonUtil.filenameFilter(reportTitle + " " + report.getDate());
        return Utils.TARGET_BASE_PATH + fileName + suffix;
    }

    /**
     * Routes returns by request code: the e-mail chooser, the photo editor, then the camera, large
     * text and gallery results, of which the last three are used only with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the chooser counts as success, whatever the resultCode. The activity
        // closes with RES_CODE_FINISH once the 2.5 second message has been shown.
        if (requestCode == REQ_CODE_EMAIL) {
            SVProgressHUD.showInViewWithoutIndicator(this,
                    SVProgressHUD.Style.SUCCESS,
                    getString(R.string.successToDatabase), 2500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // RES_CODE_FINISH tells the caller the report went out.
                    setResult(ReportsArchiveActivity.RES_CODE_FINISH);
                    finish(); // 2.5秒后自动结束
                }
            }, 2500);

        } else if (requestCode == EDIT_PHOTO) {
            // Decoding options: RGB_565 uses 2 bytes per pixel instead of 4, and the purgeable
            // flags let the system reclaim the pixel data.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPurgeable = true;
            o.inJustDecodeBounds = false;
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            o.inInputShareable = true;

            try {
                String mFilePath = "";
                // Same path rule as the edit dialog in addImage. The editor's output is looked for
                // first under the "_edit" name, and the original is used if that file does not
                // decode.
                if (report != null && report.getId() > 0) {
                    mFilePath = AppConfiguration.FILE_PATH +
                            (imageIndex == 1 ? report.getImagePath1()
                                    : (imageIndex == 2 ? report.getImagePath2()
                                            : report.getImagePath3())) + ".jpg";
                } else {
                    mFilePath = AppConfiguration.FILE_PATH + "hseq" + imageIndex + index + ".jpg";
                }

                Bitmap bmp = BitmapFactory.decodeFile(mFilePath.replace(
                        ".jpg", "_edit.jpg"), o);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeFile(mFilePath, o);
                }

                haveImage = true;

                switch (imageIndex) {
                case 1:
                    imageView1.setImageBitmap(bmp);
                    break;
                case 2:
                    imageView2.setImageBitmap(bmp);
                    break;
                case 3:
                    imageView3.setImageBitmap(bmp);
                    break;
                }

                // The shown bitmap becomes the new working file, and its slot is marked so that
                // saveReport then copies it under the report's archive name. The editor's output
                // is removed, so the next edit starts from the picture the form shows.
                saveBitmap(bmp);
                new File(mFilePath.replace(".jpg", "_edit.jpg")).delete();
                sph.putValue((imageIndex == 1 ? SharedPreferencesHelper.PIC_PATH1
                        : (imageIndex == 2 ? SharedPreferencesHelper.PIC_PATH2
                                : SharedPreferencesHelper.PIC_PATH3)) + index, "YES");
                sph.commit();
                saveReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
                // The camera result is read from the same fixed Pic.jpg that addImage gave the
                // camera.
                File imageDir = new File(Environment.getExternalStorageDirectory()
                        + "/.hseq");
                File imageFile = new File(imageDir.getPath(), "Pic.jpg");

                pickedImage(DisplayUtils.getInstance()
                        .getBitmapFromCameraFile(imageFile));
            }

            // Any code of 1000 or more is a large text return. The scroll position saved before
            // the editor opened is restored after layout, and the text from the "value" extra goes
            // into the EditText stored under that code.
            if (requestCode >= LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView_Y);
                    }
                });

                EditText editText = mapLargeEditText.get(requestCode);
                if (editText != null) {
                    editText.setText(data.getExtras().get("value").toString());
                    editText.requestFocus();
                }
            } else if (data != null && requestCode == SELECT_IMAGE
                    && resultCode == RESULT_OK) {
                // The gallery URI is decoded by DisplayUtils and passed to pickedImage for slot
                // imageIndex.
                Uri uriImage = data.getData();
                pickedImage(DisplayUtils.getInstance().getBitmapFromGalleryUri(
                        this, uriImage));
            }
        }
    }

    /**
     * Stores a new picture for slot imageIndex. It writes the working file, shows the preview,
     * hides the slot's add button, reveals the next slot's (slot 3 has none), and sets the slot's
     * marker to "YES" so that saveReport archives it. A null bitmap is only logged and changes
     * nothing.
     */
    private void pickedImage(Bitmap bitmap) {
        if (bitmap == null) {
            Log.w("checkImages", "NULL bitmap");
        } else {
            saveBitmap(bitmap);

            haveImage = true;

            switch (imageIndex) {
            case 1:
                imageView1.setImageBitmap(bitmap);
                imageView1.setVisibility(View.VISIBLE);

                imageButton1.setVisibility(View.GONE);
                imageButton2.setVisibility(View.VISIBLE);

                // 标记图片已经选择了
                sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "YES");
                sph.commit();
                break;

            case 2:
                imageView2.setImageBitmap(bitmap);
                imageView2.setVisibility(View.VISIBLE);

                imageButton2.setVisibility(View.GONE);
                imageButton3.setVisibility(View.VISIBLE);

                // 标记图片已经选择了
                sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "YES");
                sph.commit();
                break;

            case 3:
                imageView3.setImageBitmap(bitmap);
                imageView3.setVisibility(View.VISIBLE);

                imageButton3.setVisibility(View.GONE);

                // 标记图片已经选择了
                sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "YES");
                sph.commit();
                break;
            }
        }
    }

    private void saveBitmap(Bitmap bm) {
        // A bitmap that could not be decoded leaves the working file as it is.
        if (bm == null) {
            return;
        }
        try {
            // Writes the bitmap as a quality 100 JPEG to the working file of slot imageIndex and
            // this form, such as "hseq12.jpg" for slot 1 of form 2, after deleting any "_edit"
            // copy of that name. Errors are only logged; the callers set the slot markers.
            String mBaseFolderPath = AppConfiguration.FILE_PATH;
            File dir = new File(mBaseFolderPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String mFilePath = AppConfiguration.FILE_PATH +
                    "hseq" + imageIndex + index + ".jpg";

            new File(mFilePath.replace(".jpg", "_edit.jpg")).delete(); // 删除

            FileOutputStream stream = new FileOutputStream(new File(mFilePath));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            stream.flush();
            stream.close();
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }

    /**
     * Re-encodes a bitmap as a quality 100 JPEG under an archive name such as "report2_12.jpg",
     * replacing any earlier file; a null bitmap writes nothing.
     */
    private void saveBitmapForArchive(Bitmap bm, String imageName) {
        if (bm == null) {
            return;
        }
        try {
            File dir = new File(AppConfiguration.FILE_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String mFilePath = AppConfiguration.FILE_PATH + imageName + ".jpg";
            FileOutputStream stream = new FileOutputStream(new File(mFilePath));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            stream.flush();
            stream.close();
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }

    /**
     * Decodes the working file of the given slot for this form, returning null if the file is
     * missing or unreadable.
     */
    private Bitmap getBitmap(int imageIndexInner) {
        String mFilePath = AppConfiguration.FILE_PATH +
                "hseq" + imageIndexInner + index + ".jpg";

        Bitmap bitmap = null;

        File file = new File(mFilePath);
        try {
            bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
        } catch (Exception e1) {
            Log.d("getBitmap", e1.getMessage());
        }
        return bitmap;
    }

    // 展示时间选择的控件
    private void showDateDialog(final EditText editText, final TextFieldTypeEnum textfieldType) {
        // Opens a date picker on today's date and writes the chosen date through Utils.formatDate.
        // For datetime fields a 24-hour time picker then appends the time as two-digit hours and
        // minutes, so 9:05 becomes "09:05". The date is written before the time picker opens, so
        // cancelling it leaves just the date.
        hideKeyboard();

        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        int curMonth = calendar.get(Calendar.MONTH);
        int curYear = calendar.get(Calendar.YEAR);
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        final int curMinute = calendar.get(Calendar.MINUTE);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                if (lang != null && lang.length() < 1) {
                }
                // the date is always formatted with the "no" language
                lang = "no";

                String monthOther = Utils.months[monthOfYear];
                monthOther = monthOther.substring(0, monthOther.length() - 1);

                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date newDate = c.getTime();

                editText.setText(Utils.formatDate(lang, newDate));

                if (textfieldType == TextFieldTypeEnum.datetime) {
                    // The date text is kept so the time is appended to it.
                    final String dateOnlyString = Utils.formatDate(lang, newDate);

                    FixTimePickerDialog timePickerDialog = new FixTimePickerDialog(
                            view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view,
                                        int hourOfDay, int minute) {
                                    String resultHours = Integer
                                            .toString(hourOfDay);
                                    // Single digits get a leading zero: hour 7 becomes "07".
                                    if (resultHours.length() == 1) {
                                        resultHours = "0" + resultHours;
                                    }
                                    String resultMinutes = Integer
                                            .toString(minute);
                                    if (resultMinutes.length() == 1) {
                                        resultMinutes = "0" + resultMinutes;
                                    }

                                    String dateTimeString = dateOnlyString + " " + resultHours + ":" + resultMinutes;
                                    editText.setText(dateTimeString);
                                }
                            }, curHour, curMinute, true);
                    timePickerDialog.show();
                }
            }
        };

        FixDatePickerDialog datePickerDialog = new FixDatePickerDialog(this,
                dateListener, curYear, curMonth, curDay);
        datePickerDialog.show();
    }

    // 进行邮件发送前，先生成关于表单详细内容的PDF文档
    private void generaterPDF() {
        // Writes the report to the PDF path from getFileName: a header with title and logo, a
        // two-column table of text and spinner fields, a one-column table of large texts, blank
        // boxes to write in, signature lines, a footer text and the archived pictures. The
        // pictures are read from FILE_PATH under their archive names, so saveReport has to run
        // first. Document and I/O errors are only printed, and the document is closed either way.
        Document document = new Document(PageSize.A4);
        // The footer shows "Page: " followed by the page number.
        HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont),
                true);
        footer.setBorder(Rectangle.NO_BORDER);
        document.setFooter(footer);

        try {
            PdfWriter writer = PdfWriter.getInstance(document,
                    new FileOutputStream(getFileName(".pdf")));

            writer.setPageEvent(new Watermark()); // 添加PDF内容水印
            pageNumberForPDF = 1;

            document.open();

            // The page count follows imageNumber: no picture gives 1, one or two pictures give 2,
            // and three pictures give 3.
            if (imageNumber == 0) {
                document.setPageCount(1);
            } else if (imageNumber <= 2) {
                document.setPageCount(2);
            } else if (imageNumber == 3) {
                document.setPageCount(3);
            }

            // Tables span the page width less 72 points; A4 is 595 points wide, which leaves about
            // 523.
            float tableWith = document.getPageSize().getWidth() - 72;

            // The title and the logo share the header row in the ratio 25 to 7.
            PdfPTable table0 = new PdfPTable(new float[] { 25, 7 });
            table0.setTotalWidth(tableWith);
            table0.setLockedWidth(true);// ensuring that the width is always the
                                        // same

            Phrase phrase = new Phrase(reportTitle, boldFont22);
            PdfPCell cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table0.addCell(cell);

            // top logo
            Image img = Image.getInstance(getImageStream(getResources(),
                    R.drawable.logo300_normal).toByteArray());

            cell = new PdfPCell(img, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setBorder(Rectangle.NO_BORDER);
            table0.addCell(cell);

            document.add(table0);

            // report user info begin
            PdfPTable table = new PdfPTable(2);
            table.setTotalWidth(tableWith);
            table.setLockedWidth(true);// ensuring that the width is always the
                                       // same

            for (int i = 0; i < reportItemList.size(); i++) {
                ReportItem item = reportItemList.get(i);
                // Only textfield and spinner items go into this two-column table, and the reporter
                // cell follows item 0 only when item 0 is one of these types.
                if (item.getFieldType() == FieldTypeEnum.textfield
                        || item.getFieldType() == FieldTypeEnum.spinner) {
                    phrase = new Phrase();

                    HSEQField field = editorMap.get(item.getDbId());
                    String title = item.getTitle();
                    if (field != null && field.getLabels() != null
                            && field.getLabels().size() > 0) {
                        title = HSEQEditorUtils.getLanguageLabelByLabels(this,
                                field.getLabels()).getValue();
                    }

                    phrase.add(new Chunk(title + " : ", boldFont10));
                    phrase.add(new Chunk(item.getValue(), font10));

                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);

                    if (i == 0) {
                        phrase = new Phrase();
                        phrase.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));

                        String name = sph.getValue(SharedPreferencesHelper.SETTING1) +
                                " " + sph.getValue(SharedPreferencesHelper.SETTING2);
                        phrase.add(new Chunk(name, font10));

                        cell = new PdfPCell(phrase);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);
                    }
                }
            }

            document.add(table);

            document.add(new Paragraph("  "));

            PdfPTable table2 = new PdfPTable(1);
            table2.setTotalWidth(tableWith);
            table2.setLockedWidth(true);// ensuring that the width is always the
                                        // same

            for (int i = 0; i < reportItemList.size(); i++) {
                final ReportItem item = reportItemList.get(i);
                // Each large text gets a full-width cell with its title, a blank line and the
                // text.
                if (item.getFieldType() == FieldTypeEnum.largetext) {
                    final HSEQField field = editorMap.get(item.getDbId());

                    String title = item.getTitle();
                    if (field != null && field.getLabels() != null
                            && field.getLabels().size() > 0) {
                        title = HSEQEditorUtils.getLanguageLabelByLabels(
                                this, field.getLabels()).getValue();
                    }

                    phrase = new Phrase();
                    phrase.add(new Chunk(title, boldFont10));
                    phrase.add(new Chunk("\n\n"));
                    phrase.add(new Chunk(item.getValue(), font10));

                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table2.addCell(cell);
                }
            }

            document.add(table2);

            document.add(new Paragraph(" "));
            Phrase phrase1 = new Phrase(getString(R.string.pdf10), boldFont12);
            document.add(phrase1);

            PdfPTable table3 = new PdfPTable(2);
            table3.setTotalWidth(tableWith);
            table3.setLockedWidth(true);// ensuring that the width is always the
                                        // same

            Phrase phrase2 = new Phrase();
            // Forms 3 and 6 head the first writing box with pdf12 and the other forms with pdf1;
            // the newline chunks reserve blank height to write in.
            if (index == 3 || index == 6) {
                phrase2.add(new Chunk(getString(R.string.pdf12), boldFont10));
            } else {
                phrase2.add(new Chunk(getString(R.string.pdf1), boldFont10));
            }
            phrase2.add(new Chunk("\n\n\n\n\n\n\n\n"));

            PdfPCell cell2 = new PdfPCell(phrase2);
            cell2.setColspan(2);
            cell2.setPadding(CELL_PADDING_WIDTH);
            table3.addCell(cell2);

            Phrase phrase3 = new Phrase();
            phrase3.add(new Chunk(getString(R.string.pdf2), boldFont10));
            phrase3.add(new Chunk("\n\n\n\n"));

            PdfPCell cell3 = new PdfPCell(phrase3);
            cell3.setPadding(CELL_PADDING_WIDTH);
            table3.addCell(cell3);

            Phrase phrase4 = new Phrase();
            phrase4.add(new Chunk(getString(R.string.pdf3), boldFont10));
            phrase4.add(new Chunk("\n\n\n\n"));

            PdfPCell cell4 = new PdfPCell(phrase4);
            cell4.setPadding(CELL_PADDING_WIDTH);
            table3.addCell(cell4);

            Phrase phrase5 = new Phrase();
            phrase5.add(new Chunk(getString(R.string.pdf4), boldFont10));
            phrase5.add(new Chunk("\n\n\n\n\n\n\n\n"));

            PdfPCell cell5 = new PdfPCell(phrase5);
            cell5.setColspan(2);
            cell5.setPadding(CELL_PADDING_WIDTH);
            table3.addCell(cell5);

            document.add(table3);
            document.add(new Paragraph("  "));

            // Signature area in five columns: label, line, narrow gap, label, line. Cells added as
            // plain phrases use the default cell, whose bottom border draws the line, and a
            // full-width blank row separates the two rows.
            PdfPTable signTable = new PdfPTable(new float[] { 2, 2, 0.5f, 2, 2 });
            signTable.getDefaultCell().setBorder(Rectangle.BOTTOM);
            signTable.setTotalWidth(tableWith);
            signTable.setLockedWidth(true);// ensuring that the width is always
                                           // the same
            signTable.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);

            PdfPCell cell6 = new PdfPCell(new Phrase(getResources().getString(
                    R.string.pdf5), boldFont10));
            cell6.setBorder(Rectangle.NO_BORDER);
            cell6.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signTable.addCell(cell6);

            signTable.addCell(new Phrase("\n", font8));

            PdfPCell cell7 = new PdfPCell(new Phrase("  ", boldFont10));
            cell7.setBorder(Rectangle.NO_BORDER);
            cell7.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signTable.addCell(cell7);

            PdfPCell cell8 = new PdfPCell(new Phrase(getResources().getString(
                    R.string.pdf6), boldFont10));
            cell8.setBorder(Rectangle.NO_BORDER);
            cell8.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signTable.addCell(cell8);

            signTable.addCell(new Phrase("\n", font8));

            PdfPCell cell9 = new PdfPCell(new Phrase("  ", font5));
            cell9.setColspan(5);
            cell9.setBorder(Rectangle.NO_BORDER);
            signTable.addCell(cell9);

            PdfPCell cell10 = new PdfPCell(new Phrase(getResources().getString(
                    R.string.pdf7), boldFont10));
            cell10.setBorder(Rectangle.NO_BORDER);
            cell10.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signTable.addCell(cell10);

            signTable.addCell(new Phrase("\n", font10));

            PdfPCell cell11 = new PdfPCell(new Phrase("  ", boldFont10));
            cell11.setBorder(Rectangle.NO_BORDER);
            cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signTable.addCell(cell11);

            PdfPCell cell12 = new PdfPCell(new Phrase(getResources().getString(
                    R.string.pdf8), boldFont10));
            cell12.setBorder(Rectangle.NO_BORDER);
            cell12.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signTable.addCell(cell12);

            signTable.addCell(new Phrase("\n", font10));

            document.add(signTable);
            document.add(new Paragraph("  "));

            // With CUSTOM_MAIL_PDF set the bottomPDF text is used with the app name filled in;
            // otherwise pdf9 is printed in red 9-point bold.
            if (AppConfiguration.CUSTOM_MAIL_PDF) {
                String bottomString = getString(R.string.bottomPDF);
                bottomString = bottomString.replace("«APP NAME»", AppConfiguration.APP_NAME);
                document.add(new Paragraph(bottomString, font10));
            } else {
                Font fontBottom = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
                fontBottom.setColor(Color.RED);

                document.add(new Paragraph(getResources().getString(R.string.pdf9), fontBottom));
            }

            // This paragraph will contain a table that holds up to three images.
            if ((report.imagePath1 != null && report.imagePath1.length() > 0) ||
                    (report.imagePath2 != null && report.imagePath2.length() > 0) ||
                    (report.imagePath3 != null && report.imagePath3.length() > 0)) {
                document.add(new Paragraph(" \n\n"));
                // Each picture gets its own row, centred between two narrow empty cells in the
                // ratio 0.2 to 2 to 0.2.
                PdfPTable tableImage = new PdfPTable(new float[] { 0.2f, 2, 0.2f });

                PdfPCell emptyCell = new PdfPCell(new Phrase(" ", boldFont10));
                emptyCell.setBorder(Rectangle.NO_BORDER);

                Image image;

                if (report.imagePath1 != null && report.imagePath1.length() > 0) {
                    image = Image.getInstance(AppConfiguration.FILE_PATH + report.imagePath1 + ".jpg");

                    tableImage.addCell(emptyCell);
                    PdfPCell imageCell = new PdfPCell(image, true);
                    imageCell.setPadding(3);
                    imageCell.setBorder(Rectangle.NO_BORDER);
                    imageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    tableImage.addCell(imageCell);

                    tableImage.addCell(emptyCell);
                }

                if (report.imagePath2 != null && report.imagePath2.length() > 0) {
                    image = Image.getInstance(AppConfiguration.FILE_PATH + report.imagePath2 + ".jpg");

                    tableImage.addCell(emptyCell);
                    PdfPCell imageCell = new PdfPCell(image, true);
                    imageCell.setPadding(3);
                    imageCell.setBorder(Rectangle.NO_BORDER);
                    imageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    tableImage.addCell(imageCell);

                    tableImage.addCell(emptyCell);
                }

                if (report.imagePath3 != null && report.imagePath3.length() > 0) {
                    image = Image.getInstance(AppConfiguration.FILE_PATH + report.imagePath3 + ".jpg");

                    tableImage.addCell(emptyCell);
                    PdfPCell imageCell = new PdfPCell(image, true);
                    imageCell.setPadding(3);
                    imageCell.setBorder(Rectangle.NO_BORDER);
                    imageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    tableImage.addCell(imageCell);

                    tableImage.addCell(emptyCell);
                }

                document.add(tableImage);
            }
        } catch (DocumentException de) {
            System.err.println(de.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }

        // Reached after caught errors too, so the file is closed in both cases.
        document.close();
    }

    /**
     * Posts the report when SEND_TO_DB is set, then sends mHandler message 1 on success, including
     * when nothing was posted, or 0 on any exception.
     */
    private class LoadThread implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            try {
                if (AppConfiguration.SEND_TO_DB) {
                    getData();
                }
                message.what = 1;
            } catch (Exception e) {
                message.what = 0;
            }

            mHandler.sendMessage(message);
        }
    }

    /**
     * Offline path: saves the report, builds the PDF when e-mail is enabled, and sends message 2,
     * or 0 on failure.
     */
    private class LoadOfflineThread implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            try {
                saveReport();
                if (AppConfiguration.EMAIL_ENABLED) {
                    generaterPDF();
                }
                message.what = 2;
            } catch (Exception e) {
                message.what = 0;
            }

            mHandler.sendMessage(message);
        }
    }

    /**
     * Fetches the receiver list for this user, caches the JSON in preferences and sends message 3.
     * On failure it sends 12, which mHandler handles only by dismissing the progress dialog if
     * there is one.
     */
    private class LoadEmailsThread implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            try {
                emailJson = new HttpsURLConnectionHelper().getPostData("https://reports-api.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid="
                        + AppConfiguration.UID, "");
                sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                sph.commit();

                message.what = 3;
            } catch (Exception e) {
                message.what = 12;
            }

            mHandler.sendMessage(message);
        }
    }

    /**
     * Created during construction, so it handles messages on the UI thread and the worker results
     * can touch views. Message 1 marks the report sent with upload state 1 and goes on to e-mail
     * or to a closing dialog; 0 shows a retry toast; 2 stores upload state 2 and goes on to e-mail
     * or closes; 3 fills the receiver spinner. The progress dialog is dismissed after every
     * message.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                report.setSent();
                report.setUpload(1);
                // Saving again stores the sent state and the upload flag with the report.
                saveReport();
                if (AppConfiguration.EMAIL_ENABLED) {
                    sentEmail();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            QuickReportActivity.this);
                    builder.setTitle(R.string.successToDatabase)
                            .setCancelable(false)
                            .setPositiveButton(R.string.OK,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if (msg.what == 0) {
                Toast.makeText(QuickReportActivity.this,
                        "Commit failed, please retry!", Toast.LENGTH_LONG)
                        .show();
            } else if (msg.what == 2) {
                report.setUpload(2);
                saveReport();
                if (AppConfiguration.EMAIL_ENABLED) {
                    sentEmail();
                } else {
                    finish();
                }
            } else if (msg.what == 3) {
                parseJson(emailJson);
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    };

}
