package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Ranking element interface.
 */
public class PhoneRankingElementAnswerFragment extends PhoneBaseElementAnswerFragment
{
  // non-selected(left side) button
  private final int BUTTON_STATE_UNSELECTED = 0;
  // selected(right side) button
  private final int BUTTON_STATE_SELECTED = 1;
  // placeholder button
  private final int BUTTON_STATE_PLACEHOLDER = 2;
  /**
   * Four texts in the order English, Spanish, French, Portuguese. The switch in onCreateView reads
   * them by index.
   */
  private String[] rankingInfoInTranslation;
  private PhoneRankingElementFragment mRankingElementFragment;
  private LinearLayout mLeftRankingArea;
  private LinearLayout mRightRankingArea;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // get current device language
    Locale currentLocale = getResources().getConfiguration().locale;
    // inflate fragment content
    View controlView = inflater.inflate(R.layout.element_ranking_answer_fragment, container, false);

    // get translation
    getTranslationResources();  // check if exists

    TextView rankingInfoText = (TextView) controlView.findViewById(R.id.ranking_info_text);
    if (rankingInfoText != null)
    {
      String text; // display ranking info text in specified language

      // The language code picks the index: "es" gives 1, "fr" 2 and "pt" 3. English and every
      // other language fall back to 0, so the resource array must keep this order.
      switch (currentLocale.getLanguage())
      {
        case "es":
          text = rankingInfoInTranslation[1];
          break;
        case "fr":
          text = rankingInfoInTranslation[2];
          break;
        case "pt":
          text = rankingInfoInTranslation[3];
          break;
        case "en":
        default:
          text = rankingInfoInTranslation[0];
          break;
      }
      rankingInfoText.setText(text);
    }

    // init element view
    initElementAnswerView(controlView);

    return controlView;
  }

  /**
   * Loads the array only once, and only while the activity is attached and not finishing. The app
   * context reads the resources, not the fragment's own.
   */
  private void getTranslationResources()
  {
    if (rankingInfoInTranslation == null && getActivity() != null && !getActivity().isFinishing())
    {
      // get array of ranking info texts in different languages from resources
      rankingInfoInTranslation = QuickTapSurvey.getAppContext().getResources().getStringArray(R.array.phone_ranking_info_texts);
    }
  }

  /**
   * Both ranking areas are looked up before the buttons are built at the end, because
   * initSelectedAnswerButtons uses them directly.
   */
  @Override
  protected void initElementAnswerView(View elementView)
  {
    // left container for answer buttons
    mLeftRankingArea = (LinearLayout) elementView.findViewById(R.id.left_ranking_area);

    // right container for selected buttons and placeholders
    mRightRankingArea = (LinearLayout) elementView.findViewById(R.id.right_ranking_area);

    // init base answer view
    super.initElementAnswerView(elementView);

    // set selected answer buttons
    initSelectedAnswerButtons();

  }

  @Override
  protected void initBottomToolbarInView(View elementView)
  {
    Button resetButton = (Button) elementView.findViewById(R.id.reset_button);
    Button doneButton = (Button) elementView.findViewById(R.id.done_button);

    // set button label in right language
    resetButton.setText(LanguageUtil.getResetInTranslation(getResources().getConfiguration().locale.getLanguage()));
    doneButton.setText(LanguageUtil.getDoneInTranslation(getResources().getConfiguration().locale.getLanguage()));

    // set reset button action to clear selected answers and remove response value
    resetButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // clear selected answers
        mRankingElementFragment.getSelectedAnswers().clear();
        // clear response value
        mRankingElementFragment.updateResponseValue();

        // update right side of view
        initSelectedAnswerButtons();
      }
    });

    // set done button action: return to survey interface
    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        handleBackButtonPress();
      }
    });
  }

  /**
   * Rebuilds both sides from scratch out of the selected list after every change. Removing the old
   * views first keeps buttons from being duplicated.
   */
  protected void initSelectedAnswerButtons()
  {
    // give ranking button position and assign button text (starting with number) and layout

    // remove all old views
    mLeftRankingArea.removeAllViews();
    mRightRankingArea.removeAllViews();

    // set left ranking buttons
    initLeftRankingButtons();

    // set right ranking buttons and place holders
    initRightRankingButtons();
  }

  private void initLeftRankingButtons()
  {
    // set active buttons for all ranking positions - left side

    for (int index = 0; index < mParentElementFragment.getAnswerListArray().length; index++)
    {
      SurveyElementAnswer answer = mParentElementFragment.getAnswerListArray()[index];

      // Left side lists, in answer-list order, every answer whose id is not yet ranked.
      if (!mRankingElementFragment.getSelectedAnswers().contains(answer.getSurveyElementAnswerId()))
      {
        // answer is in unselected buttons area (left side)
        Button leftRankingButton = createRankingButton(answer.getValue(), answer.getSurveyElementAnswerId(), BUTTON_STATE_UNSELECTED);
        mLeftRankingArea.addView(leftRankingButton);
      }
    }
  }

  private void initRightRankingButtons()
  {
    // set buttons on right side: selected, placeholder

    ArrayList<Integer> selectedAnswers = mRankingElementFragment.getSelectedAnswers();

    // set selected buttons
    for (int index = 0; index < selectedAnswers.size(); index++)
    {
      int selectedAnswerId = selectedAnswers.get(index);
      // Answer ids are treated as 1-based positions in the answer array, so id 3 maps to element
      // [2].
      SurveyElementAnswer answer = mParentElementFragment.getAnswerListArray()[selectedAnswerId - 1];

      Button rightRankingButton = createRankingButton(answer.getValue(), answer.getSurveyElementAnswerId(), BUTTON_STATE_SELECTED);
      mRightRankingArea.addView(rightRankingButton);
    }

    // set placeholders
    for (int position = selectedAnswers.size() + 1; position <= mParentElementFragment.getAnswerListArray().length; position++)
    {
      // create placeholder button
      Button placeholder = createRankingButton(String.valueOf(position), 0, BUTTON_STATE_PLACEHOLDER);
      mRightRankingArea.addView(placeholder);
    }
  }

  private Button createRankingButton(String label, final int answerId, int buttonState)
  {
    Button rankingButton = new Button(getActivity());
    rankingButton.setAllCaps(false);
    rankingButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

    // to avoid shadow caused by the elevation
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // setStateListAnimator exists only from API 21.
      rankingButton.setStateListAnimator(null);
    }

    // specify button style
    if (buttonState == BUTTON_STATE_UNSELECTED)
    {
      rankingButton.setBackgroundResource(R.drawable.toggle_button_unselected_gray);
      rankingButton.setTextColor(getResources().getColor(R.color.qts_gray));

      // add click listener - left side
      rankingButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // unselected button on left gets selected
          mRankingElementFragment.getSelectedAnswers().add(answerId);
          mRankingElementFragment.updateResponseValue();

          // update UI parts
          initSelectedAnswerButtons();
        }
      });
    }
    else if (buttonState == BUTTON_STATE_SELECTED)
    {
      rankingButton.setBackgroundResource(R.drawable.toggle_button_selected);
      rankingButton.setTextColor(Color.WHITE);

      // keep list order
      for (int position = 0; position < mRankingElementFragment.getSelectedAnswers().size(); position++)
      {
        if (mRankingElementFragment.getSelectedAnswers().get(position) == answerId)
        {
          label = (String.valueOf(position + 1)).concat(". ").concat(label);
          break;
        }
      }

      // add click listener - right side
      rankingButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // selected button on right gets deselected and moved back to left side
          mRankingElementFragment.getSelectedAnswers().remove(Integer.valueOf(answerId));
          mRankingElementFragment.updateResponseValue();

          // update UI parts
          initSelectedAnswerButtons();
        }
      });
    }
    else if (buttonState == BUTTON_STATE_PLACEHOLDER)
    {
      rankingButton.setBackgroundResource(R.drawable.dashed_border_gray);
      rankingButton.setTextColor(getResources().getColor(R.color.qts_gray));

      // disable button click
      rankingButton.setEnabled(false);
    }

    // set button text
    rankingButton.setText(label);

    // margin: top + bottom
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    final int margin = (int) getActivity().getResources().getDimension(R.dimen.ranking_button_top_margin);
    // The margin applies above and below, so adjacent buttons end up two margins apart.
    layoutParams.setMargins(0, margin, 0, margin);
    rankingButton.setLayoutParams(layoutParams);

    // insets on all sides
    int buttonPadding = (int) getActivity().getResources().getDimension(R.dimen.material_text_field_padding);
    rankingButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

    return rankingButton;
  }

  @Override
  public void setParentElementFragment(PhoneBaseTapToAnswerElementFragment parentFragment)
  {
    super.setParentElementFragment(parentFragment);
    // The parent must be a PhoneRankingElementFragment, or this cast throws.
    mRankingElementFragment = (PhoneRankingElementFragment) parentFragment;
  }
}
