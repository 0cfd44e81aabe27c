/*
 * Lets the user pick one of three risk levels and returns it to the calling activity as the
 * riskValue extra with RESULT_OK. Nine buttons share three values: each OK button gives 1, each
 * Think button 2 and each Stop button 3. Back finishes without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package com.melnebex.hseq.sja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;

public class SJARiskSelectorActivity extends BaseHSEQActivity {
	
	private Button ok1, ok2, ok3;
	private Button think1, think2, think3;
	private Button stop1, stop2, stop3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_selector_activity);
		
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ok1 = (Button) findViewById(R.id.buttonOK1);
		ok2 = (Button) findViewById(R.id.buttonOK2);
		ok3 = (Button) findViewById(R.id.buttonOK3);
		
		think1 = (Button) findViewById(R.id.buttonThink1);
		think2 = (Button) findViewById(R.id.buttonThink2);
		think3 = (Button) findViewById(R.id.buttonThink3);
		
		stop1 = (Button) findViewById(R.id.buttonStop1);
		stop2 = (Button) findViewById(R.id.buttonStop2);
		stop3 = (Button) findViewById(R.id.buttonStop3);
		
		// All three OK buttons give the same value. Only the button's group decides the result,
		// not its number.
		ok1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		
		ok2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		
		ok3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		
		think1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		
		think2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		
		think3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		
		stop1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		
		stop2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		
		stop3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});

	}
	
	/**
	 * Puts the value under riskValue in an empty Intent, sets it as the result and finishes. The
	 * caller reads it in onActivityResult.
	 */
	private void finishSelector(int value) {
		Intent intent = new Intent();
		intent.putExtra("riskValue", value);
		setResult(RESULT_OK, intent);
		finish();
	}
}
