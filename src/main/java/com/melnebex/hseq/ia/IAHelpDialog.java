/*
 * Shows a title-less help dialog unless the user has opted out. showIfNeeded checks a stored
 * boolean preference, defaulting to false, and shows the dialog only while that value is false.
 * The "never again" button stores true and dismisses, so later calls skip the dialog; the OK
 * button only dismisses.
 */
package com.melnebex.hseq.ia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class IAHelpDialog extends Dialog {

    private Context context;

    public IAHelpDialog(Context context) {
        super(context);
        this.context = context;
    }
    
    public static void showIfNeeded(Context context) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        if(!sph.getBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, false)) {
            IAHelpDialog dialog = new IAHelpDialog(context);
            dialog.show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, since Android throws if a window
        // feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ia_help_dialog);
        
        Button buttonOk = (Button) findViewById(R.id.buttonOk);
        Button buttonNeverAgain = (Button) findViewById(R.id.buttonNeverAgain);
        
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IAHelpDialog.this.dismiss();
            }
        });
        buttonNeverAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new helper is created here from the context saved by the constructor, and the
                // flag is written with apply before the dialog closes.
                SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
                sph.putBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, true);
                sph.apply();
                IAHelpDialog.this.dismiss();
            }
        });
        
    }
}
