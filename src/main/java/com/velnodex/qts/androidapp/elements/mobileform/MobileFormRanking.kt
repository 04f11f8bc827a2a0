/*
 * Shows a ranking question as one tappable button per answer, where the order in which answers are
 * tapped sets their rank. Each tap toggles the answer's id in the ranking list, saves that list as
 * a comma-joined response and redraws every button with its position in the list as its rank
 * number. A saved response is parsed back into the same list to restore the buttons. The mandatory
 * check passes only when every answer is ranked. Buttons are matched to answers by child index, so
 * the answer area must hold them in answer-list order.
 */
package com.velnodex.qts.androidapp.elements.mobileform

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.velnodex.qts.androidapp.R
import com.velnodex.qts.androidapp.common.constants.ElementConstants
import com.velnodex.qts.androidapp.elements.phone.PhoneBaseElementFragment

import org.jetbrains.anko.AnkoLogger

/**
 * Ranking Element UI
 *
 */
class MobileFormRanking : PhoneBaseElementFragment(), AnkoLogger {
    private lateinit var answerArea: ViewGroup
    private lateinit var helpText: TextView
    /**
     * Answer ids in rank order, so index 0 is rank 1; removing an id moves every later id up one
     * rank.
     */
    private var ranking = mutableListOf<Int>()
    private var helpMessage = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.element_ranking_fragment, container, false)
        if (view != null) {
            helpText = view.findViewById<View>(R.id.error_message) as TextView
            answerArea = view.findViewById<View>(R.id.multi_choice_button_area) as ViewGroup
            // answerArea must be bound before this call, since buttons are added to it one per
            // answer in answer-list order, which the index-based loops below rely on.
            renderButtons()
        }
        initElementView(view)
        // The text is the help string, a space and the answer count, so with 4 answers it ends in
        // " 4".
        helpMessage = resources.getString(R.string.dialog_message_ranking_help) + " " + getAnswerListArray().size
        helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        helpText.text = helpMessage
        helpText.visibility = View.VISIBLE
        updateViewWithStatus(ElementConstants.ELEMENT_INIT_OF_RANK)
        return view
    }

    override fun updateUiWithResponseValue(responseValue: String?) {
        // A null response leaves the buttons unchanged; any entry that is not an integer makes
        // toInt throw.
        if (responseValue != null) {
            // An empty response (nothing ranked) yields no entries
            ranking = responseValue.split(",").filter { it.isNotEmpty() }.map { it.toInt() }.toMutableList()
            if (ranking.isEmpty()) {
                return
            }
            val answers = getAnswerListArray()

            // i is the child index of the button for answer a. For example, response "7,3" with
            // answers 3, 5, 7 gives the first button rank 2 and the third rank 1, and leaves the
            // second untouched.
            var i = 0
            for (a in answers) {
                val atPos  = ranking.indexOf(a.surveyElementAnswerId)
                if (atPos != -1) {
                    val button = answerArea.getChildAt(i)
                    if (button != null) {
                        setButtonState(button, atPos)
                    }
                }
                i++
            }
        }
    }

    override fun passMandatoryCheck(): Boolean {
        if (!mElement.mandatory) {
            return true
        }
        // Passes only when each answer has a rank; optional elements always pass.
        return ranking.size == getAnswerListArray().size
    }

    override fun getErrorMessageView(view: View?): TextView? {
        return helpText
    }

    override fun getMandatoryFailedMessage(): String {
        if (helpMessage.isEmpty()) {
            helpMessage = resources.getString(R.string.dialog_message_ranking_help) + getAnswerListArray().size
        }
        return helpMessage
    }

    override fun getValidationFailedMessage(): String {
        if (helpMessage.isEmpty()) {
            helpMessage = resources.getString(R.string.dialog_message_ranking_help) + getAnswerListArray().size
        }
        return helpMessage
    }

    private fun renderButtons() {
        val inflater = LayoutInflater.from(context)

        for (a in getAnswerListArray()) {
            val button = inflater.inflate(R.layout.element_mf_ranking, answerArea, false)
            val btnLabel = button.findViewById<TextView>(R.id.rankLabel)
            btnLabel.text = a.value
            answerArea.addView(button)

            button.setOnClickListener {
                onAnswerSelect(a.surveyElementAnswerId)
            }
        }
    }

    /**
     * Toggles answerID in the ranking. While a mandatory ranking is incomplete the element shows
     * the error status, and once all answers are ranked it returns to the normal status. The
     * comma-joined ids are then saved as the response.
     */
    internal fun onAnswerSelect(answerID: Int) {
        if (ranking.contains(answerID)) {
            ranking.remove(answerID)
        } else {
            ranking.add(answerID)
        }

        if (ranking.size == getAnswerListArray().size) {
            updateViewWithStatus(ElementConstants.ELEMENT_INIT_OF_RANK)
        } else {
            if (helpMessage.isEmpty()) {
                helpMessage = resources.getString(R.string.dialog_message_ranking_help) + getAnswerListArray().size
            }
            if (mElement != null) {
                if (mElement.mandatory) {
                    updateViewWithStatus(ElementConstants.ELEMENT_STATUS_ERROR_OF_RANK)
                }
            }
        }
        setResponseValue(ranking.joinToString(","))

        // Go through the buttons and update any
        val answerList = getAnswerListArray()
        var i = 0
        for (a in answerList) {
            val atPos  = ranking.indexOf(a.surveyElementAnswerId)
            val ctl = answerArea.getChildAt(i)
            setButtonState(ctl, atPos)
            i++
        }
    }

    /**
     * atPos is the index in the ranking. A value below 0 means unranked and shows the gray style
     * with the number hidden; otherwise the selected style shows atPos + 1.
     */
    private fun setButtonState(button: View, atPos: Int) {
        if (atPos < 0) {
            button.setBackgroundResource(R.drawable.toggle_button_unselected_gray)
            button.findViewById<FrameLayout>(R.id.rankDivider)
                    .setBackgroundColor(mDefaultTextColour)
            button.findViewById<TextView>(R.id.rankLabel)
                    .setTextColor(mDefaultTextColour)
            button.findViewById<TextView>(R.id.rankNumber)
                    .visibility = View.GONE
        } else {
            button.setBackgroundResource(R.drawable.toggle_button_selected)
            button.findViewById<FrameLayout>(R.id.rankDivider)
                    .setBackgroundColor(Color.WHITE)
            button.findViewById<TextView>(R.id.rankLabel)
                    .setTextColor(Color.WHITE)
            val rankNumber = button.findViewById<TextView>(R.id.rankNumber)
            rankNumber.visibility = View.VISIBLE
            rankNumber.text = (atPos + 1).toString()
        }
    }
}
