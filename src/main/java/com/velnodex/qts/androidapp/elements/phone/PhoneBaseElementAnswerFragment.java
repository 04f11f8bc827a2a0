/*
 * Base for phone screens where an element's answer is entered on its own fragment, opened from a
 * parent tap-to-answer element fragment. initElementAnswerView sets the toolbar title to the
 * question, hides the draft indicator for published surveys and renders the position and question
 * text. It then lets the subclass build its bottom toolbar and installs a back-key handler. Both
 * the toolbar Up item and the Back key pop this fragment and re-run initElementView on the
 * parent's view. setElement and setParentElementFragment must be called before the view is
 * initialised.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.utils.TextUtil;

public abstract class PhoneBaseElementAnswerFragment extends Fragment {
    private static final String PHONE_BASE_ELEMENT_ANSWER_TAG = "PhoneBaseElementAnswer";

    protected SurveyElement mElement;
    protected PhoneBaseTapToAnswerElementFragment mParentElementFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onOptionsItemSelected would not receive the Up item from the toolbar.
        setHasOptionsMenu(true);
    }

    protected void initElementAnswerView(View view) {
        initToolbarInElementAnswerView(view);
        initDraftSurveyIndicatorInElementAnswerView(view);
        initElementDescriptionInElementAnswerView(view);

        initBottomToolbarInView(view);
        setBackButtonHandlerForView(view);
    }

    protected void initToolbarInElementAnswerView(View view) {
        // With no element set, the toolbar is left untouched.
        if (mElement == null) {
            return;
        }

        Toolbar elementToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Only when the activity is not finishing and already has a support action bar. The
        // toolbar then replaces that bar, and the question HTML is turned into plain text for the
        // title.
        if (elementToolbar != null && getActivity() != null && !getActivity().isFinishing()
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(elementToolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(Html.fromHtml(mElement.getDescription()).toString());

            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initDraftSurveyIndicatorInElementAnswerView(View view) {
        // Needs the parent fragment, its container and the current survey to be set, or it throws.
        // For any state other than published, the indicator stays visible.
        int surveyState = mParentElementFragment.getSurveyContainerFrag().getCurrentSurvey().getState();
        if (surveyState == SurveyConstants.SURVEYSTATE_PUBLISHED) {
            view.findViewById(R.id.draft_survey_indicator)
                    .setVisibility(View.GONE);
        }
    }

    public void initElementDescriptionInElementAnswerView(View view) {
        int textColor = getActivity().getResources().getColor(R.color.portrait_text_colour);
        int alertColor = getActivity().getResources().getColor(R.color.qts_red);

        TextView id = (TextView) view.findViewById(R.id.element_id);
        // Non-mandatory elements show getPosition as plain text. Mandatory ones show
        // getElementPosition followed by an asterisk in the alert colour.
        String idValue = String.valueOf(mElement.getPosition());
        if (mElement.getMandatory()) {
            idValue =
                    "<font color=\"" + textColor + "\">" + mElement.getElementPosition()
                            + "</font>"
                            + "<font color=\""
                            + alertColor
                            + "\">*</font>";
        }

        id.setText(Html.fromHtml(idValue));

        TextView txtView = (TextView) view.findViewById(R.id.element_description);
        String elementDesc = mElement.getDescription();
        // Styled descriptions have their styling stripped. Otherwise literal backslash-r and
        // backslash-n sequences become "<br />", as in BaseElementFrag.
        String question = TextUtil.checkTextForStyling(elementDesc) ?
                TextUtil.removeAllStyling(mElement.getDescription()) :
                elementDesc.replaceAll("(\\\\r|\\\\n|\\\\r\\\\n)+", "<br />");
        Spanned spannedQuestion = Html.fromHtml(question);
        // toString drops any spans, so only the text and its line breaks reach the view.
        txtView.setText(spannedQuestion.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                handleBackButtonPress();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    protected void handleBackButtonPress() {
        try {

            if (getFragmentManager() != null) {
                // Pops synchronously, so the transaction is complete before the parent's view is
                // re-initialised below.
                getFragmentManager().popBackStackImmediate();
            }

            // init parent element answer view when back button is pressed
            if (mParentElementFragment != null && mParentElementFragment.getView() != null) {
                mParentElementFragment.initElementView(mParentElementFragment.getView());
            }

        } catch (Exception e) {
            // Any exception from popping or rebuilding is only logged, not rethrown.
            Log.w(PHONE_BASE_ELEMENT_ANSWER_TAG, "Error occurs: " +  e.getMessage(), e);
        }
    }

    protected void setBackButtonHandlerForView(View view) {
        // The view must be focusable and hold focus, or its OnKeyListener receives no key events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key release, so one press triggers a single back action. Other
                // keys and the down event are left unconsumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBackButtonPress();
                    return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Called from initElementAnswerView after the description is set, so subclasses can add their
     * own bottom controls.
     */
    protected abstract void initBottomToolbarInView(View view);

    public void setParentElementFragment(
            PhoneBaseTapToAnswerElementFragment parentElementFragment) {
        mParentElementFragment = parentElementFragment;
    }

    public void setElement(SurveyElement element) {
        mElement = element;
    }

    public SurveyElement getElement() {
        return mElement;
    }

}
