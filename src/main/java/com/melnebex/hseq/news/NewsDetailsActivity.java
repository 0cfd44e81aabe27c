/*
 * Shows one news Event, found in the ActiveAndroid table by the "eventId" intent extra, or shows a
 * toast and closes if none is found. Opening the screen marks the event read and saves it before
 * the views are filled in the saved language. The photo loads through Picasso, a tap on it opens
 * the original full screen, and the gallery button opens NewsGalleryActivity. While the sent flag
 * is 0, the read is also reported through NetworkService, and sent becomes 1 only after that call
 * succeeds.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsDetailsActivity extends BaseHSEQActivity {
	
	private Event event;
	
	private ProgressBar progressBar;
	private FixedRatioImageView imageView;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details);
		
		// Any exception, such as missing extras, is swallowed and leaves event null, so the null
		// branch below handles it.
		try {
			String eventId = getIntent().getExtras().getString("eventId");
			event = new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// finish() does not stop this method, so all view setup stays inside the else branch.
		if (event == null) {
			Toast.makeText(this, getString(R.string.news_not_available), Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Saving read = 1 here means the list row's unread indicator is gone when NewsFragment
			// re-reads the table on resume.
			event.read = 1;
			event.save();

			findViewById(R.id.scrollView).setOverScrollMode(View.OVER_SCROLL_NEVER);
			
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
			
			TextView day = (TextView)findViewById(R.id.day);
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
			day.setText(dayFormat.format(event.startDate));
			
			TextView month = (TextView)findViewById(R.id.month);
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
			// This uses the same three-letter month as the list rows, for example "Mar" from
			// "March".
			month.setText(monthFormat.format(event.startDate).substring(0,3));
			
			TextView content = (TextView)findViewById(R.id.content);
			content.setText(event.getContent(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
			
			progressBar = (ProgressBar)findViewById(R.id.progress);
			imageView = (FixedRatioImageView)findViewById(R.id.image);
			
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When there is no original photo, a tap does nothing.
					if (event.photoOriginal != null) {
						Intent intent = new Intent(NewsDetailsActivity.this, ImageFullScreenActivity.class);
						intent.putExtra("url", event.photoOriginal);
						intent.putExtra("title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
						startActivity(intent);
					}
				}
			});
			
			// The progress bar hides only on a successful load; onError leaves it visible. When
			// photoDevice is null it is hidden at once.
			if (event.photoDevice != null) {
				Picasso.with(this)
						.load(event.photoDevice)
						.placeholder(getResources().getDrawable(R.drawable.photo_placeholder))
						.into(imageView, new com.squareup.picasso.Callback() {
							@Override
							public void onSuccess() {
								progressBar.setVisibility(View.GONE);
							}
							@Override
							public void onError() {}
						});
			} else {
				progressBar.setVisibility(View.GONE);
			}
			
			findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NewsDetailsActivity.this, NewsGalleryActivity.class);
					intent.putExtra("news_title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
					intent.putExtra("photogallery_id", event.photogalleryId);
					startActivity(intent);
				}
			});
			
			// A sent value of 0 means not yet reported. Because sent is set only in onSuccess, a
			// failed report is tried again the next time the event is opened.
			if (event.sent == 0) {
				NetworkService.getInstance().trackNewsRead(this, event.eventId, new NetworkService.TrackReadListener() {
					@Override
					public void onSuccess() {
						event.sent = 1;
						event.save();
					}
				});
			}
		}
	}

}
