/*
 * Shows a survey question as a set of toggle buttons and keeps the chosen answer IDs in
 * mSelectedAnswers. initSelectedAnswerButtons rebuilds the buttons from the answer list and marks
 * the ones already selected. Presses go through handleToggleButtonPress, which drops rapid
 * repeats, then to onButtonClick, which updates the selection and usually calls saveResponse.
 * saveResponse joins the IDs into a comma-separated response. The "other" answer carries free text
 * from OtherInputDialog, so saving for it waits until the dialog's OK callback.
 */
package com.velnodex.qts.androidapp.elements.mobileform

import android.app.Activity
import android.text.TextUtils
import android.view.View
import com.velnodex.qts.androidapp.R
import com.velnodex.qts.androidapp.common.view.MultiChoiceButton
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer
import com.velnodex.qts.androidapp.elements.phone.PhoneMultiChoiceElementFragment
import com.velnodex.qts.androidapp.utils.TextUtil
import java.util.Timer
import java.util.TimerTask

class MobileFormMultiChoice : PhoneMultiChoiceElementFragment() {

    /**
     * Defaults to MANY; onButtonClick clears the earlier choice only for SINGLE, and
     * getDefaultSelectNumberText picks its label from this.
     */
    private var questionType: MultiType = MultiType.MANY

    enum class MultiType {
        SINGLE, MANY
    }

    fun setMultiChoiceQuestionType(type: MultiType) {
        questionType = type
    }

    override fun updateViewWithStatus(status: Int) {
        // Status 2 highlights the info text in red, every other status uses the default colour
        when (status) {
            0,
            1,
            3 -> infoText?.setTextColor(mDefaultTextColour)
            2 -> infoText?.setTextColor(mRedColour)
            else -> infoText?.setTextColor(mDefaultTextColour)
        }
    }

    /**
     * Lazy, so the answer list is read once on first use and reused on every rebuild.
     */
    private val answers by lazy { getAnswerListArray().toList() }

    /**
     * Both stay -1 until initSelectedAnswerButtons finds the "other" answer, so a later rebuild is
     * needed before they are valid.
     */
    private var otherAnswerID = -1
    private var otherButtonIndex = -1
    override fun initSelectedAnswerButtons() {
        mButtonArea.removeAllViews()
        mButtonList.clear()

        // Stops one gesture from being split across two buttons at the same time.
        mButtonArea.isMotionEventSplittingEnabled = false
        answers.forEachIndexed { i, answerObj ->
            val answer: SurveyElementAnswer = answerObj
            val isSelected: Boolean = isSelected(answer)
            // For the "other" button, shows the stored text with its key prefix removed and
            // unescaped, or the default label if that is empty; e.g. key + "Blue" shows "Blue".
            val buttonText: String = if (answer.getValue() == "surveyelementsubtype.multichoice.other_answer_key") {
                val text = TextUtil.unEscapeOther(otherText.removePrefix("surveyelementsubtype.multichoice.other_answer_key"))
                if (TextUtils.isEmpty(text))
                    resources.getString(R.string.element_multi_choice_other_answer)
                else text
            } else answer.getValue()
            if(answer.getValue() == "surveyelementsubtype.multichoice.other_answer_key"){
                otherAnswerID = answer.getSurveyElementAnswerId()
                otherButtonIndex = i
            }

            val button = MultiChoiceButton(activity, answer.getSurveyElementAnswerId(),
                    buttonText, this, isSelected
            )
            button.id = View.generateViewId()
            mButtonArea.addView(button)
            mButtonList.add(button)
        }
    }

    private fun isSelected(answer: SurveyElementAnswer): Boolean {
        // An empty selection returns false without searching.
        if (mSelectedAnswers.size == 0) {
            return false
        } else {
            return mSelectedAnswers.contains(answer.getSurveyElementAnswerId())
        }
    }

    override fun getUserResponseCount() = mSelectedAnswers.size

    override fun getDefaultSelectNumberText(): String {
        return when (questionType) {
            MultiType.SINGLE -> {
                String.format(activity!!.resources.getString(R.string.multi_choice_select_number), 1)
            }
            MultiType.MANY -> {
                activity!!.resources.getString(R.string.multi_choice_select_any)
            }
        }
    }

    fun saveResponse() {
        // Plain answers save as their ID, while the "other" answer saves as its key prefix plus
        // the escaped text; e.g. selections 3 and 7, with 7 as "other", give "3," followed by the
        // key and the text.
        val response = mSelectedAnswers.joinToString(",") {
            when {
                it != otherAnswerID -> it.toString()
                otherText.startsWith("surveyelementsubtype.multichoice.other_answer_key") -> TextUtil.escapeOther(otherText)
                else -> "surveyelementsubtype.multichoice.other_answer_key" + TextUtil.escapeOther(otherText)
            }
        }
        println("Answer response: $response")
        setResponseValue(response)
    }

    //------------------------------------------------------------- START Toggle buttons listener

    @Volatile
    private var hadSelect: Boolean = false
    override fun handleToggleButtonPress(pressedButton: View?, answerId: Int) {
        // Ignore further presses until 100 ms after the last accepted one
        if (!hadSelect) {
            // hadSelect is volatile because the Timer thread clears it while the UI thread reads
            // it.
            hadSelect = true
            onButtonClick(pressedButton, answerId)
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    hadSelect = false
                    // Cancelling inside the task ends the Timer's thread once the flag is reset.
                    timer.cancel()
                }
            }, 100)
        }
    }

    fun onButtonClick(pressedButton: View?, answerId: Int) {
        var save = true
        val isOther = otherAnswerID == answerId
        if (!mSelectedAnswers.contains(answerId)) {
            println("Select: $answerId")
            var changedView = false
            if (questionType == MultiType.SINGLE) {
                // In SINGLE mode the earlier choice is unchecked and cleared before the new ID is
                // added, so at most one ID stays selected.
                if (mSelectedAnswers.isNotEmpty()) {
                    if (mButtonList.isNotEmpty()) {
                        val button = mButtonList.first {it.answerId == mSelectedAnswers.first()}
                        button.setChecked(false)
                        // If the replaced choice was "other", its text is cleared and the buttons
                        // are rebuilt after the new ID is added.
                        if(button.answerId==otherAnswerID){
                            otherText = ""
                            mButtonList.get(otherButtonIndex).setOtherButtonText(otherText)
                            changedView = true
                        }
                        mSelectedAnswers.clear()
                    }
                }
            }
            if (isOther) {
                addOtherText()
                // Saving is left to the dialog's OK callback, which saves once the text is
                // entered.
                save = false
            }
            mSelectedAnswers.add(answerId)
            if (changedView) {
                initSelectedAnswerButtons()
            }
        } else {
            println("Deselect: $answerId")
            // The "other" text is cleared here, but the buttons are rebuilt only when the pressed
            // view is a MultiChoiceButton.
            mSelectedAnswers.remove(answerId)
            if (isOther) {
                otherText = ""
                if (pressedButton is MultiChoiceButton) {
                    pressedButton.setOtherButtonText("")
                    initSelectedAnswerButtons()
                }
            }
        }

        if (save) {
            saveResponse()
        }
    }

    /**
     * Created on the first "other" selection and reused after that, so the OK callback is attached
     * only once.
     */
    private var otherDialog: OtherInputDialog? = null

    fun addOtherText() {
        if (otherDialog == null) {
            otherDialog = OtherInputDialog().apply {
                setOnOk ({
                    otherText = it
                    // Guards against otherButtonIndex still being -1 or past the end of the
                    // current button list.
                    if(otherButtonIndex>-1&&otherButtonIndex<mButtonList.size) {
                        mButtonList.get(otherButtonIndex).setOtherButtonText(it)
                        initSelectedAnswerButtons()
                    }
                    saveResponse()
                })
            }
        }
        // Assumes the fragment's context is an Activity, since the dialog uses its
        // fragmentManager.
        otherDialog?.show((context as Activity).fragmentManager, "Other")
    }
}
