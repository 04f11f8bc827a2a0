/*
 * Serves as the base for grid cells that show one survey answer in a fixed-size box with a
 * coloured border. setCellData stores the answer and styling, sets the size through setLayout, and
 * then calls the subclass's render, so every field is set by the time render runs. select and
 * deselect switch the border between a normal and an inverted colour scheme.
 */
package com.velnodex.qts.androidapp.landscape.views.base

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout

import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer

abstract class BaseGridItemView(context: Context) : FrameLayout(context) {
    protected var cellWidth: Int = 0
    protected var cellHeight: Int = 0
    protected var bkgColor: Int = 0
    protected var textColor: Int = 0
    protected var textSize: Float = 0.toFloat()
    protected var answer: SurveyElementAnswer? = null
    protected var imagePath: String = ""

    protected abstract fun render()

    /**
     * imagePath has no default, so callers must pass it by name to leave textSize at 12f.
     */
    fun setCellData(answer: SurveyElementAnswer, width: Int, height: Int, bkgColor: Int, textColor: Int, textSize: Float = 12f, imagePath: String) {
        this.answer = answer
        this.cellWidth = width
        this.cellHeight = height
        this.bkgColor = bkgColor
        this.textColor = textColor
        this.textSize = textSize
        this.imagePath = imagePath
        // Stores the answer id as the view tag, where code holding only the view can read it.
        this.tag = answer.surveyElementAnswerId

        setLayout()
        render()
    }

    /**
     * Reads 0 until setCellData has supplied an answer.
     */
    val answerID: Int
        get() = answer?.surveyElementAnswerId ?: 0

    /**
     * The base uses the exact cell width and height; subclasses may override this.
     */
    protected open fun setLayout() {
        this.setLayoutParams(LayoutParams(cellWidth, cellHeight))
    }

    private fun drawBorder(borderBkgColor: Int, borderColor: Int) {
        val border = GradientDrawable()
        border.setColor(borderBkgColor)
        // Draws a 2-pixel stroke, and the new drawable replaces any earlier background.
        border.setStroke(2, borderColor)
        this.setBackground(border)
    }

    protected fun borderNormalState() {
        drawBorder(bkgColor, textColor)
    }

    /**
     * Swaps the two colours, so the fill takes textColor and the stroke takes bkgColor.
     */
    protected fun borderSelectState() {
        drawBorder(textColor, bkgColor)
    }

    open fun select(rank : Int = 0) {
        borderSelectState()
    }

    open fun deselect() {
        borderNormalState()
    }
}
