/*
 * Lets the user create or edit one sub-task of an SJA, held as a Risk, and save it. onCreate reads
 * the Risk and its context from the intent extras and wires every control. It then fills the form
 * from the Risk, or starts a new one at risk value 1. The colour buttons, the radio group and
 * returned selector results write straight into the shared risk field and set isChanged. The four
 * text fields are copied into the Risk only by saveRisk, and back() compares them with it to
 * decide whether to ask before leaving.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.ilc.R;

public class SJASubTaskActivity extends BaseHSEQActivity {

	/**
	 * True until a Risk arrives in the extras; it picks which dialog follows a save. It stays true
	 * after "add next sub-task", so a chain of new sub-tasks keeps offering the next one.
	 */
	private boolean isNew = true;
	/**
	 * Set by colour, radio and selector changes and by back()'s text check. Cleared after setup,
	 * after saveRisk and when a fresh sub-task form starts. back() asks before leaving only while
	 * it is true.
	 */
	private boolean isChanged = false;
	private Risk risk;
	private String sjaDate;
	private String sjaMainTask;
	/**
	 * saveRisk writes pid as the Risk's sja id, while sjaId only seeds a brand-new Risk in
	 * onCreate.
	 */
	private int pid;
	private int sjaId;
	/**
	 * Sort position for a new Risk; starts at 1 unless passed, and grows by one with each "add
	 * next sub-task".
	 */
	private int sort = 1;
	/**
	 * Request codes for the two LargeTextActivity edits; they differ from HELP1 and HELP2, so
	 * onActivityResult can tell all four results apart.
	 */
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	/**
	 * Request codes for SJARiskSelectorActivity: HELP1 answers the risk value, HELP2 the new risk
	 * value after actions.
	 */
	public static final int HELP1 = 1;
	public static final int HELP2 = 2;

	private TextView titleTV;
	private LinearLayout layoutActions;
	private EditText subTaskET, descET, whichActionsET, responsibleET;
	private LinearLayout linearLayoutNewRiskValue;
	private RadioGroup radioGroup;
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	/**
	 * Row 1 (green, yellow, red) shows risk value 1, 2 or 3, and row 2 shows the new risk value.
	 * The selected image marks the stored value; with new risk value 0 no row-2 button is
	 * selected.
	 */
	private ImageButton green1, green2, yellow1, yellow2, red1, red2;
	private ImageButton help1, help2;
	private Button quickReportsButton;
	private Button saveButton;

	/**
	 * Listeners are attached before the form is filled, so checking a radio button while filling
	 * already runs the group listener. By then risk is set in both branches below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_subtask_activity);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// Get parameters from intent
		Bundle bundle = getIntent().getExtras();
		// A Risk passed as "risk" puts the screen in edit mode. pid and sort must be Integer
		// extras, since the casts unbox them; missing keys keep the defaults 0 and 1.
		if (bundle != null && bundle.get("risk") != null) {
			risk = (Risk) bundle.get("risk");
			risk.setTransient(false);
		}
		if (bundle != null && bundle.get("pid") != null)
			pid = (Integer) bundle.get("pid");
		if (bundle != null && bundle.get("sort") != null)
			sort = (Integer) bundle.get("sort");
		if (bundle != null && bundle.get("date") != null)
			sjaDate = bundle.getString("date");
		if (bundle != null && bundle.get("mainTask") != null)
			sjaMainTask = bundle.getString("mainTask");

		// Title
		titleTV = (TextView) findViewById(R.id.tvSubSJATitle);
		if (risk != null) {
			titleTV.setText(R.string.EditSubTask);
			isNew = false;
		}

		// getIntExtra gives 0 when the key is missing; the value only seeds a brand-new Risk.
		sjaId = getIntent().getIntExtra("SJA_id", 0);

		layoutActions = (LinearLayout) findViewById(R.id.layoutActions);

		// Sub task
		subTaskET = (EditText) findViewById(R.id.editTextSubtask);
		responsibleET = (EditText) findViewById(R.id.editTextResponsible);

		// Description
		descET = (EditText) findViewById(R.id.editTextDesc);
		// Every touch moves the caret to the end and stops the parent view from intercepting the
		// gesture until the finger lifts. Returning false leaves the event to the EditText, so the
		// click listener below still fires and opens the large editor.
		descET.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.editTextDesc) {
					Spannable spanText = descET.getText();
					Selection.setSelection(spanText, descET.getText().length());
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});
		// The current text goes to LargeTextActivity; a result under GET_LARGETEXT1 replaces the
		// field in onActivityResult.
		descET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJASubTaskActivity.this.getApplicationContext(), LargeTextActivity.class);
				intent.putExtra("title", getString(R.string.SubtaskDesc));
				intent.putExtra("value", descET.getText().toString());
				SJASubTaskActivity.this.startActivityForResult(intent, GET_LARGETEXT1);
			}
		});

		// What actions
		whichActionsET = (EditText) findViewById(R.id.editTextwhichActions);
		// Same touch and click handling as the description, with GET_LARGETEXT2 as the request
		// code.
		whichActionsET.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.editTextwhichActions) {
					Spannable spanText = whichActionsET.getText();
					Selection.setSelection(spanText, whichActionsET.getText().length());
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});
		whichActionsET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJASubTaskActivity.this.getApplicationContext(), LargeTextActivity.class);
				intent.putExtra("title", getString(R.string.whichActions));
				intent.putExtra("value", whichActionsET.getText().toString());
				SJASubTaskActivity.this.startActivityForResult(intent, GET_LARGETEXT2);
			}
		});

		// New risk value
		linearLayoutNewRiskValue = (LinearLayout) findViewById(R.id.LinearLayoutNewRiskVale);
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupActionPerformed);
		radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
		radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);
		// Yes shows the new-risk-value row and stores actionPerformed 1. No hides it, stores 2,
		// resets the new risk value to 0 and unselects all row-2 buttons, so the hidden row holds
		// no choice.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				isChanged = true;
				switch (checkedId) {
				case R.id.YesRadioButton:
					linearLayoutNewRiskValue.setVisibility(LinearLayout.VISIBLE);
					risk.setActionPerformed(1);
					break;
				case R.id.NoRadioButton:
					linearLayoutNewRiskValue.setVisibility(LinearLayout.GONE);
					risk.setActionPerformed(2);
					risk.setNewRiskValue(0);
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
					break;
				}
			}
		});
		green1 = (ImageButton) findViewById(R.id.buttonGreen1);
		green2 = (ImageButton) findViewById(R.id.buttonGreen2);
		yellow1 = (ImageButton) findViewById(R.id.buttonYellow1);
		yellow2 = (ImageButton) findViewById(R.id.buttonYellow2);
		red1 = (ImageButton) findViewById(R.id.buttonRed1);
		red2 = (ImageButton) findViewById(R.id.buttonRed2);

		// Risk value
		green1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard skips a tap on the current value, so it neither redraws nor marks the
				// form changed. Green (1) hides the actions section; yellow (2) and red (3) show
				// it. For example, with value 1, a red tap stores 3, selects red and shows the
				// actions.
				if (risk.getRiskValue() != 1) {
					risk.setRiskValue(1);
					green1.setImageResource(R.drawable.green_selected);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_normal);
					isChanged = true;
					layoutActions.setVisibility(View.GONE);
				}
			}
		});
		yellow1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (risk.getRiskValue() != 2) {
					risk.setRiskValue(2);
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_selected);
					red1.setImageResource(R.drawable.red_normal);
					isChanged = true;
					layoutActions.setVisibility(View.VISIBLE);
				}
			}
		});
		red1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (risk.getRiskValue() != 3) {
					risk.setRiskValue(3);
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_selected);
					isChanged = true;
					layoutActions.setVisibility(View.VISIBLE);
				}
			}
		});

		// New risk value after actions
		green2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern for the new risk value, without touching the actions section.
				if (risk.getNewRiskValue() != 1) {
					risk.setNewRiskValue(1);
					green2.setImageResource(R.drawable.green_selected);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
					isChanged = true;
				}
			}
		});
		yellow2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (risk.getNewRiskValue() != 2) {
					risk.setNewRiskValue(2);
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_selected);
					red2.setImageResource(R.drawable.red_normal);
					isChanged = true;
				}
			}
		});
		red2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (risk.getNewRiskValue() != 3) {
					risk.setNewRiskValue(3);
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_selected);
					isChanged = true;
				}
			}
		});

		// Help buttons
		help1 = (ImageButton) findViewById(R.id.buttonHelp1);
		help2 = (ImageButton) findViewById(R.id.buttonHelp2);
		// Both help buttons open the same selector; only the request code tells onActivityResult
		// which row the answer belongs to.
		help1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJASubTaskActivity.this.getApplicationContext(), SJARiskSelectorActivity.class);
				SJASubTaskActivity.this.startActivityForResult(intent, HELP1);
			}
		});
		help2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJASubTaskActivity.this.getApplicationContext(), SJARiskSelectorActivity.class);
				SJASubTaskActivity.this.startActivityForResult(intent, HELP2);
			}
		});

		// Quickreports
		quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
		// The dialog passes back the chosen report index. The report starts with the SJA date, the
		// actions text and a description built from these parts.
		quickReportsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuickreportDialog dialog = new QuickreportDialog(v.getContext());
				dialog.setListener(new QuickreportDialog.QuickreportListener() {
					@Override
					public void onQuickreportSelected(int index) {

						// Report text
						String describe = getString(R.string.SJATitle) + "\n";
						// The SJA title comes first, then the main task and the sub-task only when
						// non-empty, each ending in a newline, then the description. With main
						// task "Lift", an empty sub-task and description "Wind", this gives three
						// lines: the title, "Lift" and "Wind".
						if (sjaMainTask != null && sjaMainTask.length() > 0)
							describe += sjaMainTask + "\n";
						if (subTaskET.getText().toString().length() > 0)
							describe += subTaskET.getText().toString() + "\n";
						describe += descET.getText().toString();

						// Start Quickreport
						Intent intent = new Intent(SJASubTaskActivity.this.getApplicationContext(), QuickReportActivity.class);
						intent.putExtra("index", index);
						intent.putExtra("date", sjaDate);
						intent.putExtra("describe", describe);
						intent.putExtra("actions", whichActionsET.getText().toString());
						SJASubTaskActivity.this.startActivity(intent);
					}
				});
				dialog.show();
			}
		});

		// Save button
		saveButton = (Button) findViewById(R.id.buttonSave);
		// saveRisk runs before any dialog, so the Risk is stored whichever button is pressed. Both
		// dialogs are non-cancelable, so one of their two buttons must close them.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				saveRisk();
				
				// Risk saved - Dialog
				if (isNew) {
					// Add next sub-task
					AlertDialog.Builder builder = new AlertDialog.Builder(SJASubTaskActivity.this);
					// "Add next" reuses the form for another Risk in the same SJA. It keeps the
					// saved sja id, raises sort by one and starts again at risk value 1 with green
					// selected. OK only dismisses, and the just-saved Risk stays the one being
					// edited.
					builder.setTitle(R.string.SaveSuccess).setCancelable(false).setPositiveButton(R.string.AddNextSubtask, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							int sja_id = risk.getSja_id();
							risk = new Risk();
							risk.setSja_id(sja_id);
							sort += 1;
							risk.setSort(sort);
							risk.setRiskValue(1);
							subTaskET.setText(risk.getSubtask());
							descET.setText(risk.getDesc());
							whichActionsET.setText(risk.getWhichActions());
							responsibleET.setText(risk.attr1);
							green1.setImageResource(R.drawable.green_selected);
							yellow1.setImageResource(R.drawable.yellow_normal);
							red1.setImageResource(R.drawable.red_normal);
							green2.setImageResource(R.drawable.green_normal);
							yellow2.setImageResource(R.drawable.yellow_normal);
							red2.setImageResource(R.drawable.red_normal);
							// Checking No goes through the group listener, so the fresh risk gets
							// actionPerformed 2 and newRiskValue 0, the same defaults as the form
							// shows, and the fresh form counts as unchanged.
							radioButtonYes.setChecked(false);
							radioButtonNo.setChecked(true);
							isChanged = false;
							linearLayoutNewRiskValue.setVisibility(View.GONE);
							layoutActions.setVisibility(View.GONE);
						}
					}).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Back button
					AlertDialog.Builder builder = new AlertDialog.Builder(SJASubTaskActivity.this);
					// For an edited sub-task, the positive button closes the screen and OK stays
					// on it.
					builder.setTitle(R.string.SaveSuccess).setCancelable(false).setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		// Existing risk
		if (risk != null) {

			// Sub task
			subTaskET.setText(risk.getSubtask());
			// The actions section starts hidden and is shown only for risk value 2 or 3. A stored
			// value outside 1–3 leaves the row-1 images as the layout set them.
			descET.setText(risk.getDesc());
			whichActionsET.setText(risk.getWhichActions());
			responsibleET.setText(risk.attr1);

			// Actions
			layoutActions.setVisibility(View.GONE);

			// Risk value
			if (risk.getRiskValue() == 1) {
				green1.setImageResource(R.drawable.green_selected);
				yellow1.setImageResource(R.drawable.yellow_normal);
				red1.setImageResource(R.drawable.red_normal);
			} else if (risk.getRiskValue() == 2) {
				green1.setImageResource(R.drawable.green_normal);
				yellow1.setImageResource(R.drawable.yellow_selected);
				red1.setImageResource(R.drawable.red_normal);
				layoutActions.setVisibility(View.VISIBLE);
			} else if (risk.getRiskValue() == 3) {
				green1.setImageResource(R.drawable.green_normal);
				yellow1.setImageResource(R.drawable.yellow_normal);
				red1.setImageResource(R.drawable.red_selected);
				layoutActions.setVisibility(View.VISIBLE);
			}

			// New risk value
			if (risk.getActionPerformed() == 1) {
				// Yes
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
				// Row 2 then marks the stored new risk value; 0 or any other value leaves its
				// images untouched. Any actionPerformed other than 1 is shown as No.
				linearLayoutNewRiskValue.setVisibility(LinearLayout.VISIBLE);
				if (risk.getNewRiskValue() == 1) {
					green2.setImageResource(R.drawable.green_selected);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
				} else if (risk.getNewRiskValue() == 2) {
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_selected);
					red2.setImageResource(R.drawable.red_normal);
				} else if (risk.getNewRiskValue() == 3) {
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_selected);
				}

			} else {
				// No
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
				linearLayoutNewRiskValue.setVisibility(LinearLayout.GONE);
			}

		} else {

			// Risk
			risk = new Risk();
			// A new Risk takes the SJA id from the intent, the passed sort and risk value 1, which
			// matches the green button selected below.
			risk.setSja_id(sjaId);
			risk.setSort(sort);
			risk.setRiskValue(1);

			// Risk value
			green1.setImageResource(R.drawable.green_selected);
			yellow1.setImageResource(R.drawable.yellow_normal);
			red1.setImageResource(R.drawable.red_normal);
		}

		// Checking the stored choice above went through the group listener: nothing is changed yet.
		isChanged = false;

		// Hide keyboard
		hideKeyboard();
	}

	// Return data from large text and risk selector screens
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Large-text results are checked first, and any other request code falls through to the
		// selector switch. A RESULT_OK reply must carry a "value" extra, because it is read at
		// once.
		if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
			descET.setText(data.getExtras().get("value").toString());
		} else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
			whichActionsET.setText(data.getExtras().get("value").toString());
		} else {
		
		switch (requestCode) {

		// Risk value
		case HELP1:
			switch (resultCode) {
			case RESULT_OK:
				// The selector's "riskValue" is stored even outside 1–3, but only 1, 2 and 3
				// redraw the row and set the actions section as a colour tap would. Unlike a tap,
				// picking the current value again still marks the form changed.
				int riskValue = data.getExtras().getInt("riskValue");
				risk.setRiskValue(riskValue);
				isChanged = true;
				switch (riskValue) {
				case 1:
					green1.setImageResource(R.drawable.green_selected);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_normal);
					layoutActions.setVisibility(View.GONE);
					break;
				case 2:
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_selected);
					red1.setImageResource(R.drawable.red_normal);
					layoutActions.setVisibility(View.VISIBLE);
					break;
				case 3:
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_selected);
					layoutActions.setVisibility(View.VISIBLE);
					break;
				}
				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		case HELP2:
			switch (resultCode) {
			case RESULT_OK:
				// Same handling for the new risk value, without the actions section.
				int riskValue = data.getExtras().getInt("riskValue");
				risk.setNewRiskValue(riskValue);
				isChanged = true;
				switch (riskValue) {
				case 1:
					green2.setImageResource(R.drawable.green_selected);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
					break;
				case 2:
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_selected);
					red2.setImageResource(R.drawable.red_normal);
					break;
				case 3:
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_selected);
					break;
				}
				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		}
		// Only requests not handled as large text reach the superclass here.
		super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Back button pressed
	private void back() {
		// The result is set before the check, so the caller gets RESULT_OK whether the screen
		// closes directly or through the dialog.
		setResult(RESULT_OK, new Intent());
		// Because && binds tighter than ||, each test reads per field: a new risk (id 0) counts
		// any non-empty text as a change, and a saved risk counts any difference from its stored
		// value. The chain stops at the first hit. isChanged may already be true from a colour
		// tap, a help pick or the action-performed choice.
		if (risk.getId() == 0 && subTaskET.getText().toString().length() > 0 || risk.getId() > 0 && !subTaskET.getText().toString().equals(risk.getSubtask()))
			isChanged = true;
		else if (risk.getId() == 0 && descET.getText().toString().length() > 0 || risk.getId() > 0 && !descET.getText().toString().equals(risk.getDesc()))
			isChanged = true;
		else if (risk.getId() == 0 && whichActionsET.getText().toString().length() > 0 || risk.getId() > 0 && !whichActionsET.getText().toString().equals(risk.getWhichActions()))
			isChanged = true;
		else if (risk.getId() == 0 && responsibleET.getText().toString().length() > 0 || risk.getId() > 0 && !responsibleET.getText().toString().equals(risk.attr1))
			isChanged = true;

		// For example, a saved Risk with sub-task "Rig" edited to "Rig up" reaches this dialog. It
		// cannot be dismissed: Back discards the text edits, and the other button runs saveRisk
		// first. Every path ends in finish().
		if (isChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.subTaskChangedMessage).setCancelable(false).setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			}).setNegativeButton(R.string.SaveBack, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveRisk();
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else
			finish();
	}

	// Hardware back button pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event counts, so holding the back key does not call back() again. It is
		// consumed, so back() alone decides whether the screen closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Save risk
	private void saveRisk() {
		// Copies the four text fields into the Risk before persisting it; colour, radio and
		// selector choices are already in it.
		risk.setSubtask(subTaskET.getText().toString());
		risk.setDesc(descET.getText().toString());
		risk.setWhichActions(whichActionsET.getText().toString());
		risk.attr1 = responsibleET.getText().toString();
		// Every save sets the sja id to pid from the extras, whatever the Risk held before. With
		// no "pid" extra, that value is 0.
		risk.setSja_id(pid);
		risk.save();
		// After this, a later back() asks only if a control marks the form changed again or its
		// text check finds a difference.
		isChanged = false;
	}
}
