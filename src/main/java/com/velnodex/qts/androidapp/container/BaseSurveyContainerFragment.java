package com.velnodex.qts.androidapp.container;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.elements.BaseElementFrag;
import com.velnodex.qts.androidapp.utils.ComplexSkipLogicUtil;
import com.velnodex.qts.androidapp.utils.InvalidCSLException;
import com.velnodex.qts.androidapp.utils.LogicEvaluator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common callbacks for the BaseSurveyContainerFragment. This is composed as an extensible base fragment
 * for SurveyContainerFragments
 *
 */

public class BaseSurveyContainerFragment extends Fragment {

    private static final String TAG = BaseSurveyContainerFragment.class.getName();

    protected DatabaseHelper dbHelper;
    protected SurveyElement[] elements;
    protected SurveyElement currentElement;
    /**
     * Element ids are 1-based: id n is elements[n - 1].
     */
    protected int currentIndex = 0;
    protected Survey currentSurvey;
    protected long responseDateStarted;
    protected ArrayList<BaseElementFrag> elementFragList;
    protected BaseElementFrag elementFrag;

    // Store response location
    protected Location responseLocation;

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public SurveyElement[] getElements() {
        return elements;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // get a reference to the database
        try {
            // If this fails, dbHelper stays null.
            dbHelper = DatabaseHelper.getInstance(getActivity());
        } catch (Exception e) {
            Log.d("SurveyContainerFragment", String.valueOf(e.getMessage()));
        }

        // init the list of BaseElementFrags
        elementFragList = new ArrayList<BaseElementFrag>();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Check the CSL expression of the element with the given id, and compute the next element to visit.
     * @param nextElemId : the default/normal nextElemId which is 1 greater than the current element.
     *
     * @return :  0 if the survey is finished, the positive id of the next element given by the
     *                        CSL expression, or -1 if the element has no usable CSL expression.
     *                        (Throws an exception for an id out of range.)
     */
    public int getNextElementIdAfterCheckingCSL(int nextElemId) throws InvalidCSLException {

        Log.d(TAG, "getNextElementIdAfterCheckingCSL  nextElemId:" + nextElemId);

        // 0 means no more questions, thus no more elements to navigate.
        if (nextElemId == 0)
            return 0;

        // Upper bound only; for example with 5 elements, id 6 throws.
        if (nextElemId > elements.length) {
            throw new InvalidCSLException("id greater than number of elements: " + elements.length);
        }

        SurveyElement curElem = elements[nextElemId - 1];

        // Short-circuit with -1 if question has no CSL expression
        String expression = curElem.getExpression();
        // Only null short-circuits here; an empty expression goes on to dependency parsing.
        if (expression == null) {
            return -1;
        }

        // Short-circuit with -1 if question has CSL with unsupported elements
        if (doesElementDependencyContainUnsupportedCSL(curElem)) {
            return -1;
        }

        int returnId = LogicEvaluator.evalExpression(curElem, elementFragList);

        if (returnId == 0)  // skip logic indicates finished..
            return returnId;

        // validate the returnId
        if (returnId < nextElemId || returnId > elements.length) {
            throw new InvalidCSLException();
        }

        // a target of sub type 88 ends the CSL
        if (elements[returnId - 1].getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) {
            return -1;
        }

        // Return the GOTO id from this Complex Skip Logic expression
        return returnId;
    }

    /**
     * Dependency ids are 1-based; one outside 1..elements.length throws
     * ArrayIndexOutOfBoundsException. A null list means no dependencies.
     */
    public boolean doesElementDependencyContainUnsupportedCSL(SurveyElement curElem) {

        String expression = curElem.getExpression();

        ArrayList<Integer> depids =
                ComplexSkipLogicUtil.getDependencyListFromExpression(expression);

        if (depids != null) {
            for (Integer depid : depids) {
                if (!ComplexSkipLogicUtil.supportsComplexSkipLogic(elements[depid-1])) {
                    return true;
                }
            }
        }

        return false;
    }

    public void startNewTimer() {
    }

    /**
     * True only for the listed sub types when answer choices lead to different next elements. Next
     * ids 4,4,4 give false, 4,4,7 give true, -1,0,0 give false and -1,5 give true.
     */
    public boolean questionTypeSupportsSkipLogic(SurveyElement curElement) {

        switch(curElement.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_YESNO:
            case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
            case ElementConstants.ELEMENTSUBTYPE_SLIDER:
            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICE:
            case ElementConstants.ELEMENTSUBTYPE_GENDER:
            case ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE:
            case ElementConstants.ELEMENTSUBTYPE_LIST_PICKER:
            case ElementConstants.ELEMENTSUBTYPE_NOTICE:
            case ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL:
            case ElementConstants.ELEMENTSUBTYPE_STAR_RATING:
            case ElementConstants.ELEMENTSUBTYPE_SATISFACTION:
            case ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE:

                // Now search the answer choices in a for loop to determine if they all have the same
                // next skip.  If they do, there is no skip logic.  If they don't there is skip logic.

                // empty answer choices cannot have skip logic
                if (curElement.getSurveyElementAnswerList().size() <= 0)
                    return false;

                // compare all choices after the first one against their predecessor
                boolean firstChoice = true;
                int prevNextElementId = -1;
                for (SurveyElementAnswer ele: curElement.getSurveyElementAnswerList()) {

                    if (!firstChoice) {

                        // if all choices return null, no skip logic
                        if (prevNextElementId == -1 ) {
                            if (ele.getNextSurveyElementId() == 0)
                                continue;

                            else {
                                try {
                                    // The loop is left before reaching its end, so the open
                                    // iterator is closed explicitly.
                                    curElement.getSurveyElementAnswerList().closeLastIterator();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }

                        // if any choice has different skip IDs, skip logic exists
                        if (ele.getNextSurveyElementId() != prevNextElementId) {
                            try {
                                curElement.getSurveyElementAnswerList().closeLastIterator();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    } else {
                        firstChoice = false;
                    }
                    prevNextElementId = ele.getNextSurveyElementId();
                }

                break;
        }

        // other question types and multiple choice questions without skip logic don't support skip logic
        return false;
    }

    /**
     * True if any element has a non-empty expression. It is false while elements is null.
     */
    public boolean hasCSL() {
        if (elements != null) {
            for (SurveyElement elem : elements) {
                if (elem.getExpression() != null &&
                        !elem.getExpression().isEmpty())
                    return true;
            }
        }

        return false;
    }

    public SurveyElement getCurrentElement() {
        return currentElement;
    }

    public Survey getCurrentSurvey() { return currentSurvey; }

    public ArrayList<BaseElementFrag> getElementFragList() {
        return elementFragList;
    }

    protected void requestLocationPermission() {

        // check if the permission is not granted, then request it
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };

            this.requestPermissions(permissions, PermissionConstants.PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * Either permission is enough to read a location. GPS is tried first, then network; both can
     * be null, leaving responseLocation null.
     */
    protected void getLastKnownLocation() {

        if (ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            responseLocation = null;
            return;
        }

        else {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            responseLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // if we can't find the GPS location, try a less accurate method
            if (responseLocation == null)
                responseLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {
            case PermissionConstants.PERMISSIONS_REQUEST_LOCATION: { // location permission request
                // grantResults[0] corresponds to ACCESS_FINE_LOCATION, the first permission
                // requested.
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                        (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                    getLastKnownLocation();
                }
                else {
                    responseLocation = null;
                }
            } return;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Null-checked because the heartbeat manager may not exist when the fragment is destroyed.
        if (MainActivity.heartbeatManager != null) {
            MainActivity.heartbeatManager.clearCurrentSurvey();
        }
    }

    protected void retrieveCurrentSurvey() {

        // Bundle.getInt returns 0 if the key is absent.
        int surveyId = getArguments().getInt("com.velnodex.qts.androidapp.survey_id");

        try {
            // get the current survey
            currentSurvey = dbHelper.getSurvey(surveyId);

            if (currentSurvey != null) {
                Log.e("SURVEY DETAIL", currentSurvey.getSurveyId() + " --------------------------------------------------->  " + currentSurvey.getHeartBeatInvterval());
                MainActivity.heartbeatManager.setCurrentSurvey(currentSurvey);
            }

            // get a list of the questions for this survey
            List<SurveyElement> elementList = dbHelper.getSurveyElementList(surveyId);
            // On SQLException, elements keeps its earlier value, which is null on first load.
            elements = elementList.toArray(new SurveyElement[elementList.size()]);
        } catch (SQLException e) {
            Log.d(TAG, "Failed to get survey: " + surveyId, e);
        }
    }
}
