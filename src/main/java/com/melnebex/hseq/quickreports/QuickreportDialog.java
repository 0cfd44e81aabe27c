/*
 * Shows an untitled dialog listing two form names, taken from the form1 and form2 strings, through
 * QuickReportsAdapter, and reports the tapped one to a listener. A tap closes the dialog first and
 * then passes a number counted from 1, so the first row gives 1 and the second gives 2.
 * setListener must be called before any row is tapped, since the click handler calls the listener
 * directly.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.setting.QuickReportsAdapter;

import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.ilc.R;

public class QuickreportDialog extends Dialog
{
	private Context context;
	private List<String> quickreports;


	private QuickreportListener listener;
	
	public void setListener(QuickreportListener listener)
	{
		this.listener = listener;
	}
	
	public QuickreportDialog(Context context)
	{
		super(context);
		this.context = context;
		// The list is fixed when the dialog is built; Arrays.asList gives a fixed-size list over
		// the two strings.
		quickreports = Arrays.asList(context.getString(R.string.form1), context.getString(R.string.form2));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects it once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quickreport_dialog);
        ListView listView = (ListView) findViewById(R.id.listview);
        QuickReportsAdapter adapter = new QuickReportsAdapter(context, quickreports);
        listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dismiss();
				listener.onQuickreportSelected(position+1);
			}
		});
    }
    
    public interface QuickreportListener
	{
		void onQuickreportSelected(int index);
	}
}
