/*
 * Acts as a parental gate by asking a random sum, difference or product of two distinct numbers
 * from 1 to 5, with four numeric answers to pick from. A correct pick runs the base click handler
 * and then, depending on the arguments, opens the more-games page, opens it and pops the back
 * stack, or passes the SELECTED_LEVEL value to the host activity, which must implement
 * PurchasesListener. Wrong picks are counted against FAIL_THRESHOLD, and at the limit
 * MainActivity's goToFirstSlide is called. Each outcome sends an analytics event through the app's
 * Tracker.
 */
package net.bravara.android.playkids.animals.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.bravara.android.playkids.animals.PlayKidsAnimalsApp;
import net.bravara.android.playkids.animals.R;
import net.bravara.android.playkids.animals.activity.main.MainActivity;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.view.BorderedTextView;

public class AdultGatePopupFragment extends PopupFragment implements View.OnClickListener {
    public static final String OPEN_MORE_GAMES = "moreGames";
    public static final String BUY_ANIMAL_WORLD = "buyAnimalWorld";


    public boolean buyAnimalWorld = false;

    public static final String SELECTED_LEVEL = "levelToShow";
    /**
     * Position, 0 to 3, of the correct answer among the shuffled options; generateQuestion sets it
     * and onClick reads it.
     */
    private int correctOption;
    /**
     * Order matters: the view at position i shows results.get(i), so indexOf on a clicked id can
     * be compared with correctOption.
     */
    private static final List<Integer> options = Arrays.asList(R.id.option_0, R.id.option_1, R.id.option_2,
			R.id.option_3);

	private ViewHolder views;
	private int failCounter;
	private PurchasesListener listener;

	/**
	 * Misses allowed before the gate closes. At 1, the first miss makes ++failCounter equal to 1,
	 * which is not below 1, so the fail screen is skipped and the popup closes at once.
	 */
	private static int FAIL_THRESHOLD = 1;
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reset on each attach so misses from an earlier showing don't count.
		failCounter = 0;
		try {
			// The host must implement PurchasesListener; if it doesn't, the cast fails and is
			// rethrown with a message naming the activity.
			listener = (PurchasesListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PurchasesListener");
		}
	}


	@Override
	protected void setView(LayoutInflater inflater, FrameLayout container) {
		View view = inflater.inflate(R.layout.adult_gate_fragment, container,
				false);
		// The holder must exist before generateQuestion runs, because that method writes the
		// question and options into it.
		views = new ViewHolder(view, this);
		generateQuestion();
		container.addView(view);

		LanguageManager instance = LanguageManager.getInstance(getActivity());

		((BorderedTextView) view.findViewById(R.id.title)).setText(instance
				.getLocalizedResource(R.string.adult_gate_title));
		((BorderedTextView) view.findViewById(R.id.description))
				.setText(instance
						.getLocalizedResource(R.string.adult_gate_description));

		((BorderedTextView) view.findViewById(R.id.win_title))
				.setText(instance
						.getLocalizedResource(R.string.adult_gate_result_win_text));
		((TextView) view.findViewById(R.id.continue_button))
				.setText(instance
						.getLocalizedResource(R.string.adult_gate_result_win_button));

		((BorderedTextView) view.findViewById(R.id.fail_title))
				.setText(instance
						.getLocalizedResource(R.string.adult_gate_result_fail_text));
		((TextView) view.findViewById(R.id.retry_button))
				.setText(instance
						.getLocalizedResource(R.string.adult_gate_result_fail_button));

        // Shrinks the inherited animalHeader's bottom margin by the inflated view's top padding
        // and sets its other margins to 0.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        params.setMargins(0, 0, 0, params.bottomMargin - view.getPaddingTop());
        animalHeader.setLayoutParams(params);

    }

	@Override
	public void onStart() {
		super.onStart();

		Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication())
				.getTracker();
		t.setScreenName("Parental-Gate");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}


	/**
	 * Draws two distinct values from 0 to 4 and shifts them to 1 to 5; an operator index from 0 to
	 * 2 then picks add, subtract or multiply.
	 */
	private void generateQuestion() {
		Random r = new Random();
		int first= r.nextInt(5);
		int second=r.nextInt(5);
		while (first == second) {
			second=r.nextInt(5);
		}
        first = first + 1;
        second = second + 1;

        int calculation = r.nextInt(3);
        // Swapping keeps a difference non-negative: 2 - 5 = -3 becomes 5 - 2 = 3.
        if (doCalc(calculation, first, second) < 0) {
            int temp = first;
            first = second;
            second = temp;
        }
        // Wrong answers come from nearby operands, with delta growing by one on each pass until
        // the set holds at least four distinct values, the correct one included. For 3 + 2 the
        // first pass gives 3, 4, 5, 6 and 7, so the loop stops. Operands can drop to zero or
        // below, for example giving a product of 0.
        Set<Integer> newResults = new HashSet<Integer>();
        int delta = 0;
        while (newResults.size() < 4) {
            newResults.add(doCalc(calculation,first, second)); // Same results
            delta ++;

            // Horizontal results
            newResults.add(doCalc(calculation,first-delta, second));
            newResults.add(doCalc(calculation,first+delta, second));

            // Vertical results
            newResults.add(doCalc(calculation,first,second-delta));
            newResults.add(doCalc(calculation,first,second+delta));

            // Diagonal results
            newResults.add(doCalc(calculation,first-delta,second+delta));
            newResults.add(doCalc(calculation,first+delta,second+delta));
            newResults.add(doCalc(calculation,first-delta,second-delta));
            newResults.add(doCalc(calculation,first+delta,second-delta));
        }

        // The correct answer goes in first, then up to three other values from the set. Because
        // the set holds at least three values besides the correct one, this gives exactly four
        // distinct options.
        List<Integer> results = new ArrayList<Integer>();
        results.add(doCalc(calculation,first,second));

        for (Integer result : newResults) {
            if (!results.contains(result) && results.size() <= 3)
                results.add(result);
        }

        // Shuffling with the same Random moves the correct answer to a random slot.
        Collections.shuffle(results, r);

        String question ="";
        // obtaining text of the question and options.
        int counter = 0;
        // The values are distinct, so exactly one slot matches and sets correctOption.
        for (Integer result : results) {
            if (result == doCalc(calculation, first, second))
                correctOption = counter;
            counter++;
        }

        String operator;
        switch (calculation) {
            case 0:
                operator = " + ";
                break;
            case 1:
                operator = " - ";
                break;
            case 2:
                operator = " x ";
                break;
            default:
                operator = " / ";
        }

        question = Integer.toString(first) + operator + Integer.toString(second);

        this.views.showQuestion(question, results.get(0), results.get(1), results.get(2), results.get(3));

	}

    /**
     * Maps the operator index to its operation; any index other than 0, 1 or 2 does integer
     * division.
     */
    private int doCalc(int calculation, int value1, int value2) {
        switch (calculation) {
            case 0:
                return value1 + value2;
            case 1:
                return value1 - value2;
            case 2:
                return value1 * value2;
            default:
                return value1 / value2;
        }
    }

    /**
     * Logs the close-after-error event that is sent when the miss limit is reached.
     */
    private void trackErrorClose() {
        Tracker t = ((PlayKidsAnimalsApp) getActivity().getApplication())
                .getTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Parental-Gate").setAction("Error-Cierra")
                .setValue(0).build());
    }

    /**
     * Stores kids_mode_activated in GeneralPreferences with apply, which writes in the background,
     * then calls MainActivity's onConfigurationChanged when an activity is returned.
     */
    private void activateKidsMode() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "GeneralPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("kids_mode_activated", true);
        editor.apply();

        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) activity.onConfigurationChanged();
    }


	@Override
	public void onClick(View v) {
		// The buy flag is read from the arguments and defaults to false.
		boolean buyAnimalWorld = getArguments().getBoolean(BUY_ANIMAL_WORLD, false);
		if (options.contains(v.getId())) {
			if (options.indexOf(v.getId()) == correctOption) {
				super.onClick(v);
				// More games takes priority over the buy flag, and the listener gets the level
				// only when neither flag is set.
				if (getArguments().getBoolean(OPEN_MORE_GAMES, false)) {
						String url = getActivity().getResources().getString(R.string.developer_more_games_page);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						getActivity().startActivity(i);
					}
				else if(buyAnimalWorld){
					String url = getActivity().getResources().getString(R.string.developer_more_games_page);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getActivity().startActivity(i);
					// Only this branch also pops the back stack after opening the page.
					getActivity().getSupportFragmentManager().popBackStack();

					PlayKidsAnimalsApp application = (PlayKidsAnimalsApp) getActivity().getApplication();
					Tracker t = application.getTracker();
					t.send(new HitBuilders.EventBuilder().setCategory("Popup-Incentivo")
							.setAction("More-Games").setValue(0).build());

				}
				else if (listener != null) {
					listener.onNewPuchase(getArguments().getString(
							SELECTED_LEVEL));
				}

				// Logged for every correct pick, whichever branch ran above.
				PlayKidsAnimalsApp application = (PlayKidsAnimalsApp) getActivity().getApplication();
				Tracker t = application.getTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("Parental-Gate")
						.setAction("Acierto").setValue(0).build());


            } else if (++failCounter < FAIL_THRESHOLD) {
				// Reached only while the incremented failCounter is still below FAIL_THRESHOLD;
				// the fail screen offers a retry.
				views.showFail();

				Tracker t = ((PlayKidsAnimalsApp) getActivity()
						.getApplication()).getTracker();

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Parental-Gate").setAction("Error")
						.setValue(0).build());

            } else {

				// Limit reached: log the event, call goToFirstSlide, then run the base handler.
				// The host must be a MainActivity for the cast to succeed.
				trackErrorClose();

                Log.i("TAG", "changing slider");
                ((MainActivity) getActivity()).goToFirstSlide();
                super.onClick(v);
            }
		} else if (R.id.retry_button == v.getId()) {
			// A new question replaces the fail screen because showQuestion clears the other
			// states; failCounter is not reset, so later misses keep counting.
			generateQuestion();
		} else if (R.id.continue_button == v.getId()) {
			// Follows the same routing as a correct pick, without the buy branch.
			super.onClick(v);
			if (getArguments().getBoolean(OPEN_MORE_GAMES)) {
				String url = getActivity().getResources().getString(R.string.developer_more_games_page);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				getActivity().startActivity(i);
			}
			else if (listener != null) {
				listener.onNewPuchase(getArguments().getString(SELECTED_LEVEL));
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Callback on the host activity; onClick passes the SELECTED_LEVEL argument, which is null
	 * when that argument is absent.
	 */
	public interface PurchasesListener {
		public void onNewPuchase(String itemName);
	}

	/**
	 * Owns the play, fail and win containers, and every show call clears them first so only one
	 * state is visible at a time.
	 */
	private static class ViewHolder {
		private QuestionViews question;
		private View failContainer;
		private View winContainer;

		public ViewHolder(View view, View.OnClickListener listener) {
			question = new QuestionViews(view, listener);
			view.findViewById(R.id.retry_button).setOnClickListener(listener);
			view.findViewById(R.id.continue_button).setOnClickListener(
					listener);
			this.failContainer = view.findViewById(R.id.fail_state);
			this.winContainer = view.findViewById(R.id.win_state);
			clearViews();
		}

		/**
		 * The play container goes INVISIBLE and keeps its space in the layout, while the fail and
		 * win containers go GONE.
		 */
		private void clearViews() {
			question.setVisibility(View.INVISIBLE);
			this.failContainer.setVisibility(View.GONE);
			this.winContainer.setVisibility(View.GONE);
		}

		public void showQuestion(String question, int option0, int option1, int option2, int option3) {
			clearViews();
			this.question.setQuestion(question, option0, option1, option2, option3);
			this.question.setVisibility(View.VISIBLE);

		}

		public void showWin() {
			clearViews();
			winContainer.setVisibility(View.VISIBLE);
		}

		public void showFail() {
			clearViews();
			failContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wraps the play-state container, its question and four option views, and sends clicks from
	 * all four options to the given listener.
	 */
	private static class QuestionViews {
		private View container;
		private TextView question;
		private TextView option0;
		private TextView option1;
		private TextView option2;
		private TextView option3;

		public QuestionViews(View view, View.OnClickListener listener) {
			this.question = (TextView) view.findViewById(R.id.question);
			this.option0 = (TextView) view.findViewById(R.id.option_0);
			this.option0.setOnClickListener(listener);
			this.option1 = (TextView) view.findViewById(R.id.option_1);
			this.option1.setOnClickListener(listener);
			this.option2 = (TextView) view.findViewById(R.id.option_2);
			this.option2.setOnClickListener(listener);
			this.option3 = (TextView) view.findViewById(R.id.option_3);
			this.option3.setOnClickListener(listener);
			this.container = view.findViewById(R.id.play_state);
		}

		/**
		 * Options are shown as plain integers, in the same order as the ids in options.
		 */
		public void setQuestion(String question, int option0, int option1, int option2, int option3) {
			this.question.setText(question);
			this.option0.setText(Integer.toString(option0));
			this.option1.setText(Integer.toString(option1));
			this.option2.setText(Integer.toString(option2));
			this.option3.setText(Integer.toString(option3));
		}

		public void setVisibility(int visibility) {
			this.container.setVisibility(visibility);
		}
	}
}
