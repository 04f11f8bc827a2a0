/*
 * Names the screen orientations a survey may use, with explicit ids that convert maps back to
 * constants and a string resource id for each label.
 */
package com.velnodex.qts.androidapp.enums;

import com.velnodex.qts.androidapp.R;

public enum SurveyOrientation {
	LANDSCAPE(0), PORTRAIT(1), ALL(2);
	private final int id;

	private SurveyOrientation(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
	
	/**
	 * Matches by the stored id, not the ordinal; any id other than 0, 1 or 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static SurveyOrientation convert(int id) {
		for(SurveyOrientation orientation : values()) {
			if(orientation.getId()==id){
				return orientation;
			}
		}
		throw new ArrayIndexOutOfBoundsException("Orientation with id " + id + " is not defined");
	}
	
	public int getDisplayName(){
		// This serves only as a fallback, since each of the three constants has a case that
		// replaces it.
		int resourceId = R.string.orientation_unknown;
		switch(this){
		case LANDSCAPE:
			resourceId = R.string.orientation_landscape;
			break;
		case PORTRAIT:
			resourceId = R.string.orientation_portrait;
			break;
		case ALL:
			resourceId = R.string.orientation_all;
			break;
		}
		return resourceId;
	}
}
