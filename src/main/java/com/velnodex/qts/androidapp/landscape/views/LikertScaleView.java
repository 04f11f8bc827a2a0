/*
 * Builds a Likert grid. The element itself supplies the column labels from its answers, and the
 * run of elements right after it in the survey with the Likert-item subtype supplies one row each.
 * refresh finds that run and stores the row titles and row elements. viewRendered then uses
 * bottomView's height to add a header row of labels and one button row per title, each handed the
 * LikertScaleController. getNumberOfQuestion reports the row count found by refresh.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.LikertScaleController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.custom.LikertScaleItemView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import java.util.ArrayList;
import java.util.List;

public class LikertScaleView extends BaseView<LikertScaleController>
{
    /**
     * titles and linkerts are filled together in refresh, so index i of each describes the same
     * row.
     */
    private List<String> titles;
    private List<SurveyElementAnswer> list;
    private List<SurveyElement> linkerts = new ArrayList<>();
    private LikertScaleItemView[] items;

    public LikertScaleView(Context context) {
        super(context);
    }

    @Override
    protected void refresh() {
        addSurveyView(R.layout.landscape_element_likert_scale);

        // -------------------------- Compute titles  ---------------------------- //
        linkerts = new ArrayList<>();
        // The walk starts from this element, and guide then advances through the rows that follow
        // it.
        SurveyElement guide = element;
        titles = new ArrayList<>();


        List<SurveyElement> elements = new ArrayList<>(currentSurvey.getSurveyElementList());

        boolean flag = true;

        // Finds this element's position in the survey's list. The element is expected to be in the
        // list, because get(i) runs before the bounds check.
        int i = 0;
        while (elements.get(i).getSurveyElementId() != guide.getSurveyElementId() && i < elements.size()) i++;

        // Each pass checks the answers of the element reached last, then steps to the next element
        // and keeps it only if it is a Likert item. With [Q, L1, L2, X], all having answers, L1
        // and L2 become rows and X stops the walk. A row with no answers ends the walk after
        // itself.
        while (flag && i < elements.size() - 1)
        {
            i++;
            Log.e("LIKERT", guide.getDescription());
            if (guide.getSurveyElementAnswerList() == null || new ArrayList<>(guide.getSurveyElementAnswerList()).isEmpty())
            {
                flag = false;
            } else {
                guide = elements.get(i);
                // 88 is the sub type of a likert question row
                flag = guide.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM;
                if (flag)
                {
                    linkerts.add(guide);
                    titles.add(guide.getDescription());
                }
            }
        }


        viewDidRender = true;
    }

    @Override
    protected void viewRendered()
    {
        super.viewRendered();

        // All row and header heights below are derived from this measured height, so they need
        // bottomView to be laid out already.
        int height = bottomView.getHeight();
        LinearLayout layout = (LinearLayout)childBottomView;




        // Render the scale title
        list = new ArrayList<>(element.getSurveyElementAnswerList());
        // The column labels are the element's answer values in list order.
        String texts[] = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            texts[i] = list.get(i).getValue();
        }

        LikertScaleItemView title = new LikertScaleItemView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int textColor = SurveyUtility.parseColor(currentSurvey.getTextColour());
        // The header row takes 13% of bottomView's height, for example 104 px of 800.
        params.height = (int)(height * 0.13);
        title.setLayoutParams(params);
        title.setLabels(texts, textColor);
        layout.addView(title);

        int btnBkColor = SurveyUtility.parseColor(currentSurvey.getBtnBgColour());
        int btnTextColor = SurveyUtility.parseColor(currentSurvey.getBtnTextColour());
        double heightDivider = 0d;

        // Compute the height of the scales
        Log.e("********", bottomView.getHeight() + "px");

        if (titles.size() > 0)
        {
            // The division is integer before the result is stored as a double, and each row then
            // keeps seven eighths of its share. For example, 800 px over 3 rows gives 266, minus
            // 33.25, which is 232.75 and a row of 232 px.
            heightDivider =  bottomView.getHeight() / titles.size();
            heightDivider -= heightDivider / 8d;
        }

        // Render scales
        for (int i = 0; i < titles.size(); i++)
        {
            LikertScaleItemView scale = new LikertScaleItemView(getContext());
            LinearLayout.LayoutParams paramsUpdate = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)heightDivider);
            scale.setLayoutParams(paramsUpdate);
            // Each row gets its own row element and the controller. The flag passed is true for
            // every row except the last.
            scale.setAsButtons(titles.get(i), linkerts.get(i), textColor, btnBkColor, btnTextColor, heightDivider, i < titles.size() - 1, controller);
            layout.addView(scale);
        }
    }

    /**
     * Get How many question for this type
     */
    public int getNumberOfQuestion()
    {
        // titles is null until refresh runs, so this returns 0 before then.
        if (titles == null)
        {
            return 0;
        }
        return titles.size();
    }

    @Override
    protected LikertScaleController initController()
    {
        return new LikertScaleController();
    }
}
