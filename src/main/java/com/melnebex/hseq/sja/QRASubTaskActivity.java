/*
 * Edits one Risk subtask of a job analysis. onCreate reads an existing Risk and context values
 * (pid, sort, date, process reference) from the intent extras, or builds a fresh Risk, then wires
 * up the form. Colour buttons, the action-performed radio group and the help selector results
 * write straight into that Risk, while the text fields are copied in only by saveRisk. All these
 * handlers share the isChanged flag; saveRisk clears it, and back() checks it, together with a
 * field-by-field comparison, to decide whether to prompt before closing. Large-text editors and
 * the help selector report back through onActivityResult, routed by the request-code constants,
 * and quick reports open ContentActivity with text assembled from the form.
 */
package com.melnebex.hseq.sja;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.quickreports.ContentActivity;
import com.melnebex.hseq.quickreports.QuickreportDialog;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;

public class QRASubTaskActivity extends BaseHSEQActivity {
    /**
     * Request codes for the two help selectors: HELP1 sets the initial risk value and HELP2 the
     * value after actions, and onActivityResult tells the results apart by these numbers.
     */
    public final static int HELP1 = 1;
    public final static int HELP2 = 2;

    /**
     * The risk being edited. Every handler writes into this one object and the add-next-subtask
     * action replaces it, so handlers must read the field each time rather than hold a copy.
     */
    private Risk risk;
    /**
     * Read from the "SJA_id" extra and applied only to a freshly built risk; saveRisk then sets
     * the sja id from pid instead.
     */
    private int sjaId;
    /**
     * Stays 0 when the "pid" extra is missing; saveRisk writes it into the risk's sja id on every
     * save.
     */
    private int pid;
    private TextView titleTV;

    /**
     * Cleared only when a risk arrives in the extras, and it picks which dialog follows a save.
     * The add-next action does not reset it, so every later save on this screen offers another
     * subtask.
     */
    private boolean isNew = true;
    /**
     * Set by any colour, radio or help-result change and by back() when text differs; cleared at
     * the end of onCreate's setup, by the add-next action and by saveRisk.
     */
    private boolean isChanged = false;
    /**
     * Sort position of the risk being built. It starts at 1 or the "sort" extra and grows by one
     * each time the user adds the next subtask, e.g. passed 3 then two add-next taps gives 5.
     */
    private int sort = 1;

    private LinearLayout linearLayoutNewRiskValue, layoutActions;
    private EditText etProcessSteps;
    private EditText etDesc;
    private EditText etActions;
    private EditText etResponsible;
    private Button saveButton;
    private Button quickReportsButton;

    private ImageButton help1, help2;
    private ImageButton green1, green2;
    private ImageButton yellow1, yellow2;
    private ImageButton red1, red2;

    private RadioGroup radioGroup;
    private RadioButton radioButtonYes;
    private RadioButton radioButtonNo;
    private String qraDate;
    private String qraProcessReference;

    /**
     * Request codes for the large-text editors; they differ from HELP1 and HELP2 so
     * onActivityResult can route each result to its field.
     */
    private final int GET_LARGETEXT_PROCESS_STEPS = 11;
    private final int GET_LARGETEXT_DESC = 12;
    private final int GET_LARGETEXT_ACTIONS = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qra_subtask_activity);

        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        // Each extra is read only when present, so missing keys keep the field defaults: no risk,
        // pid 0, sort 1, null date and null reference.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.get("risk") != null) {
            this.risk = (Risk) bundle.get("risk");
            this.risk.setTransient(false);
        }

        if (bundle != null && bundle.get("pid") != null) {
            // Casting the boxed extra to int unboxes it, so a value stored as anything other than
            // an Integer throws ClassCastException here.
            this.pid = (int) bundle.get("pid");
        }

        if (bundle != null && bundle.get("sort") != null) {
            this.sort = (int) bundle.get("sort");
        }

        if (bundle != null && bundle.get("date") != null) {
            this.qraDate = bundle.getString("date");
        }

        if (bundle != null && bundle.get("processReference") != null) {
            this.qraProcessReference = bundle.getString("processReference");
        }

        titleTV = (TextView) findViewById(R.id.tvSubSJATitle);


        // A passed-in risk switches the title to edit mode; otherwise the layout's own title
        // stays.
        if (risk != null) {
            titleTV.setText(R.string.EditSubTask);
            this.isNew = false;
        }

        // getIntExtra yields 0 when "SJA_id" is absent.
        sjaId = getIntent().getIntExtra("SJA_id", 0);

        layoutActions = (LinearLayout) findViewById(R.id.layoutActions);

        this.etProcessSteps = (EditText) findViewById(R.id.etProcessSteps);
        this.etDesc = (EditText) findViewById(R.id.etDesc);
        this.etActions = (EditText) findViewById(R.id.etPreentiveActions);
        this.etResponsible = (EditText) findViewById(R.id.editTextResponsible);

        this.linearLayoutNewRiskValue = (LinearLayout) findViewById(R.id.LinearLayoutNewRiskVale);
        this.radioGroup = (RadioGroup) findViewById(R.id.RadioGroupActionPerformed);
        this.radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
        this.radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

        this.green1 = (ImageButton) findViewById(R.id.buttonGreen1);
        this.green2 = (ImageButton) findViewById(R.id.buttonGreen2);
        this.yellow1 = (ImageButton) findViewById(R.id.buttonYellow1);
        this.yellow2 = (ImageButton) findViewById(R.id.buttonYellow2);
        this.red1 = (ImageButton) findViewById(R.id.buttonRed1);
        this.red2 = (ImageButton) findViewById(R.id.buttonRed2);

        // The request code given with each field is the one onActivityResult matches to put the
        // returned text into that field.
        setupLargeTextField(etProcessSteps, getString(R.string.QRA_subtask_process_steps), GET_LARGETEXT_PROCESS_STEPS);
        setupLargeTextField(etDesc, getString(R.string.QRA_subtask_describe_potential_risks), GET_LARGETEXT_DESC);
        setupLargeTextField(etActions, getString(R.string.QRA_subtask_actions_performed), GET_LARGETEXT_ACTIONS);

        // The listener dereferences risk, so risk must be set before any check change; in onCreate
        // the checks happen only after risk has been assigned.
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                isChanged = true;
                switch (checkedId) {
                    case R.id.YesRadioButton:
                        linearLayoutNewRiskValue.setVisibility(View.VISIBLE);
                        risk.setActionPerformed(1);
                        break;
                    // Choosing No also discards the after-action value: newRiskValue goes to 0 and
                    // the second colour row is reset to unselected, whereas Yes only shows the row
                    // and keeps any earlier value.
                    case R.id.NoRadioButton:
                        linearLayoutNewRiskValue.setVisibility(View.GONE);
                        risk.setActionPerformed(2);
                        risk.setNewRiskValue(0);
                        green2.setImageResource(R.drawable.green_normal);
                        yellow2.setImageResource(R.drawable.yellow_normal);
                        red2.setImageResource(R.drawable.red_normal);
                        break;
                    default:
                        break;
                }
            }
        });

        // The first colour row sets riskValue 1, 2 or 3; green hides the actions section and
        // yellow or red shows it. For example, with riskValue 1, tapping red stores 3, highlights
        // red and reveals the actions.
        green1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Re-tapping the colour already chosen does nothing, so it neither redraws nor
                // marks the form changed.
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

        yellow1.setOnClickListener(new OnClickListener() {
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

        red1.setOnClickListener(new OnClickListener() {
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

        // The second row only records newRiskValue and redraws its own buttons; unlike the first
        // row it changes no section visibility.
        green2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (risk.getNewRiskValue() != 1) {
                    risk.setNewRiskValue(1);
                    green2.setImageResource(R.drawable.green_selected);
                    yellow2.setImageResource(R.drawable.yellow_normal);
                    red2.setImageResource(R.drawable.red_normal);
                    isChanged = true;
                }
            }
        });

        yellow2.setOnClickListener(new OnClickListener() {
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

        red2.setOnClickListener(new OnClickListener() {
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

        this.help1 = (ImageButton) findViewById(R.id.buttonHelp1);
        this.help2 = (ImageButton) findViewById(R.id.buttonHelp2);

        // Both help buttons open the same selector. Only the request code differs, and in
        // onActivityResult it decides which of the two values the picked riskValue updates.
        this.help1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(QRASubTaskActivity.this, SJARiskSelectorActivity.class);
                startActivityForResult(intent, HELP1);
            }
        });

        this.help2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(QRASubTaskActivity.this, SJARiskSelectorActivity.class);
                startActivityForResult(intent, HELP2);
            }
        });

        quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
        quickReportsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickreportDialog dialog = new QuickreportDialog(v.getContext());
                dialog.setListener(new QuickreportDialog.QuickreportListener() {
                    @Override
                    public void onQuickreportSelected(final int index) {
                        // The description is the QRA title line, then the process reference and
                        // the process steps, each on its own line and only when non-empty, then
                        // the risk description even if empty. For example, reference "P1", empty
                        // steps and description "slip" give the title, "P1" and "slip" on three
                        // lines.
                        String describe = getString(R.string.QRATitle) + "\n";
                        if (qraProcessReference != null && qraProcessReference.length() > 0) {
                            describe += qraProcessReference + "\n";
                        }
                        if (etProcessSteps.getText().toString().length() > 0) {
                            describe += etProcessSteps.getText().toString() + "\n";
                        }
                        describe += etDesc.getText().toString();

                        Intent intent = new Intent(getApplicationContext(), ContentActivity.class);

                        intent.putExtra("index", index);
                        // The date is passed as read from the extras and is null when none was
                        // given; the actions text is passed as typed, not as stored on the risk.
                        intent.putExtra("date", qraDate);
                        intent.putExtra("describe", describe);
                        intent.putExtra("actions", etActions.getText().toString());
                        startActivity(intent);
                    }
                });
                dialog.show();
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Saving always happens first; the dialog that follows only chooses what to do
                // next.
                hideKeyboard();

                saveRisk();
                // tell the user that the risk is saved

                if (isNew) {
                    // New-risk mode offers to start another subtask or stay; cancel is disabled,
                    // so one of the two buttons must be pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRASubTaskActivity.this);
                    builder.setTitle(R.string.SaveSuccess)
                            .setCancelable(false)
                            .setPositiveButton(R.string.AddNextSubtask, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // user wants to add new subtask
                                    int sja_id = risk.getSja_id();
                                    // The saved risk is left behind and a fresh one takes its
                                    // place. It keeps the sja id that saveRisk just set, takes the
                                    // next sort number and gets riskValue 1 to match the green
                                    // highlight drawn below. The text fields are then filled from
                                    // whatever the fresh Risk holds, so the form shows its
                                    // defaults rather than the text just saved.
                                    risk = new Risk();
                                    risk.setSja_id(sja_id);
                                    sort = sort + 1;
                                    risk.setSort(sort);
                                    risk.setRiskValue(1);

                                    // clear all fields
                                    etProcessSteps.setText(risk.getSubtask());
                                    etDesc.setText(risk.getDesc());
                                    etActions.setText(risk.getWhichActions());
                                    etResponsible.setText(risk.attr1);
                                    green1.setImageResource(R.drawable.green_selected);
                                    yellow1.setImageResource(R.drawable.yellow_normal);
                                    red1.setImageResource(R.drawable.red_normal);
                                    green2.setImageResource(R.drawable.green_normal);
                                    yellow2.setImageResource(R.drawable.yellow_normal);
                                    red2.setImageResource(R.drawable.red_normal);
                                    // If this changes the group's selection, the group listener
                                    // fires against the fresh risk, storing actionPerformed 2 and
                                    // newRiskValue 0. So the risk must be replaced before these
                                    // calls, and the fresh form counts as unchanged after them.
                                    radioButtonYes.setChecked(false);
                                    radioButtonNo.setChecked(true);
                                    isChanged = false;
                                    linearLayoutNewRiskValue.setVisibility(View.GONE);
                                    layoutActions.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // user wants to stay on page
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Edit mode offers to leave via finish() or stay on the same risk; staying and
                    // saving again saves that same object.
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRASubTaskActivity.this);
                    builder.setTitle(R.string.SaveSuccess).setCancelable(false).setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // user wants to go back
                            finish();
                        }
                    }).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // old risk should be edited - populate data
        if (risk != null) {
            // Existing risk: the text fields and both colour rows are drawn from its stored
            // values.
            etProcessSteps.setText(risk.getSubtask());
            etDesc.setText(risk.getDesc());
            etActions.setText(risk.getWhichActions());
            etResponsible.setText(risk.attr1);
            // The actions section is hidden first and shown only for values 2 and 3; a value
            // outside 1 to 3 leaves the first row's images untouched and the section hidden.
            layoutActions.setVisibility(View.GONE);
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

            // Any actionPerformed other than 1 is shown as No. If checking No changes the group's
            // selection, the group listener also stores actionPerformed 2 and newRiskValue 0 on
            // this risk.
            if (risk.getActionPerformed() == 1) {
                radioButtonYes.setChecked(true);
                radioButtonNo.setChecked(false);
                linearLayoutNewRiskValue.setVisibility(View.VISIBLE);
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
                radioButtonYes.setChecked(false);
                radioButtonNo.setChecked(true);
                linearLayoutNewRiskValue.setVisibility(View.GONE);
            }
        }
        // new risk - default values
        else {
            // New risk: only the first row is drawn (green), leaving the radio group, the second
            // row and the after-action section as the layout defines them.
            risk = new Risk();
            risk.setSja_id(sjaId);
            risk.setSort(sort);
            risk.setRiskValue(1);
            green1.setImageResource(R.drawable.green_selected);
            yellow1.setImageResource(R.drawable.yellow_normal);
            red1.setImageResource(R.drawable.red_normal);
        }

        // Checking the stored choice above went through the group listener: nothing is changed yet.
        isChanged = false;
        // Hides the keyboard at the end of setup, after the fields have been filled.
        hideKeyboard();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Large-text results are used only with RESULT_OK and read the "value" extra, so data must
        // be non-null and carry that key. A cancelled large-text result falls through to the else
        // branch, matches neither help code and goes to super.
        if (requestCode == GET_LARGETEXT_PROCESS_STEPS && resultCode == Activity.RESULT_OK) {
            String value = data.getExtras().get("value").toString();
            etProcessSteps.setText(value);
        } else if (requestCode == GET_LARGETEXT_DESC && resultCode == Activity.RESULT_OK) {
            String value = data.getExtras().get("value").toString();
            etDesc.setText(value);
        } else if (requestCode == GET_LARGETEXT_ACTIONS && resultCode == Activity.RESULT_OK) {
            String value = data.getExtras().get("value").toString();
            etActions.setText(value);
        } else {
            // Help results are used only with RESULT_OK; any other result code leaves the risk
            // untouched.
            if (requestCode == HELP1) { // risk value
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // getInt yields 0 if "riskValue" is missing. Any value outside 1 to 3 is
                        // still stored on the risk but matches no case below, so the buttons and
                        // actions section are not redrawn.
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
                } // switch end
            } // help 2 - new risk

            else if (requestCode == HELP2) { // new risk
                // Same handling as HELP1 but for newRiskValue, with no change to the actions
                // section.
                switch (resultCode) {
                    case Activity.RESULT_OK:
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
                } // switch end
            }
            // Only results not consumed by the large-text branches reach the superclass, including
            // help results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     Send back result and ask whether unsaved changes should be saved
     */
    private void back() {
        // RESULT_OK is set before any prompt, so the caller sees OK whether the user discards or
        // saves. A risk with id 0 counts as changed if any text field is non-empty. A risk with a
        // positive id counts as changed if any field differs from its stored value, and a stored
        // null never equals the field text. Colour taps, help picks and the action-performed choice
        // may already have set isChanged, and that is kept.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);

        // check if any fields on activity have been changed
        if (((risk.getId() == 0 && etProcessSteps.getText().toString().length() > 0) || (risk.getId() > 0 && !etProcessSteps.getText().toString().equals(risk.getSubtask()))))

            isChanged = true;
        else if (((risk.getId() == 0 && etDesc.getText().toString().length() > 0) || (risk.getId() > 0 && !etDesc.getText().toString().equals(risk.getDesc()))))

            isChanged = true;
        else if (((risk.getId() == 0 && etActions.getText().toString().length() > 0) || (risk.getId() > 0 && !etActions.getText().toString().equals(risk.getWhichActions()))))

            isChanged = true;
        else if (((risk.getId() == 0 && etResponsible.getText().toString().length() > 0) || (risk.getId() > 0 && !etResponsible.getText().toString().equals(risk.attr1))))

            isChanged = true;

        // there are changes
        if (isChanged) {
            // Cancel is disabled, so the user must either leave without saving or save and leave;
            // either way the screen finishes.
            AlertDialog.Builder builder = new AlertDialog.Builder(QRASubTaskActivity.this);
            builder.setTitle(R.string.subTaskChangedMessage).setCancelable(false).setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // go off
                    finish();
                }
            }).setNegativeButton(R.string.SaveBack, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // save and go off
                    saveRisk();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // no need to prompt
        else {
            finish();
        }
    }

    /*
     Handle the back key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 keeps a held key from calling back() more than once. That event is
        // consumed, so back() alone decides whether the screen closes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            back();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /*
     Copy the field values into the risk and save it
     */
    private void saveRisk() {
        // Text fields reach the risk only here, while colour and radio choices are already on it.
        // The responsible text is kept in attr1.
        risk.setSubtask(etProcessSteps.getText().toString());
        risk.setDesc(etDesc.getText().toString());
        risk.setWhichActions(etActions.getText().toString());
        risk.attr1 = etResponsible.getText().toString();
        // The sja id is set from pid on every save, replacing what was set from sjaId when the
        // risk was built.
        risk.setSja_id(pid);
        risk.save();
        // Clearing the flag means choices made before this save no longer count as pending in
        // back().
        this.isChanged = false;
    }
}
