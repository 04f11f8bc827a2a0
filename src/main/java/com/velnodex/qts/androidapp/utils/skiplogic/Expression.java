/*
 * Parses and evaluates skip-logic rules of the form "if(condition;trueSide;falseSide)", where each
 * side is either another such rule or a jump target such as "e5" or "end". Parsing builds a tree
 * in which each complex node holds a Condition and two child Expressions, and a node is valid only
 * when its condition and both children are. evaluate walks the tree, following the branch the
 * condition chooses. It yields an element number, TO_END_SCREEN, or a negative code from a failed
 * or skipped condition.
 */
package com.velnodex.qts.androidapp.utils.skiplogic;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.annotations.Nullable;

public class Expression {
    /**
     * Codes shared with Condition.evaluate; Expression.evaluate passes INVALID and SKIP straight
     * through and returns TO_END_SCREEN for end targets.
     */
    public static final int INVALID = -1;
    public static final int SKIP = -2;
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int TO_END_SCREEN = -20;

    public String expression = "";
    private Condition condition;
    private Expression trueSide;
    private Expression falseSide;
    private boolean isValid = false;
    public boolean isComplex = false;

    public Expression(String exp) {
        expression = exp;
        parse();
    }

    /**
     * Reports whether the answer to element number index can change this rule's outcome. It checks
     * this node's condition first, then recurses into the conditions of valid complex sides.
     */
    public boolean isUpdateNeeded(int index) {
        boolean result = false;
        if ((condition == null) || (!condition.isValid)) {
            return result;
        }
        if (condition.element2Evaluate() == index) {
            return true;
        }
        if (this.trueSide != null && this.trueSide.isValid  && this.trueSide.isComplex) {
            result = this.trueSide.isUpdateNeeded(index);
        }

        if (!result) {
            if (this.falseSide != null && this.falseSide.isValid&& this.falseSide.isComplex) {
                result = this.falseSide.isUpdateNeeded(index);
            }
        }

        return result;
    }

    public void debug() {
        Log.e("--- CSL: ", "" + expression + " - isValid: " + isValid);

    }

    private void parse(){
        isValid = false;

        if(TextUtils.isEmpty(expression)) return;
        // Whitespace is stripped and the text lowercased before any matching, so "IF( E3 == 2 ; E5
        // ; End )" parses like "if(e3==2;e5;end)".
        expression = expression.replaceAll("\\s", "").trim().toLowerCase();

        if(hasIfStatement(expression)){
            isComplex = true;

            expression = getIfBody(expression);

            // For "if(e3==2;e5;end)" the body is "e3==2;e5;end", and the first ';' splits off the
            // condition, leaving "e5;end".
            int index = expression.indexOf(";");
            if(index == -1) return;
            condition = new Condition(expression.substring(0, index));
            String remains = expression.substring(index + 1);

            // A true side that is itself an if needs bracket matching, because otherwise its own
            // ';' separators would be taken as the split point.
            if(remains.indexOf("if(") == 0) {
                // find the end of the nested if by matching parentheses
                int i = 3;
                int count = 1;
                char c;
                // Starting after "if(" with count 1, the loop stops one past the matching ')', so
                // for "if(e1==1;e2;e3);e4" i lands on the ';' before "e4".
                for(; i < remains.length() && count > 0; i++) {
                    c = remains.charAt(i);
                    if(c== '(') {
                        count++;
                    }
                    else if(c == ')'){
                        count--;
                    }
                }
                if(i >= remains.length() || remains.charAt(i) != ';' || count != 0) {
                    Log.e("------ CSK: Invalid", remains);
                    return;
                }
                else {
                    index = i;
                }
            }
            else{
                index = remains.indexOf(";");
                // An empty true side such as ";e4" is rejected.
                if(index < 1  || index == remains.length()) return;
            }


            trueSide = new Expression(remains.substring(0, index));
            // The false side takes everything after the split, so it may be a nested if without
            // any bracket matching.
            falseSide = new Expression(remains.substring(index + 1));
            isValid = trueSide.isValid && falseSide.isValid && condition.isValid;
        }
        else{ // non-complex expression.
            isComplex = false;
            // Plain targets are "end" or 'e' followed by digits, for example "e12".
            isValid = expression.equals("end") || expression.matches("e\\d+");
        }
    }

    public int evaluate(IResponseManager responseManager) {
        if(!isValid) return INVALID;

        if(!isComplex) {
            if(expression.equalsIgnoreCase("end")) return TO_END_SCREEN;
            int elementNumber = Integer.valueOf(expression.substring(1));
            // "e0" is treated the same as "end".
            return elementNumber == 0 ? TO_END_SCREEN : elementNumber;
        }
        int r = condition.evaluate(responseManager);
        // INVALID or SKIP from the condition is returned as it is, without choosing a side.
        if(r < 0) return r;
        Expression side = r == TRUE ? trueSide : falseSide;
        return side.evaluate(responseManager);
    }

    private boolean hasIfStatement(String text) {
        if (text == null || text.isEmpty())
            return false;


        // Requires the text to start with "if(" and end with ')'; the brackets inside are not
        // checked here.
        return text.indexOf("if(") == 0 && text.charAt(text.length()-1) == ')';
    }

    @Nullable
    private String getIfBody(String text) {
        if (text == null || text.isEmpty())
            return null;

        if (!hasIfStatement(text))
            return null;


        // Drops the leading "if(" and the final ')'.
        String body = text.substring(3, text.length()-1);

        if (body == null || body.isEmpty())
            return null;


        return body;
    }
}
