/*
 * Shows one photo full screen. onCreate reads the title and URL extras, puts the title in the
 * navbar, makes the back button close the screen, and asks Picasso to load the URL into the image
 * view. The progress bar hides only when the load succeeds.
 */
package com.melnebex.hseq.news;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;

/**
 * Shows one photo (extra "url") over the whole screen under its title (extra "title"). The
 * progress bar stays until the photo has loaded.
 */
public class ImageFullScreenActivity extends BaseHSEQActivity {

	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_fullscreen);

		// Either extra may be absent, in which case getStringExtra gives null.
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");

		TextView navbarTitle = (TextView) findViewById(R.id.navbarTitle);
		navbarTitle.setText(title);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress);
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		// Loads off the main thread; the callback runs once the image is shown or fails.
		Picasso.with(this).load(url).into(imageView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
			}
		});
	}
}
