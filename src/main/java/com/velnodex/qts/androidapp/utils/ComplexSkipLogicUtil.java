package com.velnodex.qts.androidapp.utils;

import android.text.TextUtils;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.elements.phone.PhoneBaseElementFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods for evaluating complex skip logic (CSL) expressions of survey elements.
 */
public class ComplexSkipLogicUtil {

    /**
     * This method returns whether this element type can support CSL.
     * @param  surveyElement - element to check
     *
     */
    public static boolean supportsComplexSkipLogic (SurveyElement surveyElement) {
        // Only these sub types support CSL. Any other sub type returns false.
        int subType = surveyElement.getSubType();

        if (subType == ElementConstants.ELEMENTSUBTYPE_YESNO || subType == ElementConstants.ELEMENTSUBTYPE_TRUEFALSE || subType == ElementConstants.ELEMENTSUBTYPE_SLIDER || subType == ElementConstants.ELEMENTSUBTYPE_MULTICHOICE || subType == ElementConstants.ELEMENTSUBTYPE_MULTISELECT ||
            subType == ElementConstants.ELEMENTSUBTYPE_LIST_PICKER || subType == ElementConstants.ELEMENTSUBTYPE_MULTICHOICEIMAGE || subType == ElementConstants.ELEMENTSUBTYPE_NOTICE || subType == ElementConstants.ELEMENTSUBTYPE_MULTISELECTIMAGE || subType == ElementConstants.ELEMENTSUBTYPE_GENDER ||
            subType == ElementConstants.ELEMENTSUBTYPE_SATISFACTION || subType == ElementConstants.ELEMENTSUBTYPE_STAR_RATING || subType == ElementConstants.ELEMENTSUBTYPE_NET_PROMOTER_SCORE || subType == ElementConstants.ELEMENTSUBTYPE_SWIPETOREVEAL)
            return true;

        return false;
    }

    /**
     * This method takes a condition and returns a boolean stating whether it is met by the
     * answers provided by the user. It finds the dependent element fragments from the fragment list and
     * compares the dependent elements and the correct answers.
     *
     * -- The following condition is currently supported:
     *   - ==
     *   - ~=
     *   - !=
     */
    public static boolean evaluateConditionWithFragmentList(String condition, ArrayList<PhoneBaseElementFragment> fragments) {

        // A condition must be exactly one "e<position><op><number>" term, with op ==, ~= or !=.
        // Anything else evaluates to false.
        Pattern regex;
        Matcher regexMatcher;
        int regexCount = 0;

        // ==
        regex = Pattern.compile("^e[0-9]+==[0-9]+$");
        regexMatcher = regex.matcher(condition);
        // ^ and $ anchor the whole string, so the count is 0 or 1.
        while(regexMatcher.find()) {
            regexCount++;
        }
        if(regexCount > 0){

            /* check if the response values from fragments are equal to the first section of the expressions */
            int splitIdx = condition.indexOf("==");
            // The digits after 'e' are an element position, not an element id.
            String elementID_str = condition.substring(1, splitIdx);
            int elementID_int = Integer.parseInt(elementID_str);

            PhoneBaseElementFragment fragment = null;

            /* get corresponding fragment to the elementID */
            for (int i = 0; i < fragments.size(); i++) {
                // The loop does not break, so the last fragment at that position is used.
                if (fragments.get(i).getElement().getPosition() == Integer.parseInt(elementID_str))
                    fragment = fragments.get(i);
            }


            if (fragment != null) {

                // An unanswered element never meets a condition, including !=.
                if(TextUtils.isEmpty(fragment.getElement().getResponseValue())){
                    return false;
                }

                String correctAnswer = condition.substring(splitIdx + "==".length());

                // For sub type 41 the expected value is raised by one, so "e4==2" compares the
                // response with "3".
                if (fragment.getElement().getSubType() == ElementConstants.ELEMENTSUBTYPE_NOTICE)
                    correctAnswer = String.valueOf(Integer.parseInt(condition.substring(splitIdx + "==".length())) + 1);

                String otherAnswerID = "";
                // For sub type 9, when the response holds the other-option key, the id of the
                // other answer also counts as a match.
                if (fragment.getElement().getSubType() == ElementConstants.ELEMENTSUBTYPE_MULTICHOICE && fragment.getElement().getResponseValue().contains("surveyelementsubtype.multichoice.other_answer_key")) {
                    SurveyElementAnswer[] surveyElementAnswers = fragment.getElement().getSurveyElementAnswerList().toArray(new SurveyElementAnswer[fragment.getElement().getSurveyElementAnswerList().size()]);
                    for (SurveyElementAnswer surveyElementAnswer : surveyElementAnswers) {
                        if (surveyElementAnswer.getValue().contains("surveyelementsubtype.multichoice.other_answer_key")) {
                            otherAnswerID = String.valueOf(surveyElementAnswer.getSurveyElementAnswerId());
                            break;
                        }
                    }
                }

                // The comparison is an exact string match on the whole response value.
                if (!fragment.getElement().getResponseValue().equals(correctAnswer) && !otherAnswerID.equals(correctAnswer)) {
                    return false;
                }

            } else {
                /* not able to find corresponding fragment, evaluation could not be performed,
                   return false */
                return false;
            }
        } else {
            // ~=
            regex = Pattern.compile("^e[0-9]+~=[0-9]+$");
            regexMatcher = regex.matcher(condition);
            while (regexMatcher.find()) {
                regexCount++;
            }
            if (regexCount > 0) {
                /* A MultiChoice element has the answers saved in response value but a CSL uses answer
                   ID. */
                int splitIdx = condition.indexOf("~=");
                String elementID_str = condition.substring(1, splitIdx);
                int elementID_int = Integer.parseInt(elementID_str);

                PhoneBaseElementFragment fragment = null;

                /* get corresponding fragment to the elementID */
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i).getElement().getPosition() == elementID_int)
                        fragment = fragments.get(i);
                }

                if (fragment != null) {

                    if(TextUtils.isEmpty(fragment.getElement().getResponseValue())){
                        return false;
                    }

                    /* get the correctAnswer value */
                    String correctAnswer = condition.substring(splitIdx + "~=".length());

                    /* create a list of response values from the fragment */
                    ArrayList<String> responseValueList = new ArrayList<String>(Arrays.asList(fragment.getElement().getResponseValue().split(",")));

                    // For sub type 9 the other answer's id is accepted here as well, compared
                    // without case.
                    String otherAnswerID = "";
                    if (fragment.getElement().getSubType() == ElementConstants.ELEMENTSUBTYPE_MULTICHOICE && fragment.getElement().getResponseValue().contains("surveyelementsubtype.multichoice.other_answer_key")) {
                        SurveyElementAnswer[] surveyElementAnswers = fragment.getElement().getSurveyElementAnswerList().toArray(new SurveyElementAnswer[fragment.getElement().getSurveyElementAnswerList().size()]);
                        for (SurveyElementAnswer surveyElementAnswer : surveyElementAnswers) {
                            if (surveyElementAnswer.getValue().contains("surveyelementsubtype.multichoice.other_answer_key")) {
                                otherAnswerID = String.valueOf(surveyElementAnswer.getSurveyElementAnswerId());
                                break;
                            }
                        }
                    }

                    // ~= passes when any comma-separated part equals the value. For example,
                    // response "3,7" meets "e2~=7".
                    if (!responseValueList.contains(correctAnswer) && !otherAnswerID.equalsIgnoreCase(correctAnswer)) {
                        return false;
                    }

                } else {
                    /* not able to find corresponding fragment, evaluation could not be performed,
                       return false */
                    return false;
                }
            } else {
                // !=
                regex = Pattern.compile("^e[0-9]+!=[0-9]+$");
                regexMatcher = regex.matcher(condition);
                while (regexMatcher.find()) {
                    regexCount++;
                }
                if (regexCount > 0) {
                    int splitIdx = condition.indexOf("!=");
                    String elementID_str = condition.substring(1, splitIdx);
                    int elementID_int = Integer.parseInt(elementID_str);

                    PhoneBaseElementFragment fragment = null;

                    /* get corresponding fragment to the elementID */
                    for (int i = 0; i < fragments.size(); i++) {
                        if (fragments.get(i).getElement().getPosition() == elementID_int)
                            fragment = fragments.get(i);
                    }

                    if (fragment != null) {
                        if(TextUtils.isEmpty(fragment.getElement().getResponseValue())){
                            return false;
                        }

                        /* get the correctAnswer value */
                        String correctAnswer = condition.substring(splitIdx + "!=".length());

                        /* create a list of response values from the fragment */
                        ArrayList<String> responseValueList = new ArrayList<String>(Arrays.asList(fragment.getElement().getResponseValue().split(",")));

                        // != fails when any comma-separated part equals the value. So "3,7" fails
                        // "e2!=7" but meets "e2!=5". The other-option key is not considered here.
                        if (responseValueList.contains(correctAnswer)) {
                            return false;
                        }

                    } else {
                        /* not able to find corresponding fragment, evaluation could not be performed,
                           return false */
                        return false;
                    }
                } else {
                    // invalid condition
                    return false;
                }
            }
        }
        // This is reached only when the matched condition held.
        return true;
    }



    /**
     * This method will run through the expression using the fragment response values
     * and return the element position to which the survey will jump.
     * Based on the expression use the formatting first get the expression string between the
     * brackets and find the index that splits the section of the expression as follows:
     * if( CONDITION ; TRUE ; FALSE )
     * Once that index has been found then split the conditional section from the rest of the expression
     * and check whether the condition is met by the answers provided by the user in the complex
     * skip logic fragment given.
     * If the condition is met then retake the expression process from the start with the true value until
     * it cannot be split up any more as a nested condition. Apply the same process for the
     * false value section otherwise.
     * finally when the entire expression has been validated return the jump position as the last
     * returned value from the deepest nested expression.
     */
    public static int evaluateExpressionWithFragmentList(String expression, ArrayList<PhoneBaseElementFragment> fragments) {

        // Whitespace is removed and the text lowercased first, so "IF( e1==2 ; E3 ; e4 )" is read
        // as "if(e1==2;e3;e4)".
        expression = expression.replaceAll("\\s", "");
        expression = expression.toLowerCase();


        if (!TextUtils.isEmpty(expression)) {

            // Only text longer than 5 characters that starts with "if(" and ends with ")" is
            // treated as a conditional. The wrapper is stripped before splitting.
            if (expression.length() > 5 && "if(".equals(expression.substring(0, 3)) && ")".equals(expression.substring(expression.length() - 1))) {
                expression = expression.substring(3, expression.length()-1);

                CSLExpression e = CSLExpression.splitExpression(expression);

                int nextPosition;
                // Only the chosen branch is evaluated. It recurses, so nested conditionals resolve
                // to the innermost target.
                if ( evaluateConditionWithFragmentList(e.condition,fragments) ){
                    nextPosition = evaluateExpressionWithFragmentList(e.trueValue,fragments);
                } else {
                    nextPosition = evaluateExpressionWithFragmentList(e.falseValue,fragments);
                }

                return nextPosition;
            } else if(expression.equals(LogicEvaluator.END_SCREEN_CSL_TOKEN)) {
                /* end screen position is fixed */
                return 0;
            } else {
                // A bare "e<n>" gives position n, so "e7" gives 7. Anything else gives -1.
                Pattern regex = Pattern.compile("^e[0-9]+$");
                Matcher regexMatcher = regex.matcher(expression);
                int regexCount = 0;
                while(regexMatcher.find()) {
                    regexCount++;
                }
                if(regexCount > 0){

                    return Integer.parseInt(expression.substring(1));

                } else {
                    /* invalid expression, no further matches possible */
                    return -1;
                }
            }
        } else {
            // An empty expression gives -1.
            return -1;
        }
    }

    /**
     * This method can be used to add dependencies to a HashMap. The key of the
     * HashMap is the position of the element depended on, the value is the list of
     * positions of the elements depending on it.
     *
     */
    public static HashMap<Integer, ArrayList<Integer>> addDependenciesToMapWithElement(HashMap<Integer, ArrayList<Integer>> depList, SurveyElement element){
        // Appends this element's position to the list of each referenced position. The given map
        // is changed in place and also returned. A position referenced twice adds the element
        // twice.
        ArrayList<Integer> dependencies = getDependencyListFromExpression(element.getExpression());
        for (Integer i : dependencies) {
            /* get the current list of element that are dependent on the current element fragment */
            ArrayList<Integer> tempList = depList.get(i);
            /* if fragmentList is null, then create a new list of dependent elements */
            if (tempList == null) {
                tempList = new ArrayList<Integer>();
            }
            /* add current element to dependency list and put it in hashmap */
            tempList.add(element.getPosition());
            depList.put(i, tempList);
        }
        return depList;
    }

    /**
     * This method can be used to extract an array of the possible dependencies that an expression has.
     * Depending on whether the 'dependency' position has been answered then the element with the current expression
     * will allow the user to pass or not.
     */
    public static ArrayList<Integer> getDependencyListFromExpression(String expression){
        // Collects positions from nested branches first, then from this condition, keeping
        // duplicates. A non-conditional expression gives an empty list. A null expression throws,
        // which hasCSLOnNext avoids by checking first.
        ArrayList<Integer> dependencyList = new ArrayList<>();

        expression = expression.replaceAll("\\s", "");
        expression = expression.toLowerCase();

        if (!TextUtils.isEmpty(expression) && expression.length() > 5) {

            if ("if(".equals(expression.substring(0, 3)) && ")".equals(expression.substring(expression.length() - 1))) {
                expression = expression.substring(3, expression.length()-1);

                /* there is an expression now get the dependencies of both trueValue and falseValue */
                CSLExpression e = CSLExpression.splitExpression(expression);

                /* if there are nested expressions then get dependencies recursively */
                if(e.trueValue.length() > 5){
                    // Branches of 5 characters or fewer cannot hold a conditional and are not
                    // scanned.
                    dependencyList.addAll(getDependencyListFromExpression(e.trueValue));
                }
                if(e.falseValue.length() > 5){
                    dependencyList.addAll(getDependencyListFromExpression(e.falseValue));
                }

                /* check the condition section for valid dependencies */
                String possibleDep = null;

                // ==
                Pattern regex = Pattern.compile("^e[0-9]+==[0-9]+$");
                Matcher regexMatcher = regex.matcher(e.condition);
                int regexCount = 0;
                while (regexMatcher.find()) {
                    regexCount++;
                }
                if(regexCount > 0){
                    int splitIdx = e.condition.indexOf("==");
                    possibleDep = e.condition.substring(1, splitIdx);
                } else {
                    // ~=
                    regex = Pattern.compile("^e[0-9]+~=[0-9]+$");
                    regexMatcher = regex.matcher(e.condition);
                    regexCount = 0;
                    while (regexMatcher.find()) {
                        regexCount++;
                    }
                    if (regexCount > 0) {
                        int splitIdx = e.condition.indexOf("~=");
                        possibleDep = e.condition.substring(1, splitIdx);
                    } else {
                        // !=
                        regex = Pattern.compile("^e[0-9]+!=[0-9]+$");
                        regexMatcher = regex.matcher(e.condition);
                        regexCount = 0;
                        while (regexMatcher.find()) {
                            regexCount++;
                        }
                        if (regexCount > 0) {
                            int splitIdx = e.condition.indexOf("!=");
                            possibleDep = e.condition.substring(1, splitIdx);
                        }
                    }
                }
                if(possibleDep != null){
                    // For example, "if(e2==1;if(e5~=3;e6;e7);e8)" yields [5, 2].
                    dependencyList.add(Integer.parseInt(possibleDep));
                }
            }
        }

        return dependencyList;
    }

    /**
     * This method checks if the current expression has dependencies that have not been answered.
     * Returns true if an unanswered dependency was found and made mandatory.
     */
    public static boolean checkUnansweredDependenciesForElement(SurveyElement element, ArrayList<PhoneBaseElementFragment> fragments, ArrayList<Integer> answeredSurveyElementIdList){

        /* get array of the dependencies of the current element */
        ArrayList<Integer> dependencies = getDependencyListFromExpression(element.getExpression());

        // Dependencies are checked from last to first, so with [5, 2] the outer condition's
        // element 2 comes first. At most one element is made mandatory per call.
        for(int i = dependencies.size()-1; i >= 0; i--){
            /* compare the current dependent value */
            Integer value = dependencies.get(i);

            /* if the visited elementID contains the dependency is has been answered*/
            boolean isAnswered = false;
            // Positions are compared with the answered list using Integer equality.
            if(answeredSurveyElementIdList.contains(value)){
                isAnswered = true;
            }

            if(isAnswered == false){
                /* try to find if by some means there is a fragment with that dependency, that hasn't been answered */
                PhoneBaseElementFragment fragment = null;

                for (PhoneBaseElementFragment f : fragments) {
                    if (f.getElement().getPosition() == value.intValue()) {
                        fragment = f;
                        break;
                    }
                }

                if(fragment != null){
                    /* if a question has NOT been answered we make it mandatory */
                    if(TextUtils.isEmpty(fragment.getElement().getResponseValue())){
                        fragment.getElement().setMandatory(true);
                        fragment.updateElementIdAsMandatory();
                        return true;
                    }
                }

            }
        }

        return false;

    }

    /**
     *  Returns true if an element has a complex skip logic attached to it on its next.
     *
     */
    public static boolean hasCSLOnNext(SurveyElement surveyElement) {

        // A null element, survey or element list gives false.
        if (surveyElement == null)
            return false;
        if (surveyElement.getSurvey() == null)
            return false;
        List<SurveyElement> surveyElements = surveyElement.getSurvey().getSurveyElementList();
        if (surveyElements == null) {
            return false;
        }

        boolean csl_found = false;
        // Every element's expression is parsed again on each call. The scan stops at the first
        // expression that references this element's position.
        for (int element_idx = 0; element_idx < surveyElements.size(); element_idx++) {
            // an element depends on this one if its expression references its position
            if (surveyElements.get(element_idx).getExpression() != null) {
                ArrayList<Integer> dependencies = ComplexSkipLogicUtil.getDependencyListFromExpression(surveyElements.get(element_idx).getExpression());
                for (Integer i : dependencies) {
                    if (surveyElement.getPosition() == i) {
                        csl_found = true;
                        break;
                    }
                }
            }
            if (csl_found) {
                break;
            }
        }

        return csl_found;
    }

}
