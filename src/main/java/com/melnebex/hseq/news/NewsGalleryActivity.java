/*
 * Shows a grid of the photos whose photogalleryId matches the intent extra, read newest first from
 * the local Photo table. Stored rows appear at once, and NetworkService then downloads the gallery
 * and the grid is re-read on success. A placeholder message shows while no photos are stored.
 * Tapping a cell opens the full-screen viewer with that photo's originalUrl and title.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Photo;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.ilc.R;

public class NewsGalleryActivity extends BaseHSEQActivity {
	
	private GridView gridView;
	private NewsGalleryAdapter adapter;
	private LinearLayout placeholderLayout;
	
	/**
	 * Each refresh replaces this list with a fresh query, and the click handler indexes into it
	 * rather than into the adapter's list.
	 */
	private List<Photo> photos;
	
	private String photogalleryId;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_gallery);
		
		// Both extras are required; NewsDetailsActivity supplies them when it starts this screen.
		String newsTitle = getIntent().getExtras().getString("news_title");
		photogalleryId = getIntent().getExtras().getString("photogallery_id");
		
		gridView = (GridView)findViewById(R.id.gridView);
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		placeholderLayout = (LinearLayout)findViewById(R.id.empty_placeholder_layout);
		TextView text = (TextView)placeholderLayout.findViewById(R.id.label1);
		text.setText(R.string.news_photos_unavailable);
		
		refreshListView();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewsGalleryActivity.this, ImageFullScreenActivity.class);
				intent.putExtra("url", photos.get(position).originalUrl);
				intent.putExtra("title", photos.get(position).title);
				startActivity(intent);
			}
		});
		
		TextView navbarTitle = (TextView)findViewById(R.id.navbarTitle);
		navbarTitle.setText(newsTitle);
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// onError does nothing, so stored photos or the placeholder stay as they are.
		NetworkService.getInstance().downloadPhotogallery(new NetworkService.OnPhotogalleryDownloadedListener() {
			@Override
			public void onSuccess(final String photogalleryId) {
				refreshListView();
			}
			@Override
			public void onError(final String error) {
			}
		}, this, photogalleryId);
	}
	
	private void refreshListView() {
		photos = new Select().from(Photo.class).orderBy("creationDate DESC").where("photogalleryId = ?", photogalleryId).execute();

		if (photos.size() > 0) {
			placeholderLayout.setVisibility(View.GONE);
			// The adapter is built once. Later refreshes merge new photos into it and redraw only
			// when updateEverything reports an insert.
			if (adapter == null) {
				adapter = new NewsGalleryAdapter(this, photos);
				gridView.setAdapter(adapter);
			} else if (adapter.updateEverything(photos)) {
				adapter.notifyDataSetChanged();
			}
		} else {
			placeholderLayout.setVisibility(View.VISIBLE);
		}
	}

}
