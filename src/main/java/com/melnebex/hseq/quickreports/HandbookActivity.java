/*
 * Shows the titles from the string-array resource handbook as a table and, when one is tapped,
 * opens an alert dialog titled with that entry whose body is a short HTML text with clickable
 * links. onCreate fills the table through createList, commits it, then makes the back button
 * finish the activity. The click listener reads the same array again to turn the tapped index back
 * into its title, so row i and array entry i must stay in step. The body is Norwegian when the
 * stored language is "no" and English otherwise.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.com.dina.ui.model.Item;
import br.com.dina.ui.widget.UITableView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class HandbookActivity extends BaseHSEQActivity
{
	/**
	 * Filled by createList, then committed in onCreate; the click listener is attached before any
	 * item is added.
	 */
	UITableView tableView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
        setContentView(R.layout.handbookactivity);
        tableView = (UITableView) findViewById(R.id.tableView);        
        
        // createList runs before commit so the added items and the click listener are in place
        // when the table is committed.
        createList();
        tableView.commit();
        
        /** Back button */
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void createList()
    {
    	// One Item per array entry, in array order, so table position i corresponds to items[i].
    	final String[] items = this.getResources().getStringArray(R.array.handbook);
        CustomClickListener listener = new CustomClickListener();
        tableView.setClickListener(listener);
        
        for(int i=0;i<items.length;i++)
        {
        	Item item = new Item(items[i]);
        	// Each row gets a null summary, so only the title text is given.
        	item.setSummary(null);
        	tableView.addItem(item);
        }
    }

	private class CustomClickListener implements UITableView.ClickListener
	{
	    @Override
	    public void onClick(int index)
	    {
	    	// The index from the table goes straight into the same array createList used, so entry
	    	// i's text becomes the dialog title.
	    	final String[] items = HandbookActivity.this.getResources().getStringArray(R.array.handbook);
	    	showSettingDialog(1, items[index]);
	    }
	}
    
    /**
     * Shows a dialog with clickable contact links, titled with the selected item.
     */
    private void showSettingDialog(int pos, String item)
    {
    	LayoutInflater layoutInflater = getLayoutInflater();
    	View dialoglayout = layoutInflater.inflate(R.layout.view_textview, null);
    	TextView textView = (TextView)dialoglayout.findViewById(R.id.TV_content);
    	// LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps; without
    	// it the links would show but not open.
    	textView.setMovementMethod(LinkMovementMethod.getInstance());
    	// Only an exact "no" selects Norwegian; null, empty or any other language code falls
    	// through to the English text.
    	String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
    	if(lang!= null && lang.equals("no"))
    	{
    		textView.setText(Html.fromHtml(
    				"I bedriftstilpassede versjoner av HSEQ Free kan man I tillegg til å få tilpasset egne HMSK-rapporteringsrutiner "+
					"også inkludere bl.a. HMS-/kvalitetshåndboken. Mulighetene er nærmest uendelige! "+
    				"Ta kontakt på <a href=\"mailto:post@company.example\">post@company.example</a> eller se <a href=\"http://www.company.example\">www.company.example</a> for mer informasjon."));
    	}
    	else
    	{
    		textView.setText(Html.fromHtml(
    				"In customised versions of the app, you may add e.g. your own HSEQ-manual / handbook in addition to your HSEQ reporting systematics. "+
					"The possibilities are more or less endless! " +
				 	"Contact us at <a href=\"mailto:post@company.example\">post@company.example</a> or have a look at <a href=\"http://www.company.example\">www.company.example</a> to find out more."));
    	}
    	
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(item)
		           .setPositiveButton("OK", new DialogInterface.OnClickListener()
		           {
		               public void onClick(DialogInterface dialog, int id)
		               {
		                   
		               }
		           });
		    // The inflated text view becomes the dialog body, between the title and the OK button,
		    // which closes the dialog.
		    builder.setView(dialoglayout);
		    AlertDialog alert = builder.create();
		    alert.show();
    }
}
