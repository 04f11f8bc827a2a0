/*
 * Controller for a date question that keeps the date picker, the Next button and the stored answer
 * in step. Once the view is rendered, the element's first and second answer values are read as
 * MM/dd/yyyy and become the picker's lower and upper bounds. parseResponses takes a stored
 * yyyy-MM-dd answer, preselects that date and decides whether Next starts enabled.
 * getUserResponses rebuilds that form from the picker's current date. The view reports validity
 * through onItemSelect, which is the only path that changes Next after the initial load.
 */
package com.velnodex.qts.androidapp.landscape.controller;

import android.text.TextUtils;

import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.views.DatePickerView;
import com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class DatePickerController extends ABaseInputController<DatePickerView> {

    /**
     * Both bounds stay null when the answer list is empty, and each is set back to null if its
     * value fails to parse.
     */
    private Calendar minDate, maxDate;
    /**
     * Stored answers use yyyy-MM-dd, while the range bounds use MM/dd/yyyy.
     */
    private final SimpleDateFormat responseDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    @Override
    public void onItemSelect(int id) {
        // Only an element that needs an answer (mandatory, or with basic or complex skip logic on
        // Next, as in parseResponses) gates Next on validity; otherwise the button state is left
        // unchanged.
        if(element.getMandatory()
                || BasicSkipLogicUtil.hasBasicSkipLogicForElement(element) == BasicSkipLogicUtil.HasBSLStatus.YES
                || ComplexSkipLogicUtil.hasCSLOnNext(element)){
            // 1 means the entered date is valid
            setNextButtonState(id == 1);
        }
    }

    @Override
    public void viewInit() {
    }

    @Override
    public void viewRendered() {
        Collection<SurveyElementAnswer> answerCollection = element.getSurveyElementAnswerList();
        List<SurveyElementAnswer> list = new ArrayList<>(answerCollection);
        // An empty answer list returns here, so neither setDateRange nor super.viewRendered() is
        // called for it.
        if(list == null || list.isEmpty()) return;

        if(list.size() > 0){
            minDate = Calendar.getInstance();
            try{
                // A failed parse lands in the catch, which leaves this bound null rather than set
                // to the current time.
                minDate.setTime(dateFormat.parse(list.get(0).getValue()));
            }catch(Exception e){
                minDate = null;
            }
        }
        // The upper bound is read only when a second answer value exists.
        if(list.size() >1){
            maxDate = Calendar.getInstance();
            try{
                maxDate.setTime(dateFormat.parse(list.get(1).getValue()));
            }catch (Exception e){
                maxDate = null;
            }
        }
        view.get().setDateRange(minDate,maxDate);

        super.viewRendered();
    }



    @Override
    protected void parseResponses(String responses) {
        // An empty or unparseable stored answer leaves this null, and the picker then opens with
        // no preselected date.
        Calendar initialDate = null;
        if(!TextUtils.isEmpty(responses)){
            try{
                Calendar parsedDate = Calendar.getInstance();
                parsedDate.setTime(responseDateFormat.parse(responses));
                initialDate = parsedDate;
            }catch (ParseException e){

            }
        }
        // With no stored date, Next starts disabled only when the element is mandatory or has
        // basic or complex skip logic on Next.
        if(initialDate == null){
            BasicSkipLogicUtil.HasBSLStatus hasBSLonNext = BasicSkipLogicUtil.hasBasicSkipLogicForElement(element);
            boolean hasCSLOnNext = ComplexSkipLogicUtil.hasCSLOnNext(element);
            boolean answerRequired = (element != null && element.getMandatory() == true)
                    || hasBSLonNext == BasicSkipLogicUtil.HasBSLStatus.YES
                    || hasCSLOnNext;
            setNextButtonState(!answerRequired);
        } else {
            // A stored date that parses counts as a valid answer, so Next is enabled.
            setNextButtonState(true);
        }

        view.get().setSelectedDate(initialDate);
    }

    @Override
    protected String getUserResponses() {
        // An empty string is returned when the picker has no date.
        Calendar calendar = view.get().getUserDateInput();
        if(calendar == null) return "";
        // Calendar.MONTH counts from zero, hence the +1. Month and day are not zero-padded, so a
        // single-digit month or day is written with one digit.
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected boolean goNextRequest() {
        return false;
    }

    @Override
    public boolean onGoBackRequest() {
        return false;
    }
}
