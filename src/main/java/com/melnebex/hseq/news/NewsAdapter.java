/*
 * Binds a list of Event objects to rows that show a title in the saved language, the start day and
 * a three-letter month, a thumbnail loaded through Picasso, and an unread indicator. The adapter
 * shares its list with the caller, and updateEverything inserts into that same list. After
 * updateEverything returns, the caller must call notifyDataSetChanged.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsAdapter extends BaseAdapter {

	/**
	 * This is the caller's list, held by reference, so inserts made by updateEverything change the
	 * caller's list too.
	 */
	private List<Event> news;
	private LayoutInflater layoutInflater;
	private Context context;
	private SimpleDateFormat dayFormatter;
	private SimpleDateFormat monthFormatter;
	/**
	 * The language is read once here, so rows keep it until a new adapter is built.
	 */
	private String language;

	public NewsAdapter(Context context, List<Event> news) {
		this.context = context;
		this.news = news;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dayFormatter = new SimpleDateFormat("dd");
		monthFormatter = new SimpleDateFormat("MMMM");
		
		language = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.LANGUAGE);
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public Object getItem(int position) {
		return news.get(position);
	}

	@Override
	public long getItemId(int position) {
		return news.get(position).getId();
	}
	
	/**
	 * Membership uses Event.equals, and each missing event goes in at its own index in
	 * updatedEvents. For example, a list of [A,B] with updated [C,A,B] gets C at index 0, giving
	 * [C,A,B]. Nothing is removed, and the method returns true only if something was inserted.
	 */
	public boolean updateEverything(List<Event> updatedEvents) {
		boolean somethingChanged = false;
		for (int i = 0; i < updatedEvents.size(); i++) {
			Event event = updatedEvents.get(i);
			if (!news.contains(event)) {
				news.add(i, event);
				somethingChanged = true;
			}
		}

		return somethingChanged;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Event newsItem = news.get(position);
		
		ViewHolder viewHolder;

		// A recycled row reuses its ViewHolder stored in the tag, which avoids repeated
		// findViewById calls.
		if (convertView==null) {
			convertView = layoutInflater.inflate(R.layout.news_row, null); 
			viewHolder = new ViewHolder();
			viewHolder.day = (TextView)convertView.findViewById(R.id.day);
			viewHolder.month = (TextView)convertView.findViewById(R.id.month);
			viewHolder.title = (TextView)convertView.findViewById(R.id.title);
			viewHolder.image = (FixedRatioImageView)convertView.findViewById(R.id.image);
			viewHolder.led = convertView.findViewById(R.id.led);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.title.setText(newsItem.getTitle(language));

		viewHolder.day.setText(dayFormatter.format(newsItem.startDate));
		// The first three characters of the full month name in the default locale are kept, so
		// "September" becomes "Sep".
		viewHolder.month.setText(monthFormatter.format(newsItem.startDate).substring(0,3));
		// The indicator shows for every event whose read flag is not exactly 1.
		viewHolder.led.setVisibility(newsItem.read == 1 ? View.INVISIBLE : View.VISIBLE);
		
		// The placeholder drawable shows while Picasso loads photoThumb into the recycled image
		// view.
		Picasso.with(context).load(newsItem.photoThumb).placeholder(context.getResources().getDrawable(R.drawable.photo_placeholder)).into(viewHolder.image);

		return convertView;
	}
	
	class ViewHolder {
		TextView title;
		TextView day;
		TextView month;
		FixedRatioImageView image;
		View led;
	}

}
