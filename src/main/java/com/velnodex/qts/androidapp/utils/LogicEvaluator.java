/*
 * Evaluates complex skip logic expressions against the answers held by survey element fragments
 * and decides which element comes next. evalExpression strips spaces and hands off to
 * parseExpression. parseExpression recursively peels an if(condition;then;else) wrapper using
 * splitExpression and findMiddle, tests the condition with evalCondition, and follows the chosen
 * branch until it reaches an element token, the end token or something it does not recognise.
 * evalCondition finds fragments by their element's position. validatePortraitExpression instead
 * indexes the fragment list by position minus one, so it relies on the list being ordered by
 * position.
 */
package com.velnodex.qts.androidapp.utils;

import android.util.Log;
import android.view.View;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.elements.BaseElementFrag;
import com.velnodex.qts.androidapp.enums.SurveyElementSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogicEvaluator {
	
	private static final String TAG = LogicEvaluator.class.getCanonicalName();
	/**
	 * Branch value that parseExpression maps to 0, meaning the end screen rather than an element
	 * position; it is compared after lowercasing, so "END" also matches.
	 */
	public static String END_SCREEN_CSL_TOKEN = "end";
	/**
	 * Result codes of validatePortraitExpression, running from all referenced elements being
	 * answered to a referenced element that cannot take part in skip logic.
	 */
	public static int PORTRAIT_ELEMENTS_ANSWERED = 1;
	public static int PORTRAIT_ELEMENTS_UNANSWERED = 2;
	public static int PORTRAIT_ELEMENT_HIDDEN = 3;
	public static int PORTRAIT_ELEMENT_INVALID = 4;
	
	/**
	 * Dispatching method for parsing Complex Skip Logic 
	 * expressions
	 * @param element
	 * @param dyFrags
	 * @return
	 */
	public static int evalExpression(SurveyElement element, ArrayList<BaseElementFrag> dyFrags) {
   	 	Log.d(TAG, element.getExpression());
 	 	// Spaces are removed only here, so a direct call to parseExpression needs input without
 	 	// spaces for the if( prefix and the e# tokens to match. Example: "if(e2 == 3; e5; end)"
 	 	// becomes "if(e2==3;e5;end)".
 	 	return parseExpression(element.getExpression().replace(" ", ""), dyFrags);
	}
    
	/**
	 * Splits a string expression into its 
	 * constituent parts by ;
	 * Makes sure the ; is not within parenthesis
	 * @param expression
	 * @return
	 */
   public static CSLExpression splitExpression(String expression)
   {
       CSLExpression cslExpress = new CSLExpression();
       
       // The condition is taken to end at the first semicolon; the branches after it may hold
       // nested ifs with their own semicolons.
       int index = expression.indexOf(";");
       
       cslExpress.condition = expression.substring(0, index);
       expression = expression.substring(index + 1);
              
       // Example: for "e2==3;if(e4==1;e6;e7);end" the remainder "if(e4==1;e6;e7);end" splits at
       // index 15, giving trueValue "if(e4==1;e6;e7)" and falseValue "end".
       index = findMiddle(expression);
       
       // With no top-level semicolon the branches are not assigned, so the returned object carries
       // only the condition.
       if(index == -1)
       {
    	   return cslExpress;
       }
       else
       {
           cslExpress.trueValue = expression.substring(0, index);
           cslExpress.falseValue = expression.substring(index + 1);
       }
    
	   return cslExpress;
   }
   
   /**
    * Finds the ; when nested within parenthesis
    * @param expression
    * @return
    */
   public static int findMiddle(String expression)
   {

       // Fewer than three characters cannot hold two branches around a semicolon, so -1 is
       // returned without scanning.
       if(expression.length() < 3)
           return -1;
       
       // Depth counter: a semicolon counts only at depth zero, so semicolons inside a nested
       // if(...) are skipped; -1 is returned if no top-level semicolon is found.
       int parenCount = 0;
       int index = -1;

       for(int i = 0; i < expression.length(); i++)
       {
           char c = expression.charAt(i);

           if(c == ';' && parenCount == 0)
           {
               index = i;
               break;
           }
           else
               if(c == '(')
               {
                   parenCount++;
               }
               else
                  if(c == ')')
                  {
                      parenCount--;
                  }
       }
       
       return index;
   }

   /**
    * Evaluates the condition of an expression
    * @param condition
    * @param dyFrags
    * @return
    */
   public static boolean evalCondition(String condition, ArrayList<BaseElementFrag> dyFrags)
   {

	   // Stays false when the condition matches none of the three operator forms or when no
	   // fragment has the referenced position.
	   boolean result = false;
	   
	   // Each pattern is anchored at both ends, so find() succeeds at most once and groupCount
	   // acts only as a 0/1 match flag.
	   Pattern p = Pattern.compile("^e[0-9]+==[0-9]+$");
       Matcher m = p.matcher(condition);
       int groupCount = 0;

       while(m.find())
       {
           groupCount++;
       }
        
       if(groupCount > 0)
       {
           // For "e12==4" index is 3, so the position is "12" (the leading e is skipped) and the
           // expected value is "4".
           int index = condition.indexOf("==");

           //e# == value
           String elementString = condition.substring(1, index);
           String value = condition.substring(index + 2);

           for(int i = 0; i < dyFrags.size(); i++)
           {
        	   // Fragments are matched on their element's position, not on their index in the
        	   // list.
        	   if(dyFrags.get(i).getElement().getPosition() == Integer.parseInt(elementString))
        	   {
	               BaseElementFrag frag = dyFrags.get(i);
	               if(frag == null)
	               {
	                   result = false;
	               }
	               else
	               {
	            	   // Notice elements have their stored response decremented by one before the
	            	   // comparison, so a response of "2" satisfies e4==1.
	            	   if(dyFrags.get(i).getElement().getSubType() == SurveyElementSubType.NOTICE.getId())
	            	   {
	            		   result = ((Integer.parseInt(frag.getResponseValue()) - 1) + "").equals(value);
	            		   break;
	            	   }
	                   else
	                   {
	                       String otherAnswerId = "";
	                       // When a multichoice response contains the other-answer key, the id of
	                       // the option whose value carries that key also satisfies the condition;
	                       // this loop keeps the last such option.
	                       if(dyFrags.get(i).getElement().getSubType() == SurveyElementSubType.MULTICHOICE.getId() && dyFrags.get(i).getResponseValue().contains("surveyelementsubtype.multichoice.other_answer_key"))
	                       {
	                           SurveyElementAnswer[] answerList = dyFrags.get(i).getAnswerListArray();
	                           
	                           for (SurveyElementAnswer sea : answerList) 
	                           {
	                               if (sea.getValue().contains("surveyelementsubtype.multichoice.other_answer_key")) 
	                               {
	                                   otherAnswerId = String.valueOf(sea.getSurveyElementAnswerId());
	                               }
	                           }
	                       }
	                       // Compares the whole stored response, so a comma-separated response
	                       // such as "3,5" never equals "3" here.
	                       result = frag.getResponseValue().equals(value) || otherAnswerId.equals(value);
	                   }
	               }
	          // Only the first fragment with a matching position is examined.
	          break;
        	  }
           }
           //return the result of the boolean asked
           return result; 
       }
       else
       {
           // ~= tests containment: it is true when any comma-separated part of the response equals
           // the value.
           p = Pattern.compile("^e[0-9]+~=[0-9]+$");
           m = p.matcher(condition);
           groupCount = 0;

           while(m.find())
           {
               groupCount++;
           }
           
            if (groupCount > 0)
            {
                //e# ~= value
                int pos = condition.indexOf("~=");
                String elementString = condition.substring(1, pos);
                String value = condition.substring(pos + 2);

                for(int i = 0; i < dyFrags.size(); i++)
                {
                    if(dyFrags.get(i).getElement().getPosition() == Integer.parseInt(elementString))
                    {
                        BaseElementFrag frag = dyFrags.get(i);

                        if(frag == null)
                        {
                            result = false;
                        }
                        else
                        {
                            //get response value multi choices values are stored with comma separator
                            String[] responseSplit = frag.getResponseValue().split(",");
                            // Example: response "3,5" with e2~=5 splits into [3, 5], so the result
                            // is true; e2~=4 gives false.
                            ArrayList<String> responseList = new ArrayList<String> (Arrays.asList(responseSplit));
                            String otherAnswerId = "";

                            // Unlike the == branch, the option list here comes from the element
                            // itself, and the first option carrying the other-answer key is used.
                            if(frag.getElement().getSubType() == ElementConstants.ELEMENTSUBTYPE_MULTICHOICE && frag.getResponseValue().contains("surveyelementsubtype.multichoice.other_answer_key"))
                            {
                                SurveyElementAnswer[] answerList = frag.getElement().getSurveyElementAnswerList().toArray(new SurveyElementAnswer[frag.getElement().getSurveyElementAnswerList().size()]);
                                for (SurveyElementAnswer sea : answerList) 
                                {
                                    if (sea.getValue().contains("surveyelementsubtype.multichoice.other_answer_key")) 
                                    {
                                        otherAnswerId = String.valueOf(sea.getSurveyElementAnswerId());
                                        break;
                                    }
                                }
                            }
                            result = (responseList.contains(value) || otherAnswerId.equalsIgnoreCase(value)); 
                            break;
                        }
                    }
                }
            }
            else
            {
           
            	// Example for !=: response "3,5" with e2!=5 gives false, and with e2!=4 gives
            	// true.
            	p = Pattern.compile("^e[0-9]+!=[0-9]+$");
                m = p.matcher(condition);
                groupCount = 0;

                while(m.find())
                {
                    groupCount++;
                }
                
                if(groupCount > 0)
                {
                    //e# != value
                    int pos = condition.indexOf("!=");
                    String elementString = condition.substring(1, pos);
                    String value = condition.substring(pos + 2);

                    for(int i = 0; i < dyFrags.size(); i++)
                    {
                        if(dyFrags.get(i).getElement().getPosition() == Integer.parseInt(elementString))
                        {
                            BaseElementFrag frag = dyFrags.get(i);

                            if(frag == null)
                            {
                                result = false;
                            }
                            else
                            {
                                //get response value multi choices values are stored with comma separator
                                String[] responseList = frag.getResponseValue().split(",");

                                // true unless any of the stored values equals the value
                                result = true;
                                for(String u : responseList)
                                {
                                    if(u.equals(value))
                                    {
                                        result = false;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
       }
       //return the result of the boolean asked
       return result;
   }

   /**
    * Parses the expression
    * @param expression
    * @param fragments
    * @return
    */
   public static int parseExpression(String expression, ArrayList<BaseElementFrag> fragments) {
	      // Returns a target element position, 0 for the end screen, or -1 when the expression is
	      // empty or not recognised.
	      if (expression == null || "".equals(expression)) {
	          return -1;
	      }
	      
	      // Lowercasing lets "IF(", "E5" and "END" match the lowercase tokens checked below.
	      String ex = expression.toLowerCase();
	      int count = 0;
	      // An if-expression must be longer than five characters, start with "if(" and end with
	      // ")". The outer wrapper is stripped before splitting, and the chosen branch is parsed
	      // again, so nested ifs resolve recursively. Example: "if(e2==3;e5;end)" returns 5 when
	      // element 2's response is "3" and 0 otherwise.
	      if (ex.length() > 5 && "if(".equals(ex.substring(0, 3)) && ")".equals(ex.substring(ex.length() - 1))) {
	          CSLExpression es = splitExpression(ex.substring(3, ex.length() - 1));
	          if (evalCondition(es.condition, fragments)) {
	              return parseExpression(es.trueValue, fragments);
	          } else {
	              return parseExpression(es.falseValue, fragments);
	          }
	      } else if (ex.equals(END_SCREEN_CSL_TOKEN)) {
	          return 0;
	      } else {
	          // A bare token of e followed by digits yields those digits as the position, so "e7"
	          // returns 7; the anchored pattern matches at most once.
	          java.util.regex.Pattern p = java.util.regex.Pattern.compile("^e[0-9]+$");
	          java.util.regex.Matcher m = p.matcher(ex);
	          while (m.find()) {
	              count++;
	          }
	          // assuming we have one match (hopefully)
	          if (count > 0) {
	              return Integer.parseInt(ex.substring(1));
	          }
	          return -1;
	      }
	   }
   
   /**
    * Checks every element referenced by an if(e# condition and returns the first problem found,
    * tested in the order invalid, hidden, unanswered. It returns PORTRAIT_ELEMENTS_ANSWERED when
    * none applies, and also for a null or empty expression.
    */
   public static int validatePortraitExpression(String expression, ArrayList<BaseElementFrag> fragments) {
	   if (expression == null || "".equals(expression)) {
	          return PORTRAIT_ELEMENTS_ANSWERED;
	      }
	   String ex = expression.toLowerCase().replace(" ", "");
	   // Each match marks the start of a condition, including conditions inside nested ifs, and
	   // m.end() points at the first digit of the element number.
	   java.util.regex.Pattern p = java.util.regex.Pattern.compile("if[(]e");
       java.util.regex.Matcher m = p.matcher(ex);
       int index, dependentQ;
       while (m.find()) {		 
    	   // first get index of where condition ends
    	   index = ex.indexOf("==", m.end());
    	   // try other operators, keeping whichever comes first
    	   int other = ex.indexOf("~=", m.end());
    	   // The nearest of ==, ~= and != after the match marks where the number ends; an operator
    	   // further on belongs to a later condition.
    	   if (index == -1 || (other != -1 && other < index)) {
    		   index = other;
    	   }
    	   other = ex.indexOf("!=", m.end());
    	   if (index == -1 || (other != -1 && other < index)) {
    		   index = other;
    	   }    	 
    	   // Positions are one-based while the fragment list is indexed from zero, so
    	   // "if(e3==1;..." reads fragment 2.
    	   dependentQ = Integer.parseInt(ex.substring(m.end(), index)) - 1;
    	   // make sure its CSL compatible
    	   if (!SurveyElementSubType.convert(fragments.get(dependentQ).getElement().getSubType()).supportsComplexSkipLogic()) {
    		   return PORTRAIT_ELEMENT_INVALID;
    	   }
    	   // A fragment whose view exists but is not VISIBLE is reported as hidden before its
    	   // answer is checked.
    	   if (fragments.get(dependentQ).getView() != null
    			   && fragments.get(dependentQ).getView().getVisibility() != View.VISIBLE) {
    		   // element is hidden from portrait, throw warning
    		   return PORTRAIT_ELEMENT_HIDDEN;
    	   }
    	   // A missing view counts as unanswered, as does a null or empty response.
    	   if (fragments.get(dependentQ).getView() == null
    			   || fragments.get(dependentQ).getResponseValue() == null
    			   || fragments.get(dependentQ).getResponseValue().isEmpty()) {
    		   return PORTRAIT_ELEMENTS_UNANSWERED;
    	   }
       }     
       return PORTRAIT_ELEMENTS_ANSWERED;  
   }
}
