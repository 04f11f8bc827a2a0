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
import android.widget.RelativeLayout;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

/**
 * Ranking element view.
 */
public class PhoneRankingElementFragment extends PhoneMultiChoiceElementFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View controlView = inflater.inflate(R.layout.element_ranking_fragment, container, false);

    // initialize element view
    initElementView(controlView);

    return controlView;
  }

  @Override
  protected void initHelpTextInView(View elementView)
  {
    // ranking element shows no help text
  }

  @Override
  protected void initTapToAnswerButtonInElementView(View elementView)
  {
    super.initTapToAnswerButtonInElementView(elementView);

    // set button icon
    mTapToAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ranking, 0, 0, 0);
  }

  /**
   * Runs only when the parent is a RelativeLayout, because RelativeLayout.LayoutParams and the
   * BELOW rule apply only there.
   */
  @Override
  protected void positionButtonArea()
  {
    // ranking button area should look similar to multi choice buttons
    if (mButtonArea != null && mButtonArea.getParent() instanceof RelativeLayout)
    {
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      // margin top
      int topMargin = (int) getActivity().getResources().getDimension(R.dimen.material_text_padding);
      layoutParams.setMargins(0, topMargin, 0, 0);
      // below question title area
      layoutParams.addRule(RelativeLayout.BELOW, R.id.element_question_title_area);
      mButtonArea.setLayoutParams(layoutParams);
    }
  }

  /**
   * A mandatory ranking passes only when every answer is ranked, and a null list fails. A
   * non-mandatory ranking always passes.
   */
  @Override
  public boolean passMandatoryCheck()
  {
    if (mElement.getMandatory())
    {
      if (mSelectedAnswers == null)
        return false;

      // answer mandatory: all answers need to be ranked
      return mSelectedAnswers.size() == getAnswerListArray().length;
    }
    else
    {
      return true;
    }
  }

  @Override
  protected void initSelectedAnswerButtons()
  {
    // give ranking button position and assign button text (starting with number) and layout

    // clear button list
    mButtonList.clear();

    // ranking button layout
    for (int rankingPosition = 0; rankingPosition < mSelectedAnswers.size(); rankingPosition++)
    {
      // Selected ids are 1-based positions in the answer array. Labels carry the 1-based rank, as
      // in "1. answer".
      SurveyElementAnswer answer = getAnswerListArray()[mSelectedAnswers.get(rankingPosition) - 1];
      String label = (String.valueOf(rankingPosition + 1)).concat(". ").concat(answer.getValue());

      Button rankingButton = createRankingButton(label);
      mButtonArea.addView(rankingButton);
    }
  }

  /**
   * The answer page is added on top of this fragment rather than replacing it, so going back
   * returns here. The answer page gets its parent before the transaction is committed.
   */
  @Override
  protected void goToAnswerView()
  {
    // create fragment element answer page
    PhoneRankingElementAnswerFragment rankingAnswerFragment = new PhoneRankingElementAnswerFragment();
    rankingAnswerFragment.setParentElementFragment(this);
    rankingAnswerFragment.setElement(getElement());

    // add answer fragment on top of element fragment
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        // specify animations
        .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
        // add answer fragment
        .add(R.id.survey_container, rankingAnswerFragment, "RankingAnswerFragmentTag")
        .addToBackStack("RankingAnswerFragmentTag")
        .commit();
  }

  /**
   * Every button here only opens the answer page. These buttons wrap their width, while the answer
   * page buttons fill the row.
   */
  private Button createRankingButton(String label)
  {
    // create ranking button, same style as multi choice button

    Button rankingButton = new Button(getActivity());
    rankingButton.setAllCaps(false);
    rankingButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    rankingButton.setBackgroundResource(R.drawable.toggle_button_selected);
    rankingButton.setTextColor(Color.WHITE);

    // to avoid shadow caused by the elevation
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      rankingButton.setStateListAnimator(null);
    }

    // add click listener
    rankingButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // shows all options in element answer page
        goToAnswerView();
      }
    });

    // set button text
    rankingButton.setText(label);

    // layout and insets on all sides
    rankingButton.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    int buttonPadding = (int) getActivity().getResources().getDimension(R.dimen.material_text_field_padding);
    rankingButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

    return rankingButton;
  }

  @Override
  public String getMandatoryFailedMessage()
  {
    return getActivity().getResources().getString(R.string.mandatory_ranking);
  }

  /**
   * A mandatory element that is only partly ranked stores an empty response. With 4 answers and 3
   * ranked, the value is "".
   */
  @Override
  public void updateResponseValue()
  {
    // overriding method because of mandatory check

    if (getElement().getMandatory() && (mSelectedAnswers.size() < this.getAnswerListArray().length))
    {
      // clear response value, element status is red because of mandatory fail
      setResponseValue("");
    }
    else
    {
      super.updateResponseValue();
    }
  }
}
