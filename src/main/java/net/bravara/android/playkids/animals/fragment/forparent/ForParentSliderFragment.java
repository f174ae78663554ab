/*
 * Hosts the parents' area as a two-page swipe pager whose pages are built by an inner adapter on
 * the child fragment manager, and each page is handed the pager. Two static click listeners, one
 * per external link, log an analytics event through the application's tracker and then open a page
 * in another app. The Facebook listener tries the native app link before the web address.
 */
package net.bravara.android.playkids.animals.fragment.forparent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.analytics.HitBuilders;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.fragment.PopupFragment;
import net.bravara.android.playkids.animals.view.CustomViewPager;

public class ForParentSliderFragment extends Fragment {

    public interface OnConfigurationChangedListener {
        void showDownloadingLanguage();
        void onConfigurationChanged();
    }

    private ForParentsSliderAdapter adapter;
    private CustomViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.for_parents_fragment, container, false);

        // Uses the child fragment manager, so the page fragments belong to this fragment and are
        // restored with it rather than with the activity.
        this.adapter = new ForParentsSliderAdapter(this.getChildFragmentManager());
        // The pager field is set before setAdapter, so it is already non-null when the adapter
        // builds pages and passes it on.
        this.pager = (CustomViewPager) view.findViewById(R.id.pager);
        this.pager.setAdapter(this.adapter);

        return view;
    }

    // ==========================
    // ============ Inner Classes
    // ==========================

    /**
     * Opens the developer's "more games" page.
     */
    public static class MoreGamesPage implements View.OnClickListener {

        /**
         * Used to reach the application's tracker, the resources and startActivity; its
         * application must be a PlayKidsAnimalsApp, or the cast in onClick fails.
         */
        private Activity activity;

        public MoreGamesPage(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            ((PlayKidsAnimalsApp) activity.getApplication()).getTracker()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("For_Parents")
                    .setAction("More-Games")
                    .setValue(0)
                    .build()
            );

            // The event is sent before the launch, so it is counted even when no app opens the
            // link; if none handles the URL, startActivity throws ActivityNotFoundException out of
            // onClick.
            String url = this.activity.getResources().getString(R.string.developer_more_games_page);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.activity.startActivity(intent);
        }
    }

    /**
     * Opens the developer's Facebook fanpage.
     */
    public static class FacebookFanpage implements View.OnClickListener {

        private Activity activity;

        public FacebookFanpage(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            ((PlayKidsAnimalsApp) activity.getApplication()).getTracker()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("For_Parents")
                    .setAction("Like-Facebook")
                    .setValue(0)
                    .build()
            );

            // try launching facebook app if available
            try {
                String uri = "fb://page/" + this.activity.getResources().getString(R.string.developer_fanpage_id);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                this.activity.startActivity(intent);
            } catch(ActivityNotFoundException e) {
                // no app handles the fb:// link, launch regular web page
                String url = this.activity.getResources().getString(R.string.developer_fanpage_url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.activity.startActivity(intent);
            }
        }
    }

    /**
     * Adapter used in the pager
     */
    class ForParentsSliderAdapter extends FragmentPagerAdapter {

        public ForParentsSliderAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * FragmentPagerAdapter calls this only when its fragment manager holds no fragment for the
         * position yet. Position 1 gives the second page, and every other index, in practice 0,
         * gives the first.
         */
        @Override
        public Fragment getItem(int i) {
            PopupFragment fragment;

            switch (i) {
                case 1:
                    fragment = new ForParentsFragment2();
                    ((ForParentsFragment2) fragment).setPager(pager);
                    break;
                default:
                    fragment = new NewForParentsFragment0();
                    ((NewForParentsFragment0) fragment).setPager(pager);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixes the pager at two pages, so getItem only sees positions 0 and 1.
            return 2;
        }
    }
}
