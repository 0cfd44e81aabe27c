/*
 * Shows an about page in a WebView whose HTML comes from locally stored Infotext records, with a
 * privacy-policy link appended. The record for the user's saved language is preferred, and any
 * stored record is used when none matches. On each resume the fragment starts an info-text
 * download, renders what is already stored, and renders again when the download succeeds.
 * onActivityCreated wires the buttons bound in onCreateView: menu toggles the hosting
 * MasterActivity, share sends a language-dependent plain-text message through a chooser, and the
 * logo opens a web page.
 */
package com.melnebex.hseq.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Infotext;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class InfoFragment extends BaseHSEQFragment {
	private ASImageButton buttonMenu;
	private ASImageButton buttonShare;
	private ASImageButton logoButton;

	private WebView webView;

	/**
	 * HTML suffix appended after both the stored info text and the built-in text from getContent,
	 * so every rendered page ends with the policy link.
	 */
	private static final String PRIVACY_LINK = "<Br><Br> <a href='http://www.vendor.example/privacy-policy/?lang=en'><h4> Click to read the app’s Privacy Policy <h4></a><Br>";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated without attaching, because the fragment framework adds the returned view to
		// container itself.
		View view      = inflater.inflate(no.melnebex.hseq.ilc.R.layout.about, container, false);
		buttonMenu     = (ASImageButton) view.findViewById(no.melnebex.hseq.ilc.R.id.menu);
		webView        = (WebView) view.findViewById(no.melnebex.hseq.ilc.R.id.webView);
		buttonShare    = (ASImageButton) view.findViewById(no.melnebex.hseq.ilc.R.id.ImageButtonShare);
		logoButton     = (ASImageButton) view.findViewById(no.melnebex.hseq.ilc.R.id.ImageButtonLogo);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The download is only started here, and the stored text is rendered at once, so the page
		// need not wait for the network; the listener renders a second time on success.
		downloadInfoText();
		loadWebviewContent();
	}

	private void downloadInfoText() {
		try {
			NetworkService.getInstance().downloadInfotext(getActivity(), new NetworkService.OnInfoTextDownloadedListener() {
				@Override
				public void onSuccess() {
					// Rebuilds the page from the local store, so any text the download saved
					// replaces what is shown.
					loadWebviewContent();
				}

				// A failed download leaves the previously rendered content in place.
				@Override
				public void onError(String error) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Captured once as final, so the share listener keeps the language read when the activity
		// was created; a later language change does not reach the share text until
		// onActivityCreated runs again.
		final String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);

		loadWebviewContent();

		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});

		buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Only the exact value "no" selects the Norwegian message; null or any other
				// language falls through to English.
				if (lang != null && lang.equals("no")) {
					intent.putExtra(Intent.EXTRA_SUBJECT, "En app for HMS og kvalitet!");
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" +
							"Ta en titt på denne appen som heter HSEQ – vi kan også bestille vår egen skreddersydde versjon! " +
							"HSEQ ( https://play.google.com/store/apps/details?id=com.example.hseq.free ) "));
				} else {
					intent.putExtra(Intent.EXTRA_SUBJECT, "An app for HSE and Quality!");
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" +
							"Take a look at this HSEQ-app – we can even get it customized!  " +
							"HSEQ ( https://play.google.com/store/apps/details?id=com.example.hseq.free ) "));

				}
				// The chooser asks the user to pick a target app on every tap instead of reusing a
				// default handler.
				startActivity(Intent.createChooser(intent, "HSEQ"));
			}

		});

		logoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor.example");
				// Opened by whatever installed app handles ACTION_VIEW for this URI.
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}

		});
	}

	private void loadWebviewContent() {
		try {
			// Settings are applied on every call, before any content is loaded.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");

			String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);

			// executeSingle yields the first matching row, or null when no row has this language.
			Infotext infotext = new com.activeandroid.query.Select()
					.from(Infotext.class)
					.where("language == ?", lang)
					.executeSingle();

			// Fallback: when no text exists for the saved language, take the first Infotext of any
			// language.
			if (infotext == null) {
				infotext = new com.activeandroid.query.Select()
						.from(Infotext.class)
						.executeSingle();
			}
			// With an empty table nothing is loaded, and the WebView keeps whatever it showed
			// before.
			if (infotext != null) {

				String content = infotext.content + PRIVACY_LINK;

				// HTML collapses raw newlines, so each newline character in the stored text
				// becomes a <br> to keep its line breaks visible.
				content = content.replaceAll("\n", "<br>");
				// Loaded as it is (loadData would read '%' and '#' as URL escapes).
				webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
			}
		} catch (Exception e) {
			// Any failure, such as a database error, is only printed, and the page is left
			// unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the built-in description in Norwegian for "no" and in English otherwise, puts the
	 * customer name in place of the placeholder, and appends the privacy link.
	 */
	private String getContent() {
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);

		String content = "";

		if (lang != null && lang.equals("no")) {
			content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og " +
					"kvalitetsrelaterte saker. Appen inneholder systematikk for å sende melding om avvik," +
					" observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for " +
					"dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for v" +
					"ernerunder/inspeksjoner og revisjoner.<br><br>Appen er strippet for alle unødvendige " +
					"funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store.<br><br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for komplisert" +
					"e, noe som resulterer i underrapportering og en mengde byråkratisk rot.<br>Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Examplesoft Ltd (www.vendor." +
					"example), skal skape HMSK-entusiasme!<br><br>Du vil trenge brukernavn og passo" +
					"rd for å kunne bruke appen til rapportering.";

			// replace takes a literal target, so the asterisks in the placeholder need no regex
			// escaping, unlike with replaceAll.
			content = content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);

		} else {

			content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits.<br><br>Our app is designed to be easy to use and without all not necessary features and buttons. However, the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!<br><br>We believe in the KIS-principle. " +
					"Keep It Simple. Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Examplesoft Ltd shall create HSEQ enthusiasm!<br><br>You will need your username and password to use the app for reporting.";

			content = content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
		}

		// The same suffix as in loadWebviewContent, so both sources end alike.
		content = content + PRIVACY_LINK;

		return content;
	}
}
