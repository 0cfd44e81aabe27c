/*
 * Shows info pages in a swipeable ViewPager with a circle indicator, built from local Infopage
 * rows ordered by sort, and shows a placeholder when none are stored. Each resume rebuilds the
 * pager from the database; unless a page id was set through setInfopageId, it also starts a
 * download whose success rebuilds it again. The first page on each rebuild, and each page selected
 * later, is marked read locally and reported through NetworkService when not yet sent. A requested
 * id is consumed once found: the pager jumps to it and the id is cleared.
 */
package com.melnebex.hseq.infopages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Infopage;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class InfopagesFragment extends BaseHSEQFragment {
	private ASImageButton buttonMenu;
	private ViewPager viewPager;
	private View placeholder;

	private CirclePageIndicator pageIndicator;

	private InfopagesAdapter adapter;

	//Sometimes we want to open a info view at a specific position
	private String infopageId;

	/**
	 * Takes effect only if set before onResume; it is cleared once refreshViewpager finds the
	 * page.
	 */
	public void setInfopageId(String infopageId) {
		this.infopageId = infopageId;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(no.melnebex.hseq.ilc.R.layout.infopages_fragment, container, false);

		buttonMenu    = (ASImageButton) view.findViewById(no.melnebex.hseq.ilc.R.id.buttonMenu);
		pageIndicator = (CirclePageIndicator) view.findViewById(no.melnebex.hseq.ilc.R.id.pagerIndicator);
		viewPager = (ViewPager) view.findViewById(no.melnebex.hseq.ilc.R.id.pager);
		placeholder = view.findViewById(no.melnebex.hseq.ilc.R.id.placeholder);

		TextView tv = (TextView) placeholder.findViewById(no.melnebex.hseq.ilc.R.id.label1);
		tv.setText(getString(no.melnebex.hseq.ilc.R.string.infopages_unavailable));

		pageIndicator.setFillColor(getResources().getColor(no.melnebex.hseq.ilc.R.color.bandColor));
		pageIndicator.setRadius(Utils.pxFromDp(getActivity(), 3.0F));
		// The listener goes on the indicator rather than the pager, because the indicator takes
		// over the pager's page-change callbacks after setViewPager and passes them on.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				trackRead(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		//Only download all pages when no specific page was requested
		if(infopageId == null) {
			downloadInfopages();
		}

		//We always want to re-fill the viewpager with new content
		refreshViewpager();
	}

	private void downloadInfopages() {
		NetworkService.getInstance().downloadInfopages(null, Integer.MAX_VALUE, new NetworkService.OnInfopagesDownloadedListener() {
			@Override
			public void onSuccess(List<Infopage> infopages) {
				refreshViewpager();
			}

			@Override
			public void onError(String error) {
				// The fragment may be detached when this callback arrives, so getActivity or
				// getString can fail; the empty catch drops the toast then.
				try {
					Toast.makeText(getActivity(), getString(no.melnebex.hseq.ilc.R.string.infopages_error), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {}
			}
		}, getActivity());
	}

	private void refreshViewpager() {
		try {
			// A new adapter is made on every call instead of updating the old one, which also
			// returns the pager to page 0.
			List<Infopage> infopages = new Select().from(Infopage.class).orderBy("sort ASC").execute();
			if (infopages.size() > 0) {
				placeholder.setVisibility(View.GONE);
				adapter = new InfopagesAdapter(getActivity(), infopages);
				viewPager.setAdapter(adapter);
				pageIndicator.setViewPager(viewPager);

				//Tracks first page as read
				if (adapter.getCount() > 0) {
					// Setting an adapter does not fire onPageSelected for the first page, so page
					// 0 is tracked explicitly.
					trackRead(0);
				}

				if (infopageId != null) {
					int position = adapter.getItemPosition(infopageId);
					if (position >= 0) {
						//Jumps to the desired position
						viewPager.setCurrentItem(position, true);

						Infopage infopage = adapter.getItem(position);
						infopage.read = 1;
						infopage.save();

						// Cleared so the next resume downloads again and does not jump. If the id
						// is not found it stays set, and each resume skips the download and
						// retries the jump.
						infopageId = null;
					}
				}
			} else {
				placeholder.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	private void trackRead(int position) {
		final Infopage infopage = adapter.getItem(position);
		if (infopage != null) {
			infopage.read = 1;
			infopage.save();

			//Already sent to server?
			boolean sent = ((Infopage) new Select().from(Infopage.class).where("infopageId = ?", infopage.infopageId).executeSingle()).sent != 0;

			if (!sent) {
				NetworkService.getInstance().trackInfopageRead(getActivity(), infopage.infopageId, new NetworkService.TrackReadListener() {
					@Override
					public void onSuccess() {
						// sent is set only on success, so a failed report leaves it 0 and the next
						// selection of the page reports it again.
						infopage.sent = 1;
						infopage.save();
					}
				});
			}
		}
	}

}
