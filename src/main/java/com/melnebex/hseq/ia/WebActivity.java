package com.melnebex.hseq.ia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;

/**
 * Shows the help text of an inspection or a checkpoint, passed in the "html" extra. A value that
 * is a web address is opened as a page; anything else is rendered as HTML.
 */
public class WebActivity extends BaseHSEQActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ia_web_activity);

		findViewById(R.id.buttonBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		WebView webView = (WebView) findViewById(R.id.webView);
		// Links stay inside this view instead of starting a browser.
		webView.setWebViewClient(new WebViewClient());

		String html = getIntent().getStringExtra("html");
		if (html == null) {
			html = "";
		}
		String trimmed = html.trim();
		if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
			webView.loadUrl(trimmed);
		} else {
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}
	}
}
