/*
 * Evaluates skip-logic expressions against a stub IResponseManager whose answers, element types
 * and skipped set each test fills. An expression is either a target (Eₙ or end) or
 * if(condition;then;else). evaluate returns a position or one of TO_END_SCREEN, SKIP and INVALID,
 * and isUpdateNeeded tells whether an element feeds the expression.
 */
package com.velnodex.qts.androidapp.utils.skiplogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Complex skip logic: the grammar and the three operators. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpressionTest {

    /** Answers by 0-based element index; skipped elements by element number. */
    private static class Answers implements IResponseManager {
        /**
         * Element Eₙ of an expression reads key n − 1 here, so E1 reads key 0.
         */
        final Map<Integer, String> values = new HashMap<>();
        final Map<Integer, Integer> types = new HashMap<>();
        final Set<Integer> skipped = new HashSet<>();

        @Override public String getResponseValueByIndex(int index) { return values.get(index); }
        /**
         * Every element reports four answers, the count that an other answer is compared as.
         */
        @Override public int getNumOfAnswerByIndex(int index) { return 4; }
        @Override public boolean hasElementByIndexSkipped(int index) { return skipped.contains(index); }
        @Override public int getElementTypeByIndex(int index) {
            // Elements without a set type report 9.
            return types.containsKey(index) ? types.get(index) : 9;
        }
    }

    @Test
    public void plainTargetsAndEndScreen() {
        Answers a = new Answers();
        // Surrounding spaces and the case of the E are ignored.
        assertEquals(5, new Expression(" E5 ").evaluate(a));
        assertEquals(Expression.TO_END_SCREEN, new Expression("end").evaluate(a));
        // E0 means the end screen, the same as "end".
        assertEquals(Expression.TO_END_SCREEN, new Expression("e0").evaluate(a));
        assertEquals(Expression.INVALID, new Expression("x5").evaluate(a));
        // Any other letter, or no text, gives INVALID.
        assertEquals(Expression.INVALID, new Expression("").evaluate(a));
    }

    @Test
    public void operatorsChooseTheBranch() {
        Answers a = new Answers();
        a.values.put(0, "2");
        a.values.put(1, "1,3,5");
        // E1 holds "2", so the then branch e3 is taken; the keyword's case and spaces inside are
        // ignored.
        assertEquals(3, new Expression("If (E1 == 2; e3; e4)").evaluate(a));
        assertEquals(4, new Expression("if(e1!=2;e3;e4)").evaluate(a));
        // ~= tests membership in a comma list: 3 is in "1,3,5" and 4 is not. == compares the whole
        // text, so "1,3,5" == 3 is false.
        assertEquals(7, new Expression("if(e2~=3;e7;e8)").evaluate(a));
        assertEquals(8, new Expression("if(e2~=4;e7;e8)").evaluate(a));
        assertEquals(8, new Expression("if(e2==3;e7;e8)").evaluate(a));
    }

    @Test
    public void nestedIfInEitherBranch() {
        Answers a = new Answers();
        a.values.put(0, "1");
        a.values.put(1, "2");
        Expression inTrue = new Expression("if(e1==1;if(e2==2;e5;e6);end)");
        assertEquals(5, inTrue.evaluate(a));
        // The argument is an element number: 2 is read by the nested if, while 3 is read nowhere.
        assertTrue(inTrue.isUpdateNeeded(2));
        assertFalse(inTrue.isUpdateNeeded(3));
        // E1 is 1, not 9, so the else branch runs; there E2 equals 2, so != is false and end is
        // taken.
        assertEquals(Expression.TO_END_SCREEN, new Expression("if(e1==9;e4;if(e2!=2;e5;end))").evaluate(a));
        // An empty branch makes the whole expression INVALID, even when the condition would pick
        // it.
        assertEquals(Expression.INVALID, new Expression("if(e1==1;;e4)").evaluate(a));
    }

    @Test
    public void skippedOrEmptyAnswersDecideNothing() {
        Answers a = new Answers();
        a.values.put(0, "1");
        a.skipped.add(1);
        // Element 1 is in the skipped set, so its condition gives SKIP even though its value
        // matches.
        assertEquals(Expression.SKIP, new Expression("if(e1==1;e3;e4)").evaluate(a));
        // E2 has no value, so the condition cannot decide.
        assertEquals(Expression.INVALID, new Expression("if(e2==1;e3;e4)").evaluate(a));
    }

    @Test
    public void otherAnswerComparesWithTheAnswerCount() {
        Answers a = new Answers();
        a.values.put(0, "surveyelementsubtype.multichoice.other_answer_key:milk");
        // A value that starts with the other-answer key compares as the answer count, 4, so e1==4
        // holds.
        assertEquals(3, new Expression("if(e1==4;e3;e4)").evaluate(a));
        a.values.put(0, "2");
        a.types.put(0, 41);
        // With the element type set to 41, the response "2" satisfies e1==1, so for that type the
        // value is not compared as written.
        assertEquals(3, new Expression("if(e1==1;e3;e4)").evaluate(a));
    }
}
