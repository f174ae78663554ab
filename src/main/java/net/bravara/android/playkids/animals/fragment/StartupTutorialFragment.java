/*
 * Runs the first-run tutorial as a pager of TutorialFragment pages with a dot indicator, arrows
 * and a skip button. A stored preference picks the shorter update tutorial of 3 pages or the full
 * one of 4. The right arrow, a tap on a page, a swipe past the end and skip all finish by popping
 * the activity's back stack. onAttachFragment hands the shared page listener to every child page,
 * including pages the system restores.
 */
package net.bravara.android.playkids.animals.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.CustomViewPager;

public class StartupTutorialFragment extends Fragment implements CustomViewPager.OnSwipeOutListener {
    private BorderedTextView skip;
	private CustomViewPager pager;
	private TutorialSliderAdapter adapter;
	private SimpleViewPagerIndicator indicator;
	public final static String LAST_APP_VERSION ="appVersion";
	private boolean tutorialIsUpdate;
	
	public void onStart() {
		super.onStart();

		Tracker tracker = ((PlayKidsAnimalsApp) getActivity().getApplication())
				.getTracker();
		tracker.setScreenName("Tutorial");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_fragment, container,
				false);
		// Prevent touching fragment background
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

        FragmentActivity a = getActivity();
		// A true HighlightShownV2 flag picks the update tutorial, which changes both the page
		// count and the content of each page.
		tutorialIsUpdate = a.getSharedPreferences(
				"GeneralPreferences", Context.MODE_PRIVATE)
				.getBoolean("HighlightShownV2", false);

		LanguageManager manager = LanguageManager.getInstance(a);
		// The tutorial strings must be ready before getTutorialLocalizedString is called for the
		// skip text below.
		manager.initializeTutorialTraductions();

		// A child manager keeps the pages owned by this fragment, so onAttachFragment below sees
		// each one.
		adapter = new TutorialSliderAdapter(getChildFragmentManager());
		pager = (CustomViewPager) view.findViewById(R.id.tutorial_pager);
		pager.setAdapter(adapter);
		pager.setOnSwipeOutListener(this);

		indicator = (SimpleViewPagerIndicator) view
				.findViewById(R.id.pager_indicator);
		indicator.setViewPager(pager);
		indicator.notifyDataSetChanged();
		ImageView indicatorLeft, indicatorRight;
		indicatorLeft = (ImageView) view.findViewById(R.id.pager_indicator_left);
		indicatorRight = (ImageView) view.findViewById(R.id.pager_indicator_right);
		indicatorLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = pager.getCurrentItem();
				if (current != 0)
					pager.setCurrentItem(current - 1, false);
			}
		});
		
		indicatorRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = pager.getCurrentItem();
				// On the last page (index 2 or 3) the right arrow closes the tutorial instead of
				// going forward.
				if (current !=  adapter.getCount() -1)
					pager.setCurrentItem(current + 1, false);
				else
				{
					FragmentActivity main = getActivity();
					main.getSupportFragmentManager().popBackStack();
				}
			}
		});

         skip = (BorderedTextView) view.findViewById(R.id.tutorial_skip);
        // The localized skip label is shown in upper case.
        skip.setText(manager.getTutorialLocalizedString("", "skip").toString().toUpperCase());
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity main = getActivity();
                main.getSupportFragmentManager().popBackStack();
            }
        });
		return view;
	}

	// A tap on a page's image goes to the next page, or closes the tutorial on the last one.
	private final View.OnClickListener pageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pager == null || adapter == null)
				return;

			int current = pager.getCurrentItem();
			if (current != adapter.getCount() - 1)
				pager.setCurrentItem(current + 1, false);
			else {
				FragmentActivity main = getActivity();
				main.getSupportFragmentManager().popBackStack();
			}
		}
	};

	// Each page takes the listener as it attaches, before its view is made. This also reaches the
	// pages that the system restores, which getItem does not make.
	@Override
	public void onAttachFragment(Fragment childFragment) {
		// Every child fragment is cast to TutorialFragment, so this manager must never hold any
		// other kind.
		super.onAttachFragment(childFragment);
		((TutorialFragment) childFragment).setOnClickListener(pageClick);
	}

	class TutorialSliderAdapter extends FragmentPagerAdapter {
		public TutorialSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// The pager calls this only for pages it has no fragment for yet; restored pages skip
			// it.
			TutorialFragment f = new TutorialFragment();
			f.setCurrentPage(i);
			f.setTutorialUpdate(tutorialIsUpdate);
			// The indicator is refreshed each time a page is made, so its dots match getCount.
			indicator.notifyDataSetChanged();
			return f;
		}

		@Override
		public int getCount() {
			// The update tutorial has 3 pages and the full one has 4.
			return tutorialIsUpdate ? 3 : 4;
		}

	}

	@Override
	public void onSwipeOutAtEnd() {
		// Swiping past the last page closes the tutorial, like the right arrow and skip.
		FragmentActivity main = getActivity();
		main.getSupportFragmentManager().popBackStack();
	}

}
