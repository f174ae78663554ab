/*
 * Shows one page of an illustrated tutorial. Before the view is created, the host picks the page
 * with setCurrentPage, may switch rendering off with setTutorialUpdate, and supplies a click
 * listener for the main image. onCreateView inflates the step layout, stores its text and image
 * views in fields and calls renderPage. renderPage picks a drawable, fills the upper-cased
 * localized texts and adjusts visibility, heights, margins and relative rules for that page. The
 * page number and update flag go into the saved state and are read back in onCreate, so a page the
 * system restores renders the same step.
 */
package net.bravara.android.playkids.animals.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;

public class TutorialFragment extends Fragment {
    private static final String TAG = "TutorialStep";
    private static final String PAGE = "page";
    private static final String UPDATE = "update";

    /**
     * Set on the tutorial image in onCreateView. It is not put in the saved state, so a restored
     * instance has no listener unless setOnClickListener is called again before its view is
     * created.
     */
    private View.OnClickListener listener;
    private ImageView tutorialImage;
    private BorderedTextView supertitle;
    private BorderedTextView title;
    private BorderedTextView description;
    private BorderedTextView descriptionSec;
    private BorderedTextView verticalMid;
    private ImageView tutorialStore;
    private ImageView tutorialPelicano;
    private ImageView tutorialParrot;
    private ImageView tutorial6left;
    private ImageView tutorial6right;

    /**
     * Chooses the layout in renderPage: 1, 2 and 3 give tutorial steps 4, 5 and 6, and every other
     * value, 0 included, gives step 1.
     */
    private int currentPage;
    /**
     * When true, renderPage leaves the inflated layout as it is: no image, text, visibility or
     * layout change is made.
     */
    private boolean tutorialUpdate;

    /**
     * The system recreates fragments through this no-argument constructor, which is why the page
     * and flag travel through the saved state rather than constructor arguments.
     */
    public TutorialFragment() {

    }

    public void setTutorialUpdate(boolean tutorialUpdate) {
        this.tutorialUpdate = tutorialUpdate;
    }

    /**
     * Must be called before onCreateView, because renderPage reads the page only there; a later
     * call changes nothing on screen unless renderPage runs again.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system restores is made without the setters, so it reads them back.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(PAGE);
            tutorialUpdate = savedInstanceState.getBoolean(UPDATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE, currentPage);
        outState.putBoolean(UPDATE, tutorialUpdate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view looked up below must exist in this layout with the cast type, or the casts
        // here and the calls in renderPage fail.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.tutorial_fragment_step, null);

        this.tutorialImage = (ImageView) rl.findViewById(R.id.tutorial_image);
        this.tutorialImage.setOnClickListener(listener);

        this.supertitle = (BorderedTextView) rl.findViewById(R.id.tutorial_step_supertitle);
        this.title = (BorderedTextView) rl.findViewById(R.id.tutorial_step_title);
        this.description = (BorderedTextView) rl.findViewById(R.id.tutorial_step_description);
        this.descriptionSec = (BorderedTextView) rl.findViewById(R.id.tutorial_step_description_2);
        this.verticalMid = (BorderedTextView) rl.findViewById(R.id.tutorial_step_middle_transp);

        this.tutorialStore = (ImageView) rl.findViewById(R.id.tutorial_store);
        this.tutorialPelicano = (ImageView) rl.findViewById(R.id.tutorial_pelicano);
        this.tutorialParrot = (ImageView) rl.findViewById(R.id.tutorial_parrot);
        this.tutorial6left = (ImageView) rl.findViewById(R.id.tutorial_6_left);
        this.tutorial6right = (ImageView) rl.findViewById(R.id.tutorial_6_right);

        // Runs only after every field is bound, since renderPage dereferences them; its
        // layout-param edits take effect in the view's first layout pass.
        renderPage();

        return rl;
    }

    /**
     * Called from onCreateView on freshly inflated views, so each page starts from the layout's
     * own defaults. Each case edits the existing LayoutParams objects in place, and addRule adds
     * anchors on top of those the layout defines.
     */
    public void renderPage() {
        Resources res = this.getResources();
        LanguageManager lm = LanguageManager.getInstance(this.getActivity());
        PurchasesManager.getInstance(this.getActivity()).userHasPurchased();

        if (!this.tutorialUpdate) {
            RelativeLayout.LayoutParams lp5;
            switch (currentPage) {
                case 1:
                    this.tutorialImage.setImageResource(R.drawable.tutorial_step_4);
                    this.supertitle.setVisibility(View.GONE);
                    this.descriptionSec.setVisibility(View.GONE);
                    this.title.setVisibility(View.GONE);
                    this.tutorialPelicano.setVisibility(View.VISIBLE);

                    // description
                    this.description.setText(lm.getTutorialLocalizedString("4", "description").toUpperCase());

                    // vertical mid transparent view
                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)this.verticalMid.getLayoutParams();
                    // The description is anchored ABOVE this view just below, so this height sets
                    // where the description ends up.
                    lp1.height = res.getDimensionPixelSize(R.dimen.tutorial_step_4_mid_height);

                    // description
                    lp1 = (RelativeLayout.LayoutParams)this.description.getLayoutParams();
                    lp1.addRule(RelativeLayout.ABOVE, this.verticalMid.getId());
                    lp1.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);
                    lp1.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);

                    // title
                    lp1 = (RelativeLayout.LayoutParams)this.title.getLayoutParams();
                    // The title was hidden with GONE above, yet it is still anchored below the
                    // description with the same side margins.
                    lp1.addRule(RelativeLayout.BELOW, this.description.getId());
                    lp1.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);
                    lp1.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);
                    break;
                case 2:
                    this.tutorialImage.setImageResource(R.drawable.tutorial_step_5);
                    this.supertitle.setVisibility(View.GONE);
                    this.descriptionSec.setVisibility(View.GONE);
                    this.title.setVisibility(View.GONE);
                    this.tutorialParrot.setVisibility(View.VISIBLE);

                    // vertical mid transparent view
                    lp5 = (RelativeLayout.LayoutParams)this.verticalMid.getLayoutParams();
                    lp5.height = res.getDimensionPixelSize(R.dimen.tutorial_step_5_mid_height);

                    // description
                    lp5 = (RelativeLayout.LayoutParams)this.description.getLayoutParams();
                    lp5.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_5_desc_margin_side);
                    lp5.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_5_desc_margin_side);
                    // Same arrangement as page 1 with the step-5 sizes; setting the text after the
                    // params makes no difference, because layout happens later.
                    lp5.addRule(RelativeLayout.ABOVE, this.verticalMid.getId());
                    this.description.setText(lm.getTutorialLocalizedString("5", "description").toUpperCase());

                    // title
                    lp5 = (RelativeLayout.LayoutParams)this.title.getLayoutParams();
                    lp5.addRule(RelativeLayout.BELOW, this.description.getId());
                    lp5.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_5_desc_margin_side);
                    lp5.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_5_desc_margin_side);
                    break;
                case 3:
                    this.tutorialImage.setImageResource(R.drawable.tutorial_step_6);
                    this.supertitle.setVisibility(View.GONE);
                    this.descriptionSec.setVisibility(View.GONE);
                    // Only this page shows the two side images, and it shows no pelican or parrot
                    // image.
                    this.tutorial6left.setVisibility(View.VISIBLE);
                    this.tutorial6right.setVisibility(View.VISIBLE);

                    // description
                    this.description.setText(lm.getTutorialLocalizedString("6", "description").toUpperCase());

                    // vertical mid transparent view
                    lp5 = (RelativeLayout.LayoutParams)this.verticalMid.getLayoutParams();
                    // Reuses step 5's mid height; no separate step-6 dimension is read.
                    lp5.height = res.getDimensionPixelSize(R.dimen.tutorial_step_5_mid_height);

                    // description
                    this.title.setVisibility(View.GONE);
                    lp5 = (RelativeLayout.LayoutParams)this.description.getLayoutParams();
                    // Unlike pages 1 and 2, the description gets no ABOVE anchor and keeps the
                    // layout's side margins; it is centered vertically in the parent instead.
                    lp5.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                default: // this is page 1
                    this.tutorialImage.setImageResource(R.drawable.tutorial_step_1);
                    // The supertitle comes from a string resource through the language manager,
                    // while the other two texts come from the tutorial strings keyed by step "1".
                    this.supertitle.setText(lm.getLocalizedResource(R.string.tutorial_1_animal_sounds).toString().toUpperCase());
                    this.title.setVisibility(View.GONE);
                    this.descriptionSec.setText(lm.getTutorialLocalizedString("1", "title").toUpperCase());
                    this.description.setText(lm.getTutorialLocalizedString("1", "description").toUpperCase());

                    // margin top of the supertitle
                    RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams)this.supertitle.getLayoutParams();
                    lp0.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_supertitle_margin_top);

                    // margin top of the descriptionSec
                    lp0 = (RelativeLayout.LayoutParams)this.descriptionSec.getLayoutParams();
                    lp0.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_sec_margin_top);

                    // description margin sides
                    lp0 = (RelativeLayout.LayoutParams)this.description.getLayoutParams();
                    // Here the description sits BELOW the mid view, the reverse of pages 1 and 2.
                    lp0.addRule(RelativeLayout.BELOW, this.verticalMid.getId());
                    lp0.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_side);
                    lp0.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_side);
                    break;
            }
        }
    }
}
