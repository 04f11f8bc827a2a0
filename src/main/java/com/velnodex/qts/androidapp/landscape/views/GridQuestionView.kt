/*
 * Lays out a survey question's answer choices as a wrapping flexbox grid of cells, which may be
 * text, image, ranking, star rating or NPS scale cells. It passes each tap to an input controller
 * chosen by the element subtype. refresh inflates the layout and waits for the first layout with a
 * non-zero size. viewMeasured then sizes the cells from the subtype and that measured area, and
 * for subtypes that show text, getTextSizeToFit picks a font size on a background thread before
 * renderCellItem builds the cells on the main thread. The built cells live in itemViews, so select
 * and deselect calls find nothing until rendering has run.
 */
package com.velnodex.qts.androidapp.landscape.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import com.google.android.flexbox.AlignContent
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.velnodex.qts.androidapp.R
import com.velnodex.qts.androidapp.common.constants.ElementConstants
import com.velnodex.qts.androidapp.elements.mobileform.OtherInputDialog
import com.velnodex.qts.androidapp.landscape.controller.RankingController
import com.velnodex.qts.androidapp.landscape.controller.StarRankingController
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseCheckController
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseRadioController
import com.velnodex.qts.androidapp.landscape.views.base.BaseGridItemView
import com.velnodex.qts.androidapp.landscape.views.base.BaseSelectTypeInputView
import com.velnodex.qts.androidapp.landscape.views.base.BaseView
import com.velnodex.qts.androidapp.landscape.views.custom.ImageButtonView
import com.velnodex.qts.androidapp.landscape.views.custom.RankingButtonView
import com.velnodex.qts.androidapp.landscape.views.custom.StarRatingItemView
import com.velnodex.qts.androidapp.landscape.views.custom.TextButtonView
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility
import com.velnodex.qts.androidapp.utils.FileUtil
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import org.jetbrains.anko.AnkoLogger

@SuppressLint("ViewConstructor")
class GridQuestionView(context: Context) : BaseSelectTypeInputView(context), AnkoLogger {

    /**
     * Public debounce flag read and set by each cell's click listener in renderCellItem.
     */
    var hadSelect = false

    /**
     * Resolved from the hosting Activity only when showMinMaxText runs; onPause and onDestroy hide
     * it again.
     */
    private var rangeNotifier: TextView? = null

    /**
     * Starts at 48 and is lowered in place by getTextSizeToFit, so each new fit starts from the
     * size left by the previous one, never below minTextSize.
     */
    private var defaultTextSize = 48.0f
    private val minTextSize = 12.0f
    /**
     * In dp; converted to pixels before it is used as vertical padding in the height ratio.
     */
    private val textItemPadding = 13
    private var textSize = defaultTextSize

    private lateinit var flexView : FlexboxLayout
    private val itemViews = ArrayList<BaseGridItemView>()
    /**
     * Pixel size of one cell. viewMeasured computes it before any cell is built, and every cell
     * gets the same value.
     */
    private var cellWidth = 0
    private var cellHeight = 0

    private var btnBkgColor = 0
    private var btnColor = 0

    override fun deselectElement(id: Int) {
        // Matches the first cell whose answerID equals id; an unknown id, or a call made before
        // rendering, does nothing.
        val itemView = itemViews.find{ item -> item.answerID == id }
        itemView?.deselect()
    }

    override fun deselectAll() {
        itemViews.forEach { item ->
            item.deselect()
        }
    }

    override fun selectElement(id: Int) {
        val itemView = itemViews.find{ item -> item.answerID == id }
        itemView?.select()
    }

    fun showMinMaxText(min : Int, max : Long){

        // view.context must be an Activity, because the notifier is looked up in the whole window
        // and not inside this view.
        val textValue = SurveyUtility.getMinMaxText(view.context, min, max)
        rangeNotifier = (view.context as Activity).findViewById<View>(R.id.landscape_bottom_notifier) as TextView
        rangeNotifier?.text = textValue
        rangeNotifier?.visibility = View.VISIBLE
        Log.e("-------", textValue)
    }

    private var otherText = ""

    fun updateOtherButtonText(value: String){
        // With no cells built yet, the value is kept in otherText and replayed at the end of
        // renderCellItem. Otherwise the last cell is taken as the Other button, and this only
        // takes effect if that cell is a TextButtonView.
        if(itemViews.isNotEmpty()){
            otherText = ""
            val otherBtn = itemViews.last() as? TextButtonView
            if (otherBtn != null) {
                // An empty value restores the default Other label. Otherwise a leading
                // OTHER_ANSWER_KEY is stripped, so
                // "surveyelementsubtype.multichoice.other_answer_keyBlue" shows as "Blue".
                val otherTxt = if (value.isEmpty())
                    otherBtn.resources.getString(R.string.element_multi_choice_other_answer)
                else value.removePrefix(OTHER_ANSWER_KEY)

                otherBtn.setText(otherTxt)
            }
        }else{
            otherText = value
        }
    }

    fun rankingItemUpdate(index: Int, value: Int) {
        // index is a position in itemViews, in answer order, and throws if it is out of range.
        itemViews[index].select(value)
    }

    override fun refresh() {
        // Clear any previously selected state
        viewElement.clear()
        // Both colours are reparsed on every refresh. renderCellItem may later overwrite btnColor
        // for image subtypes.
        btnBkgColor = SurveyUtility.parseColor(currentSurvey.btnBgColour)
        btnColor = SurveyUtility.parseColor(currentSurvey.btnTextColour)

        addSurveyView(R.layout.landscape_element_grid_view)

        // NPS scale
        if(element.subType == ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE){

            val notLikelyText = bottomView.findViewById<View>(R.id.landscape_nps_not_likely) as TextView
            notLikelyText.visibility = View.VISIBLE
            val textColor = SurveyUtility.parseColor(currentSurvey.textColour)
            notLikelyText.setTextColor(textColor)
            val likeText = bottomView.findViewById<View>(R.id.landscape_nps_likely) as TextView
            likeText.visibility = View.VISIBLE
            likeText.setTextColor(textColor)
        }


        // Nothing below runs without answers, so the grid is never measured or built and itemViews
        // keeps its previous cells.
        if(element == null || element.surveyElementAnswerList == null || element.surveyElementAnswerList.size == 0){
            return
        }

        flexView = bottomView.findViewById(R.id.landscape_element_flow_view)
        // Clearing both the list and the flex children keeps them in step, so repeated refreshes
        // do not stack duplicate cells.
        itemViews.clear()
        flexView.removeAllViews()
        flexView.let {
            it.flexWrap = FlexWrap.WRAP
            it.flexDirection = FlexDirection.ROW
            it.justifyContent = JustifyContent.FLEX_START
            it.alignItems = AlignItems.FLEX_START
            it.alignContent = AlignContent.FLEX_START

            it.setShowDivider(FlexboxLayout.SHOW_DIVIDER_MIDDLE)
            // Layout passes can report zero sizes before the view is placed. The listener waits
            // for a non-zero bottomView and then removes itself, so viewMeasured runs once per
            // refresh and not on every later layout.
            flexView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {
                    if(bottomView.measuredWidth > 0 && bottomView.measuredHeight > 0){
                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        viewMeasured()
                    }
                }
            })
        }
    }

    fun addOtherText(){
        val dialog = OtherInputDialog()

        // The typed text updates the Other button label and is also sent to the controller as the
        // response.
        dialog.setOnOk { text ->
            updateOtherButtonText(text)
            controller?.setOtherResponse(text)
        }
        dialog.show((context as Activity).fragmentManager, "Other")
    }

    override fun onPause() {
        super.onPause()
        rangeNotifier?.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        rangeNotifier?.visibility = View.GONE
    }

    fun viewMeasured(){
        // 8 dp in pixels, for example 16 at a density of 2, used as the gap between columns and
        // rows.
        val margin = SurveyUtility.dpiToPixel(context, 8)
        var numberVertical = 0
        var numberHorizontal = 0
        var itemSize = element.surveyElementAnswerList.size
        val viewWidth = bottomView.measuredWidth
        // 80 pixels are taken off the height before the row height is computed.
        val viewHeight = bottomView.measuredHeight - 80

        flexView.setDividerDrawable(ContextCompat.getDrawable(flexView.context, R.drawable.portrait_mc_divider_space))

        cellWidth = 0
        when(element.subType){
            ElementConstants.ELEMENTSUBTYPE_MULTISELECT, ElementConstants.ELEMENTSUBTYPE_MULTICHOICE -> {
                //Block, Rectangle
                itemSize--
                numberHorizontal = Math.floor(itemSize / 6.0).toInt() + 1
                if(numberHorizontal > 0){
                    numberVertical = Math.round(itemSize / numberHorizontal.toDouble()).toInt() + 1
                }
                if(numberHorizontal == 1)
                    flexView.justifyContent = JustifyContent.CENTER
            }
            ElementConstants.ELEMENTSUBTYPE_RANKING -> {
                //Ranking
                flexView.justifyContent = JustifyContent.CENTER
                numberVertical = itemSize
                numberHorizontal = 1
            }
            ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE -> {
                //NPS scale
                numberHorizontal = 11
                flexView.justifyContent = JustifyContent.SPACE_BETWEEN
                // A single row of 11 columns, so cellHeight below equals cellWidth.
                numberVertical = 1
            }
            else -> {

                flexView.alignContent = AlignContent.CENTER

                numberHorizontal = 1
                // This leaves one column per answer in a single row. With 2 answers, which is
                // fewer than 3, a width of 1200 and a margin of 16, cellWidth = (1184/3.5).toInt()
                // - 10 = 328.
                numberHorizontal = Math.round((itemSize) / numberHorizontal.toDouble()).toInt()
                flexView.justifyContent = JustifyContent.SPACE_AROUND

                if(numberHorizontal < 3){
                    cellWidth = ((viewWidth - (numberHorizontal - 1) * margin) / 3.5).toInt() - 10
                }
                numberVertical = 1

            }
        }

        val totalHorizontalMargin = (numberHorizontal - 1) * margin

        if(cellWidth == 0)
            // For example, a width of 1200, 3 columns and a margin of 16 give (1200 - 32)/3 - 10 =
            // 379 with integer division.
            cellWidth = ((viewWidth - totalHorizontalMargin) / numberHorizontal) - 10


        // A single row gives square cells. Otherwise six rows share the height: with a measured
        // height of 800 and a margin of 16, (720 - 80)/6 = 106.
        cellHeight = if(numberVertical == 1)
            cellWidth
        else
            (viewHeight - 5 * margin) / 6

        Log.e("***", "Cell size: $cellWidth x $cellHeight - Margin: $margin")

        when(element.subType){
            // Image cells only need a fitted font size when they also show their caption.
            ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE, ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE -> {
                if(element.showText){
                    getTextSizeToFit()
                }else{
                    renderCellItem()
                }
            }
            ElementConstants.ELEMENTSUBTYPE_MULTICHOICE, ElementConstants.ELEMENTSUBTYPE_MULTISELECT -> getTextSizeToFit()
            ElementConstants.ELEMENTSUBTYPE_RANKING, ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE -> getTextSizeToFit()
            else -> renderCellItem()
        }
    }

    private fun renderCellItem(){
        val imagePath = FileUtil.getSurveyImagesDirectory(currentSurvey, context)
        // One cell per controller answer, in the controller's order. A null controller builds
        // nothing but still marks the view as rendered.
        controller?.answers?.forEach { item ->
            val cell: BaseGridItemView =
                when (element.subType) {
                    ElementConstants.ELEMENTSUBTYPE_RANKING -> RankingButtonView(context)
                    ElementConstants.ELEMENTSUBTYPE_STAR_RATING -> StarRatingItemView(context)
                    ElementConstants.ELEMENTSUBTYPE_MULTICHOICE, ElementConstants.ELEMENTSUBTYPE_MULTISELECT -> TextButtonView(context)
                    ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE, ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE -> {
                        // Image cells use the survey text colour in place of the button text
                        // colour, and this changes the field for later cells too.
                        btnColor = SurveyUtility.parseColor(currentSurvey.textColour)
                        ImageButtonView(context)
                    }
                    else -> TextButtonView(context)
                }

            cell.setCellData(item, cellWidth, cellHeight, btnBkgColor, btnColor, textSize, imagePath)

            cell.isMotionEventSplittingEnabled = false

            // NPS scale
            if(element.subType == ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE)
            (cell as TextButtonView).clearPadding()
            flexView.addView(cell)
            if (element.showText && cell is ImageButtonView){
                cell.showText()
            }
            itemViews.add(cell)

            // hadSelect drops any click that arrives within about 100 ms of the previous one. It is
            // cleared on the main thread. touchView.tag must be an Int, or the cast throws.
            cell.setOnClickListener { touchView ->
                if(!hadSelect){
                    hadSelect = true
                    // The controller receives the tag of the tapped cell, which is presumably set
                    // by setCellData.
                    controller.onItemSelect(touchView.tag as Int)

                    // Ignore further clicks for a short time
                    postDelayed({ hadSelect = false }, 100)
                }
            }
        }

        if (otherText.isNotEmpty())
            updateOtherButtonText(otherText)

        // The controller is told only when the view is both rendered and active. Any caller that
        // makes the view active later has to check viewDidRender itself.
        viewDidRender = true
        if(viewActive)
            controller?.viewRendered()
    }

    private fun getTextSizeToFit(){
        // Measuring runs on the computation scheduler, and the cells are built on the main thread
        // once the size is set.
        Completable.fromAction {
            val itemText = getLongestText()
            val currentWidth = cellWidth
            if(itemText.isNotEmpty()){

                if(cellWidth > 0){

                    val cellInfo = getTextInPixelWithSize(itemText, defaultTextSize)

                    val textWidth  = cellInfo.first as Float
                    val textHeight  = cellInfo.second as Float
                    // The longest answer is measured at the current size, and only that text
                    // decides the size for every cell.
                    val ratioWidth = cellWidth / textWidth

                    if(ratioWidth < 1){ //text is wider than the cell, scale it to the cell width

                        val width = currentWidth - 100
                        // The text is scaled by the usable width ratio. For example, a cell width
                        // of 379 and a text width of 600 give 279*48/600 = 22.32, minus 2, which
                        // is 20.32.
                        val proportionWidth = (width * defaultTextSize) / textWidth
                        defaultTextSize = Math.max(proportionWidth - 2, minTextSize)
                        Log.e("$$$**********", "GROW Text width: $textWidth - $ratioWidth - $defaultTextSize")

                    }else{
                        val padding = SurveyUtility.dpiToPixel(context, textItemPadding)

                        val cellHeightPadding = (cellHeight - padding).toFloat()
                        val heightPadding = textHeight + padding
                        val ratioHeight = cellHeightPadding / heightPadding

                        // If the text fits the width but leaves less than 1.5 times its padded
                        // height, the size is cut to a third less minus 2, so 48 becomes 30.
                        // Otherwise it drops by 4, so 48 becomes 44.
                        if(ratioHeight != 0f && ratioHeight < 1.5){
                            val pHeight = (defaultTextSize / 1.5).toFloat() - 2
                            defaultTextSize = Math.max(pHeight, minTextSize)
                        }else{
                            defaultTextSize = Math.max(defaultTextSize - 4, minTextSize)
                        }

                        Log.e("$$$**********", "SINK Text height: $heightPadding - $ratioHeight - $defaultTextSize")
                    }


                }else{
                    // With no usable cell width, only the text length decides the size: over 140
                    // characters gives 26, over 50 gives 36, and shorter text keeps the current
                    // size.
                    if(itemText.length > 140){
                        defaultTextSize = 26.0F
                    } else if(itemText.length > 50)
                        defaultTextSize = 36.0F
                }
                Log.e("**********", "Next Text Size: $defaultTextSize")
            }
            // This also runs when every answer text is empty, so cells are still built at the
            // current size.
            textSize = defaultTextSize
        }.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                renderCellItem()
            }
    }

    private fun getLongestText(): String {
        var longestText = ""
        SurveyUtility.getAnswerList(element)?.forEach { item ->
            var itemText = item.value ?: return@forEach

            if(itemText.contains(OTHER_ANSWER_KEY))
                itemText = itemText.replace(OTHER_ANSWER_KEY, "")
            if( itemText.length > longestText.length)
                longestText = itemText
        }

        return longestText
    }

    override fun initController(): ABaseInputController<out BaseView<*>>?{
        // Multi-select subtypes use a check controller and single-choice subtypes, including NPS,
        // use a radio controller. Any subtype not listed gets no controller.
        return when(element.subType){
            ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE, ElementConstants.ELEMENTSUBTYPE_MULTISELECT -> BaseCheckController()
            ElementConstants.ELEMENTSUBTYPE_MULTICHOICE, ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE, ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE -> BaseRadioController()
            ElementConstants.ELEMENTSUBTYPE_RANKING -> RankingController()
            ElementConstants.ELEMENTSUBTYPE_STAR_RATING -> StarRankingController()
            else -> null
        }
    }

    companion object {
        private const val OTHER_ANSWER_KEY = "surveyelementsubtype.multichoice.other_answer_key"
    }
}
