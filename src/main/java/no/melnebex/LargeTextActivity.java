package no.melnebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.hseq.ilc.R;

/**
 * Full-screen editor of one long text. The caller passes the extras "title" (shown on top) and
 * "value" (the text to edit); Done returns the edited text as "value" with RESULT_OK, Back
 * returns RESULT_CANCELED and the caller keeps its old text.
 */
public class LargeTextActivity extends BaseHSEQActivity {

	private EditText editText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.largetext_activity);

		TextView titleTV = (TextView) findViewById(R.id.TextViewTitle);
		editText = (EditText) findViewById(R.id.editTextLarge);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.get("title") != null) {
				titleTV.setText(extras.get("title").toString());
			}
			if (extras.get("value") != null) {
				editText.setText(extras.get("value").toString());
				editText.setSelection(editText.getText().length());
			}
		}

		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.buttonDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				Intent data = new Intent();
				data.putExtra("value", editText.getText().toString());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}
}
