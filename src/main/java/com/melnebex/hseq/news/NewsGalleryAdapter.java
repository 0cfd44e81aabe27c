/*
 * Backs the gallery grid with a list of Photo objects. Each cell clears its image, loads the
 * photo's deviceUrl through Picasso, hides the progress bar on success and shows the title.
 * updateEverything merges photos by photoId into the same list the caller passed in, and the
 * caller redraws when it returns true.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnebex.hseq.models.Photo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.ilc.R;

public class NewsGalleryAdapter extends BaseAdapter {

	private List<Photo> photos;
	private LayoutInflater layoutInflater;
	private Context context;
	private LinearLayout[] sharePanels;
	private Bitmap[] originalBitmaps;

	public NewsGalleryAdapter(Context context, List<Photo> photos) {
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.photos = photos;
		originalBitmaps = new Bitmap[photos.size()];
		sharePanels = new LinearLayout[photos.size()];
	}
	
	/**
	 * Each updated photo is compared by photoId against every current one and inserted at its own
	 * index if absent. For example, current [A,B] and updated [C,A,B] give [C,A,B]. Existing
	 * entries are never removed or replaced, so a changed title is not picked up.
	 */
	public boolean updateEverything(List<Photo> updatedPhotos) {
		boolean somethingChanged = false;
		for (int i = 0; i < updatedPhotos.size(); i++) {
			Photo photo = updatedPhotos.get(i);
			boolean found = false;
			for (Photo oldPhoto : photos) {
				// Calling equals on the updated photo's photoId requires that photoId to be
				// non-null.
				if (photo.photoId.equals(oldPhoto.photoId)) {
					found = true;
				}
			}
			if (!found) {
				photos.add(i, photo);
				somethingChanged = true;
			}
		}

		return somethingChanged;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return photos.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView==null) {
			convertView = layoutInflater.inflate(R.layout.news_gallery_cell, null); 
			viewHolder = new ViewHolder();
			viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
			viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
			viewHolder.title = (TextView)convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Photo photo = photos.get(position);
		final ProgressBar finalProgressbar = viewHolder.progressBar;
		
		// Clearing the image keeps a recycled cell from showing the previous photo while the new
		// one loads.
		viewHolder.imageView.setImageDrawable(null);
		Picasso.with(context).load(photo.deviceUrl).into(viewHolder.imageView, new Callback() {
			@Override
			public void onSuccess() {
				// The bar is hidden only on success; after an error it stays visible.
				finalProgressbar.setVisibility(View.GONE);
			}
			@Override
			public void onError() {}
		});
		
		viewHolder.title.setText(photo.title);
		

		return convertView;
	}
	
	class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
		TextView title;
	}

}
