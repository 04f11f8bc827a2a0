/*
 * Builds the answer buttons of a terms-and-conditions question at run time and lets the user pick
 * at most one. The first answer gets no button, and each other answer becomes a styled TextView
 * added to the ConstraintLayout below the terms text. A tap selects that button, restyles the
 * previous one and saves the answer id as the response. Tapping the selected button again clears
 * the response and sets the error status. Button colors are resolved in onCreate, and a saved
 * response is restored by matching button tags to the stored id.
 */
package com.velnodex.qts.androidapp.elements.mobileform

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.velnodex.qts.androidapp.R
import com.velnodex.qts.androidapp.common.constants.ElementConstants
import com.velnodex.qts.androidapp.elements.phone.PhoneTermsConditionElementFragment

import org.jetbrains.anko.AnkoLogger

/**
 * Mobile form Terms&Condition UI
 *
 */
class MobileFormTermCondition: PhoneTermsConditionElementFragment(), AnkoLogger {
    /**
     * The selected button, kept so its style can be reset when another is tapped; null when none
     * is selected.
     */
    private var selectedButton: TextView? = null
    /**
     * Answer id of the selected button, with 0 meaning none is selected.
     */
    private var currentSelectedButtonId = 0

    /**
     * These colors stay 0 until onCreate resolves them, so onCreate must run before any button is
     * styled.
     */
    private var DEFAULT_BUTTON_COLOR: Int = 0
    private var SELECTED_BUTTON_BKG: Int = 0
    private var SELECTED_BUTTON_COLOR: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached to an activity.
        DEFAULT_BUTTON_COLOR = ContextCompat.getColor(activity!!, R.color.qts_mobileform_help_title_color)
        SELECTED_BUTTON_BKG = ContextCompat.getColor(activity!!, R.color.qts_blue)
        SELECTED_BUTTON_COLOR = ContextCompat.getColor(activity!!, R.color.term_button_bkg_color)
    }


    override fun initTermsConditionButtons(view: View?) {
        // With exactly 4 answers, stack the buttons in a single column
        // Otherwise place them in pairs side by side
        val isGridLayout = getAnswerListArray().size == 4
        // Each new button is placed relative to the one built before it, so the first row sits
        // under the terms text.
        var previousId = mTermsText.id

        if (view is ConstraintLayout) {
            var i = 0
            getAnswerListArray().forEach { answer ->
                if (i != 0) {
                    val set = ConstraintSet()
                    var button: TextView = TextView(view.context)
                    button.text = answer.value
                    button.id = View.generateViewId()
                    view.addView(button)

                    // The set is cloned after addView so that it includes the new button; applyTo
                    // at the end of the iteration commits it.
                    set.clone(view)
                    set.constrainWidth(button.id, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
                    set.constrainHeight(button.id, ConstraintSet.WRAP_CONTENT)


                    // Odd indices start a new row under the previous button, and even indices fill
                    // that row. When paired, the even button is top-aligned with its partner and
                    // chained with it across the parent. For example, with 5 answers buttons 1 and
                    // 2 share a row, and 3 and 4 share the next.
                    if (i % 2 == 0) {
                        set.connect(button.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

                        if (isGridLayout) {
                            set.connect(button.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)

                            set.connect(button.id, ConstraintSet.TOP, previousId, ConstraintSet.BOTTOM, 16)
                        } else {
                            set.connect(button.id, ConstraintSet.TOP, previousId, ConstraintSet.TOP)
                            set.connect(previousId, ConstraintSet.END, button.id, ConstraintSet.START, 16)

                            set.connect(button.id, ConstraintSet.START, previousId, ConstraintSet.END, 16)
                            set.createHorizontalChainRtl(
                                ConstraintSet.PARENT_ID, ConstraintSet.START,
                                ConstraintSet.PARENT_ID, ConstraintSet.END,
                                intArrayOf(previousId, button.id), null, ConstraintSet.CHAIN_SPREAD_INSIDE
                             )
                            set.setMargin(previousId, ConstraintSet.END, 16)
                            set.setMargin(button.id, ConstraintSet.START, 16)
                        }
                    } else {
                        set.connect(button.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                        set.connect(button.id, ConstraintSet.TOP, previousId, ConstraintSet.BOTTOM, 16)

                        // In the four-answer case the button is anchored to both parent edges, so
                        // it spans the full width.
                        if (isGridLayout) {
                            set.connect(button.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                        }
                    }

                    button.setBackgroundResource(R.drawable.nps_button_portrait)
                    button.setTextColor(DEFAULT_BUTTON_COLOR)
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    // Padding values are in pixels, not dp.
                    button.setPadding(32, 26, 32, 26)
                    button.gravity = Gravity.CENTER_HORIZONTAL
                    button.isSelected = false
                    button.isAllCaps = false
                    // The tag holds the answer id as an Int, which the click handler and
                    // updateUiWithResponseValue compare against.
                    button.tag = answer.surveyElementAnswerId

                    button.setOnClickListener {
                        // The boxed tag is compared with the Int id. If they are equal this button
                        // is already selected, so the tap deselects it.
                        if (button.tag == currentSelectedButtonId) {
                            // Deselect
                            selectedButton = null
                            setButtonState(button, false)
                            currentSelectedButtonId = 0

                            setResponseValue(null)
                            updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR_OF_TERMS_CONDITIONS)
                        } else {
                            selectedButton?.let {
                                setButtonState(selectedButton!!, false)
                            }
                            selectedButton = button
                            setButtonState(selectedButton!!, true)

                            // the button tag holds the answer id
                            setResponseValue(button.tag.toString())
                            currentSelectedButtonId = answer.surveyElementAnswerId
                            updateViewWithStatus(ElementConstants.ELEMENT_INIT_OF_TERMS_CONDITIONS)
                        }
                    }

                    previousId = button.id
                    set.applyTo(view)
                }
                i++
            }
        }
    }

    /**
     * Parses the stored id and selects the child TextView whose tag equals it, also recording it
     * as the current selection. A null response changes nothing, and a non-numeric one makes toInt
     * throw.
     */
    override fun updateUiWithResponseValue(responseValue: String?) {
        if (responseValue != null) {
            val guid = responseValue.toInt()
            for (i in 0 until viewArea.childCount) {
                val button = viewArea.getChildAt(i) as? TextView
                if ((button != null) && (button.tag == guid)) {
                    setButtonState(button, true)
                    selectedButton = button
                    currentSelectedButtonId = guid
                }
            }
        }
    }

    /**
     * true applies the solid selected background and text color, and false restores the default
     * drawable and color.
     */
    internal fun setButtonState(button: TextView, state: Boolean) {
        if (state) {
            button.setBackgroundColor(SELECTED_BUTTON_BKG)
            button.setTextColor(SELECTED_BUTTON_COLOR)
            button.isSelected = true
        } else {
            button.setBackgroundResource(R.drawable.nps_button_portrait)
            button.setTextColor(DEFAULT_BUTTON_COLOR)
            button.isSelected = false
        }
    }

    /**
     * Does nothing when the view or its viewMoreBtn is missing.
     */
    override fun initTapToAnswerButtonInElementView(view: View?) {
        view?.findViewById<ImageButton>(R.id.viewMoreBtn)?.setOnClickListener {
            goToAnswerView()
        }
    }

    /**
     * Returns the shared enter-an-answer string resource.
     */
    override fun getValidationFailedMessage(): String {
        return resources.getString(R.string.mandatory_enter_answer)
    }
}
