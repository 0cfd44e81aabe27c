/*
 * Lists news events from the local Event table, newest start date first, with a placeholder when
 * the table is empty. Each refresh re-reads the table into the adapter, and each download asks
 * NetworkService for events and then refreshes the list on success. Both run when the activity is
 * created and again on every resume, and a swipe triggers a download. Tapping a row opens
 * NewsDetailsActivity with the event's eventId, and the menu button toggles MasterActivity.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.ilc.R;
import no.melnebex.views.ASImageButton;

public class NewsFragment extends BaseHSEQFragment {
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private View placeholder;
	private ASImageButton buttonMenu;
	
	private NewsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
	    View view = inflater.inflate(R.layout.news_fragment, container, false);
	    
	    swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
		listView = (ListView)view.findViewById(R.id.listView);
		placeholder = view.findViewById(R.id.placeholder);
		buttonMenu = (ASImageButton)view.findViewById(R.id.buttonMenu);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onActivityCreated runs before onResume in the fragment lifecycle, so the first display
		// refreshes and downloads twice.
		refreshListView();
		downloadNews();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity)getActivity()).toggle();
			}
		});
		
		swipeRefreshLayout.setColorSchemeColors(
				getActivity().getResources().getColor(R.color.refresh_color_1), 
                getActivity().getResources().getColor(R.color.refresh_color_2), 
                getActivity().getResources().getColor(R.color.refresh_color_3), 
                getActivity().getResources().getColor(R.color.refresh_color_4));
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				downloadNews();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
				intent.putExtra("eventId", ((Event)adapter.getItem(position)).eventId);
				startActivity(intent);
			}
		});
		
		refreshListView();
		downloadNews();
	}
	
	private void downloadNews(){
		// The spinner stays on until one of the two callbacks turns it off.
		swipeRefreshLayout.setRefreshing(true);

		NetworkService.getInstance().downloadEvents(null, Integer.MAX_VALUE, new NetworkService.OnEventsDownloadedListener() {
			@Override
			public void onSuccess(List<Event> events) {
				// The callback can arrive after the fragment is detached, when getActivity() or
				// getString fails; such exceptions are ignored.
				try {
					swipeRefreshLayout.setRefreshing(false);
					// The table is re-read here; the events list passed to the callback is not
					// used.
					refreshListView();	
				} catch (Exception e) {}
				
			}
			
			@Override
			public void onError(String error) {
				try { 
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(getActivity(), getString(R.string.news_error), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {}
			}
		}, getActivity());
	}
	
	private void refreshListView() {
		// Each call loads the whole table, ordered by startDate DESC.
		List<Event> events = new Select().from(Event.class).orderBy("startDate DESC").execute();

		if (events.size() > 0) {
			placeholder.setVisibility(View.GONE);
			// Because updateEverything only inserts, the adapter is rebuilt whenever it holds more
			// rows than the table, for example 10 rows against 8 stored events. With equal or more
			// stored events, the new ones are merged into the existing adapter.
			if (adapter == null || adapter.getCount() > events.size()) {
				adapter = new NewsAdapter(getActivity(), events);
				listView.setAdapter(adapter);
			} else {
				adapter.updateEverything(events);
				// The list is redrawn even when updateEverything inserted nothing.
				adapter.notifyDataSetChanged();
			}
		} else {
			// When the table is empty, the placeholder is shown but the current adapter is kept.
			placeholder.setVisibility(View.VISIBLE);
		}
	}
}
