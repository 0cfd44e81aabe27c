/*
 * Pager adapter that turns a list of Infopage models into one page view each: a title, a
 * Picasso-loaded thumbnail and an HTML body in a WebView, all in the language read from shared
 * preferences at construction. The list is kept by reference and can grow through
 * updateEverything. getItem and getItemPosition let the owning fragment map between pager
 * positions and page ids. Tapping a thumbnail opens the original photo full screen when one
 * exists.
 */
package com.melnebex.hseq.infopages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.ImageFullScreenActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class InfopagesAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Infopage> infopages;
	/**
	 * Read once in the constructor; pages built later keep this language even if the setting
	 * changes.
	 */
	private String language;

	public InfopagesAdapter(Context context, List<Infopage> infopages) {
		this.context  = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The caller's list is stored by reference, so changes to it change the pages this adapter
		// reports.
		this.infopages = infopages;

		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
	}

	/**
	 * Tries to add new elements to 'infopages'
	 * @return true if number of infopages have increased
	 */
	public boolean updateEverything(List<Infopage> updatedInfopages) {
		// Each page of the updated list that contains (via Infopage.equals) does not find is
		// inserted at its index there. Example: current [A,C], updated [A,B,C] gives B at i=1, so
		// the list becomes [A,B,C] and the method returns true.
		boolean somethingChanged = false;

		for (int i = 0; i < updatedInfopages.size(); i++) {
			Infopage infopage = updatedInfopages.get(i);

			if (!infopages.contains(infopage)) {
				infopages.add(i, infopage);
				somethingChanged = true;
			}
		}

		return somethingChanged;
	}

	public Infopage getItem(int position) {
		// Positions at or past the end return null instead of throwing, which trackRead checks
		// for; a negative position still throws from get.
		if (position < infopages.size()) {
			return infopages.get(position);
		} else {
			return null;
		}
	}

	/**
	 * @return -1 if infopageId can't be found
	 */
	public int getItemPosition(String infopageId) {
		// Linear scan where the first match wins; every stored infopageId must be non-null, since
		// equals is called on it.
		int position = -1;

		for (int i = 0; i < infopages.size(); i++) {
			Infopage infopage = infopages.get(i);

			if (infopage.infopageId.equals(infopageId)) {
				position = i;
				break;
			}
		}

		return position;
	}

	@Override
	public int getCount() {
		return infopages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// The page key is the root view itself, as returned by instantiateItem.
		return view.equals(o);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated with no parent and added to the container by hand at the end of this method.
		final View view = inflater.inflate(no.melnebex.hseq.ilc.R.layout.infopage_page, null);
		final TextView tvTitle = (TextView) view.findViewById(no.melnebex.hseq.ilc.R.id.tvTitle);
		final FixedRatioImageView imageView = (FixedRatioImageView) view.findViewById(no.melnebex.hseq.ilc.R.id.imageView);
		final WebView webView = (WebView) view.findViewById(no.melnebex.hseq.ilc.R.id.webView);

		final Infopage infopage = infopages.get(position);

		tvTitle.setText(infopage.getTitle(language));
		Picasso.with(context).load(infopage.photoThumb).placeholder(no.melnebex.hseq.ilc.R.drawable.photo_placeholder).into(imageView);

		String html = infopage.getContent(language);

		// Wraps the body in a page whose CSS forces tables to full width, so wide tables fit the
		// page.
		String html2 = "<html><head><style type='text/css'>table{width: 100% !important;}</style></head><body>"+html+"</body></html>";

		webView.loadDataWithBaseURL(null, html2 , "text/html", "UTF-8", null);
		// Hardware layer on API 19 and above, software layer below.
		int layerType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT? View.LAYER_TYPE_HARDWARE: View.LAYER_TYPE_SOFTWARE;
		webView.setLayerType(layerType, null);
		// Transparent, so the page layout's background shows behind the HTML.
		webView.setBackgroundColor(Color.TRANSPARENT);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without an original photo the tap does nothing.
				if(infopage.photoOriginal != null) {
					Intent fullscreenIntent = new Intent(context, ImageFullScreenActivity.class);
					fullscreenIntent.putExtra("url", infopage.photoOriginal);
					fullscreenIntent.putExtra("title", infopage.getTitle(language));

					context.startActivity(fullscreenIntent);
				}
			}
		});

		container.addView(view, 0);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object o) {
		// o is the view returned by instantiateItem, so it can be removed directly.
		container.removeView((View) o);
	}

}
