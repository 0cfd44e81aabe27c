/*
 * Lets the user choose a country from a plain list. The caller passes the country names to the
 * constructor and may set a listener afterwards. A tap on a row reports that row's position, then
 * closes the dialog.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import no.melnebex.hseq.ilc.R;

/**
 * Lists the countries; tapping one reports its position to the listener and closes the dialog.
 */
public class CountryDialog extends Dialog {

	public interface CountryListener {
		void onCountrySelected(int position);
	}

	private String[] countries;
	/**
	 * Optional, and checked at tap time, so it may be set any time before the user taps.
	 */
	private CountryListener listener;

	public CountryDialog(Context context, String[] countries) {
		super(context);
		this.countries = countries;
	}

	public void setListener(CountryListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settimes_country);
		setContentView(R.layout.country_dialog);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, countries));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// The position indexes the countries array given to the constructor, so the
					// caller maps it back through its own copy of that array.
					listener.onCountrySelected(position);
				}
				// The dialog closes after a tap whether or not a listener was set.
				dismiss();
			}
		});
	}
}
