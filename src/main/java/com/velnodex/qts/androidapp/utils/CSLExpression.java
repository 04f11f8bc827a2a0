/*
 * Splits the body of an if(condition;true;false) skip logic expression into its three parts,
 * ignoring semicolons nested in parentheses when finding the second split.
 */
package com.velnodex.qts.androidapp.utils;

/**
 * Holds the parts of a complex skip logic expression: condition, true value and false value.
 */
public class CSLExpression {

	public String condition = "";
	public String trueValue = "";
	public String falseValue = "";
	
	public static CSLExpression splitExpression( String expression ){
		CSLExpression e = new CSLExpression();
		
		int divider = expression.indexOf(";");
		e.condition = expression.substring(0,divider);
			
		divider++;
		expression = expression.substring(divider);
			
		int divider2 = findMiddle(expression);
		// Without a top-level ';' in the rest, both values stay empty strings.
		if(divider2 == -1) return e;
		
		e.trueValue = expression.substring(0,divider2);
		divider2++;
		e.falseValue = expression.substring(divider2);
		
		return e;
	}
	
	public static int findMiddle( String expression ){
		if(expression.length() < 3) return -1;
		
		int middleIdx = 0;
		boolean hasFound = false;
		int nestedCounter = 0;
		
		// For "(a;b);c" the ';' at index 2 is skipped because the nesting count is 1, and index 5
		// is returned.
		while(!hasFound && middleIdx < expression.length()){
			char c = expression.charAt(middleIdx);
			if(c == ';' && nestedCounter == 0){
				hasFound = true;
			}else{
				if(c == '('){
					nestedCounter++;
				}else if(c == ')'){
					nestedCounter--;
				}
				middleIdx++;
			}
		}
		
		if(hasFound){
			return middleIdx;
		}else{
			return -1;
		}
	}
	
}
