/*
 * Parses one skip-logic condition such as "e3==2" into an element number, an operator and a
 * right-hand text, then tests it against stored answers through IResponseManager. The constructor
 * parses once, and isValid records whether parsing succeeded. evaluate returns one of the
 * Expression result codes, and gives INVALID for any condition that did not parse.
 */
package com.velnodex.qts.androidapp.utils.skiplogic;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;

public class Condition {
    private final String conditionString;
    private final String EQUAL = "==";
    private final String SIMILAR = "~=";
    private final String DIFF = "!=";
    /**
     * Stays false until parse has found an element number, an operator and a non-empty right side.
     */
    public boolean isValid = false;
    /**
     * Element number taken from the digits after the leading 'e'; it stays -1 until parsing
     * succeeds.
     */
    private int leftValue = -1;
    private String rightValue = "";
    private String condition;


    public Condition(String condition) {
        conditionString = condition;
        parse();
        Log.e("-- CSL: Condition ","" + conditionString + " ---> isValid: " + isValid);
    }

    public int element2Evaluate(){
        return leftValue;
    }

    /**
     * For "e3!=abc", neither "==" nor "~=" is found, so the "!=" at position 2 splits it into left
     * "3", operator "!=" and right "abc". Because "==" is searched first, it wins over any "~=" or
     * "!=" in the same string, wherever they sit.
     */
    private void  parse(){
        isValid = false;
        if(TextUtils.isEmpty(conditionString) || conditionString.charAt(0) != 'e') return;

        int separatorIdx = conditionString.indexOf(EQUAL);
        if(separatorIdx == -1 ){
            separatorIdx = conditionString.indexOf(SIMILAR);
            if (separatorIdx == -1) {
                separatorIdx = conditionString.indexOf(DIFF);
            }
        }

        if(separatorIdx == -1) return;
        String left = conditionString.substring(1, separatorIdx);
        // All three operators are two characters long, so the length of EQUAL serves for each of
        // them.
        String right = conditionString.substring(separatorIdx+EQUAL.length());
        condition = conditionString.substring(separatorIdx, separatorIdx+EQUAL.length());
        if(TextUtils.isEmpty(left) || TextUtils.isEmpty(right) || TextUtils.isEmpty(condition)) return;

        // A non-numeric left side such as "ex==1" makes Integer.valueOf throw, which leaves
        // isValid false.
        try{
            leftValue = Integer.valueOf(left);
            rightValue = right;
            isValid = true;
        }
        catch(Exception e) {
            ;
        }
    }

    /**
     * Response lookups use leftValue - 1, so "e3" reads the response at index 2, while the skip
     * check receives leftValue itself.
     */
    public int evaluate(IResponseManager responseManager){
        if(!isValid) return Expression.INVALID;
        if(responseManager.hasElementByIndexSkipped(leftValue)) return Expression.SKIP;

        String value = responseManager.getResponseValueByIndex(leftValue - 1);

        if (TextUtils.isEmpty(value)) return Expression.INVALID;

        int type = responseManager.getElementTypeByIndex(leftValue - 1);
        // Element type 41 stores a 1-based index; shift it to 0-based
        if (type == ElementConstants.ELEMENTSUBTYPE_NOTICE) {
            value = String.valueOf(Integer.valueOf(value) - 1);
        }

        /**
         * If the answer contains the "other answer" key,
         * rightValue is compared to the number of answers,
         * else rightValue is compared with value
         * */
        String otherValue = "";
        // When the answer carries the other-answer key, the comparison uses the answer count from
        // the response manager instead of the raw value.
        boolean isOtherAnswerSelected = value.contains("surveyelementsubtype.multichoice.other_answer_key");
        if (isOtherAnswerSelected) {
            otherValue = Integer.toString(responseManager.getNumOfAnswerByIndex(leftValue-1));
        }
        // With "~=", the value is treated as a comma-separated list, so "1,4,7" with right side
        // "4" gives TRUE; each item is compared ignoring case.
        if(condition.equals(SIMILAR)) {
            String[] sArr = value.split(",");
            if(sArr == null || sArr.length == 0) return Expression.INVALID;
            if (isOtherAnswerSelected && otherValue.equalsIgnoreCase(rightValue))
                return Expression.TRUE;
            for (String s: sArr
                 ) {
                if(s.equalsIgnoreCase(rightValue)) return Expression.TRUE;
            }
            return Expression.FALSE;
        }

        // Ordinary values are compared ignoring case, but the answer count must match exactly.
        boolean ret = isOtherAnswerSelected ? otherValue.equals(rightValue) : value.equalsIgnoreCase(rightValue);

        if(condition.equals(EQUAL)) return ret ? Expression.TRUE : Expression.FALSE;
        if(condition.equals(DIFF)) return ret ? Expression.FALSE : Expression.TRUE;

        // Reached only if the operator is none of the three, which parse never stores.
        return Expression.FALSE;
    }
}
