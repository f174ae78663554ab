/*
 * Lets the user browse purchasable animal groups one level at a time, starting at the level named
 * by the SELECTED_LEVEL argument within PurchasesManager's available levels. The side arrows step
 * through the levels with wrap-around, and each step refills the BuyAnimalComponent with that
 * level's purchase items. Tapping an item pops this popup off the back stack, opens a
 * NewAdultGatePopupFragment for the item's level name and logs the choice.
 */
package net.bravara.android.playkids.animals.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LevelManager;
import net.bravara.android.playkids.animals.util.PurchasesManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;
import net.bravara.android.playkids.animals.view.BuyAnimalComponent;

public class BuyAnimalGroupPopupFragment extends PopupFragment {
	public static final String SELECTED_LEVEL = "levelToShow";

	private BuyAnimalComponent component;
	/**
	 * Level keys in PurchasesManager order; currentLevel is an index into this list.
	 */
	private List<String> allAvailableItems;
	
	private int currentLevel;
	
	@Override
	protected void setView(LayoutInflater inflater, FrameLayout container) {
		View view = inflater.inflate(R.layout.buy_animal_group_fragment,
				container, false);
		
		component = (BuyAnimalComponent) view.findViewById(R.id.buy_animals);

		allAvailableItems = PurchasesManager.getInstance(getActivity()).getAvailableLevels();

		currentLevel = allAvailableItems.indexOf(getArguments().getString(SELECTED_LEVEL));
		
		// When the argument isn't itself a listed level, it is split on '|' and the first piece
		// found in the list sets the index. For "level_farm|level_sea" with only level_sea listed,
		// level_sea's index is used. At least one piece must match, because changeLevel reads the
		// list at currentLevel.
		if(currentLevel < 0){
			String[] requestedItems = getArguments().getString(SELECTED_LEVEL).split("\\|");
			for(int i = 0; i < requestedItems.length; i++){
				if(currentLevel < 0){
					currentLevel = allAvailableItems.indexOf(requestedItems[i]);
				}
			}
		}

		changeLevel();
		container.addView(view);

		BorderedTextView title = (BorderedTextView) view.findViewById(R.id.title);
		title.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.buy_animal_group_title));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        params.setMargins(0, 0, 0, params.bottomMargin - view.getPaddingTop());
        animalHeader.setLayoutParams(params);
	}
	
	private void createArrows(){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ImageView leftArrow = new ImageView(getActivity());
		leftArrow.setImageResource(R.drawable.popup_arrow_left);
		// The negative margin makes each arrow overlap the popup by three quarters of its image
		// width, with the integer division done first: a 40 px image gives -3 × 10 = -30.
		params.setMargins(0, 0, -3 * (leftArrow.getDrawable().getIntrinsicWidth() / 4), 0);
		addLeftView(leftArrow, params);
		leftArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevLevel();					
			}
		});

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ImageView rightArrow = new ImageView(getActivity());
		rightArrow.setImageResource(R.drawable.popup_arrow_right);
		params.setMargins(-3 * (rightArrow.getDrawable().getIntrinsicWidth() / 4), 0, 0, 0);
		addRightView(rightArrow, params);
		rightArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextLevel();					
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Arrows are created on each resume, after setView has built the content.
		createArrows();
	}
	
	private void nextLevel(){
		// Wraps around: with 8 levels, next from index 7 goes to 0.
		if(currentLevel == allAvailableItems.size() - 1){
			currentLevel = 0;
		} else {
			currentLevel++;
		}
		
		changeLevel();
	}
	
	private void prevLevel(){
		// With 8 levels, previous from index 0 goes to 7.
		if(currentLevel == 0){
			currentLevel = allAvailableItems.size() - 1;
		} else {
			currentLevel--;
		}
		
		changeLevel();
	}
	
	private void changeLevel(){
		List<BuyAnimalComponent.AnimalItem> items = PurchasesManager.getInstance(getActivity()).getAvailablePurchases(allAvailableItems.get(currentLevel));
		// An empty list leaves the current animals in place. Otherwise index 0 goes left and index
		// 1, when non-null, goes to the bottom, so a non-empty list needs at least two entries.
		if(!items.isEmpty()){
			component.clearViews();
			component.setLeftAnimal(items.get(0), new OnAnimalClick(items.get(0).levelName, getActivity()));
			if(items.get(1) != null){
				component.setBottomAnimal(items.get(1), new OnAnimalClick(items.get(1).levelName, getActivity()));
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication()).getTracker();
	    // The screen name includes the current level's name taken from LevelManager.
	    t.setScreenName("Popup-Compra-" + LevelManager.getInstance(getActivity()).getLevelName(allAvailableItems.get(currentLevel)));
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the reference so the destroyed view isn't held by the fragment.
		component = null;
	}
	
	/**
	 * Captures a level name and the activity so the click can open the adult gate for that level.
	 */
	private static class OnAnimalClick implements View.OnClickListener {
		private String levelName;
		private FragmentActivity activity;

		public OnAnimalClick(String levelName, FragmentActivity activity) {
			super();
			this.levelName = levelName;
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			NewAdultGatePopupFragment popup = new NewAdultGatePopupFragment();
			Bundle data = new Bundle();
			data.putString(SELECTED_LEVEL, levelName);
			popup.setArguments(data);
			// Removes this popup first, then adds the gate popup with its own back-stack entry;
			// commitAllowingStateLoss lets the commit go through even after the activity's state
			// is saved.
			activity.getSupportFragmentManager().popBackStack();
			activity.getSupportFragmentManager().beginTransaction()
			.add(R.id.layout_main_menu_base, popup).show(popup)
			.addToBackStack(null).commitAllowingStateLoss();
			
			Tracker t = ((PlayKidsAnimalsApp) activity
					.getApplication()).getTracker();

			String currentLabel = levelName;
			
			if(levelName.equals("level_ice|level_dinos|level_birds|level_farm|level_forest|level_home|level_jungle|level_sea")){
				currentLabel = "Todos";
			}
			
			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder().setCategory("Popup-Compra")
					.setAction("Comprar-" + currentLabel).setValue(0).build());	
		}
	}
}
