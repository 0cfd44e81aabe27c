/*
 * Shows a splash screen while it sets the locale, creates a storage folder and seeds first-run
 * info texts, then moves on to the main screen or the login screen. A sidebar parser runs
 * alongside. Its callback stores the sidebar in the shared data manager and sets a flag.
 * openMasterActivity checks that flag, so neither the repeating timer nor a touch leaves the
 * splash before parsing completes. The "id" and "type" extras of the launching intent are passed
 * on only when both are present. The stored login state picks the next screen.
 */
package com.melnebex.hseq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;

import com.activeandroid.query.Select;
import com.facebook.Settings;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class SplashActivity extends BaseHSEQActivity {
    /**
     * Calls openMasterActivity on its own thread. It is cancelled by a touch or once the activity
     * is finishing.
     */
    private Timer timer;
    /**
     * Set by the parser callback and read under the lock in openMasterActivity. It gates leaving
     * the splash.
     */
    private boolean parsingCompleted;
    private SharedPreferencesHelper sph;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Configuration is initialised first because the default language below comes from it.
        AppConfiguration.getInstance().init(this);
        SharedPreferencesHelper sph = new SharedPreferencesHelper(this);

        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        // A missing or empty stored language falls back to the default and is saved, so later
        // launches take the else branch.
        if (lang == null || lang.length() < 1) {
            LanguageUtil.setDefaultLocale(this, AppConfiguration.DEFAULT_LANG);
            sph.putValue(SharedPreferencesHelper.LANGUAGE, AppConfiguration.DEFAULT_LANG);
            sph.commit();
        }else {
            LanguageUtil.setDefaultLocale(this, lang);
        }

        // set up the app's storage directory
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hseq");
        // mkdirs returns false when the folder already exists. The result is ignored, so an
        // existing folder causes no problem.
        dir.mkdirs();

        sph = new SharedPreferencesHelper(this);

        setContentView(R.layout.opening);
        DisplayUtils.init(this);

        SidebarParser parser = new SidebarParser(SplashActivity.this, new SidebarParser.SidebarParserListener() {
            @Override
            public void parsingCompleted(List<SidebarModule> sidebarModules) {
                // The sidebar is stored before the flag is set, so once openMasterActivity sees
                // the flag, the sidebar is already available.
                DataManager.getInstance().setSidebar(new Sidebar(SplashActivity.this, sidebarModules));
                parsingCompleted = true;
            }

            @Override
            public void parsingFailed() {

            }
        });
        // Parsing is started before the timer is scheduled. The timer never waits on the parser;
        // it only reads the flag the callback sets.
        parser.execute();

        TimerTask t1 = new TimerTask(){
            @Override
            public void run() {
                // After openMasterActivity has called finish, isFinishing is true, so the next
                // check stops the timer from repeating.
                openMasterActivity();
                if (isFinishing())
                    timer.cancel();
            }
        };
        timer = new Timer();
        // The first run comes 3000 ms after scheduling. The task cancels the timer once the splash
        // has gone on; until then (the sidebar not yet parsed) it runs again every 10000 ms.
        timer.schedule(t1, 3000, 10000);

        initSPHValues();
        initInfoTextValues();
    }

    private void initInfoTextValues() {
        // Rows are seeded only when the table is empty, so existing texts are never overwritten.
        // It adds one English row and one Norwegian row.
        List<Infotext> itList = new Select().from(Infotext.class).execute();
        if (itList == null || itList.size() == 0) {
            Infotext it1 = new Infotext();
            it1.language = "en";
            it1.content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters." +
                    " The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, " +
                    "as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits." +
                    "<br><br>Our app is designed to be easy to use and without all not necessary features and buttons. However, " +
                    "the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when " +
                    "introducing it in our company to be HUGE!" +
                    "<br><br>We believe in the KIS-principle. Keep It Simple. Too many organizations make their HSEQ-system way too complicated, " +
                    "resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Northwind Apps AS " +
                    "shall create HSEQ enthusiasm!" +
                    "<br><br>You will need your username and password to use the app for reporting.";
            // replace swaps every occurrence of the placeholder. The Norwegian text below has two.
            it1.content = it1.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
            it1.save();

            Infotext it2 = new Infotext();
            it2.language = "no";
            it2.content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker. Appen inneholder " +
                    "systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for dokumentasjon " +
                    "av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for vernerunder/inspeksjoner og revisjoner." +
                    "<br><br>Appen er strippet for alle unødvendige funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett " +
                    "rapporteringsverktøy som oppfyller alle våre krav og behov, og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store." +
                    "<br><br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, " +
                    "noe som resulterer i underrapportering og en mengde byråkratisk rot.<br>Vår app, som er en skreddersøm av den originale «HSEQ Free» fra " +
                    "Northwind Apps AS (www.northwind-apps.example), skal skape HMSK-entusiasme!" +
                    "<br><br>Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
            it2.content = it2.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
            it2.save();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt){
        // Only a press-down acts: it stops the timer and tries to leave at once. Other touch
        // actions are consumed by returning true and otherwise ignored.
        if(evt.getAction() == MotionEvent.ACTION_DOWN){
            timer.cancel();
            openMasterActivity();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the install is published each time the splash comes to the
        // foreground.
        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
    }

    private synchronized void openMasterActivity() {
        // Until the sidebar is parsed this returns without doing anything. Both the timer task and
        // a touch can call it, one at a time; once it has finished the splash, it does nothing.
        if (parsingCompleted && !isFinishing()) {
            String id = null;
            String type = null;
            // Extras are read before finish. For example, an id of "42" with no type produces an
            // intent that carries neither extra.
            if (getIntent().hasExtra("id")) {
                id = getIntent().getStringExtra("id");
            }
            if (getIntent().hasExtra("type")) {
                type = getIntent().getStringExtra("type");
            }

            // Calling finish first makes isFinishing true, so a later call from the timer or a
            // touch skips this block.
            finish();
            Intent intent = new Intent();
            if (id != null && type != null) {
                intent.putExtra("id", id);
                intent.putExtra("type", type);
            }

            sph = new SharedPreferencesHelper(this);
            // LOGIN defaults to false, so a fresh install with no stored value goes to
            // LoginActivity.
            boolean isLogin = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
            if (isLogin) {
                intent.setClass(this, MasterActivity.class);
            } else {
                intent.setClass(this, LoginActivity.class);
            }

            startActivity(intent);
        }
    }
}
