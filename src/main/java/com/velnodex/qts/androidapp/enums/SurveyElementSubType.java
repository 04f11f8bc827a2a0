/*
 * Catalogs the question and display element kinds of a survey, each with a fixed numeric id that
 * convert maps back to a constant. Per-kind switches answer capability questions (binary answer,
 * simple or complex skip logic) and sort kinds into two groups through getType. Two more switches
 * pick Android string resource ids for a dialog message and a display name. Kinds that a switch
 * does not list fall to its default: false, group 1, or the unknown string resource.
 */
package com.velnodex.qts.androidapp.enums;

import com.velnodex.qts.androidapp.R;

public enum SurveyElementSubType {
	/**
	 * Ids are explicit and sparse, not ordinals, so constants can be reordered without changing
	 * ids; each id must stay unique because convert returns the first match.
	 */
	UNKNOWN(0),
	TEXTFIELD(2), 
	INTEGER(4), 
	YES_NO(5), 
	TRUE_FALSE(7), 
	SLIDER(8), 
	MULTICHOICE(9),
	MULTISELECT(10),
	DATE(11), 
	MULTISELECT_IMAGE(12), 
	WEBSITE(13), 
	PHOTO(14), 
	GENDER(15),	
	TELEPHONE(16), 
	EMAIL(17), 
	ALPHANUMERIC(21), 
	ZIPCODE(22), 
	MULTICHOICE_IMAGE(23),	
	DISPLAY_TEXT(24), 
	DISPLAY_IMAGE(25), 
	DISPLAY_VIDEO(26),	
	MAP_POINT(28),
	FLOAT(29), 
	CURRENCY(30), 
	POSTALCODE(31), 
	WEBVIEW_BOX(32), 
	WEBVIEW_FULLSCREEN(33), 
	LIST_PICKER(37), 
	AUTO_EMAIL(38), 
	TEXTAREA(39), 
	INTERNATIONAL_TELEPHONE(40), 
	NOTICE(41), 
	RANKING(42), 
	QRCODE(43), 
	SWIPETOREVEAL(78), 
	PDF(79), 
	SIGNATURE(80), 
	STOPWATCH(81), 
	SUMMARY(82), 
	STAR_RATING(85), 
	SATISFACTION(86), 
	LIKERT_SCALE(87), 
	LIKERT_ITEM(88),
	NET_PROMOTER_SCORE(89);

	private final int id;

	private SurveyElementSubType(int id) {
		this.id = id;
	}
	
	/**
	 * Searches all constants in order, comparing stored ids; for example, 29 gives FLOAT. An id
	 * with no constant, such as 1 or 3, throws ArrayIndexOutOfBoundsException rather than
	 * returning UNKNOWN, so callers holding ids from outside must catch it or check first.
	 */
	public static SurveyElementSubType convert(int id) {
		for(SurveyElementSubType subtype : values()) {
			if(subtype.getId() == id){
				return subtype;
			}
		}
		throw new ArrayIndexOutOfBoundsException("Subtype with id " + id + " is not defined");
	}
	
	/**
	 * True only for the three two-answer kinds YES_NO, TRUE_FALSE and GENDER.
	 */
	public boolean isBinary(){
		switch (this) {
		case YES_NO:
		case TRUE_FALSE:
		case GENDER:
			return true;
		default:break;
		}
		return false;
	}
	/**
	 * Multi-select kinds are absent here, although supportsComplexSkipLogic accepts them.
	 */
	public boolean supportsSkipLogic(){
		switch (this) {
		
		case GENDER:
		case NET_PROMOTER_SCORE:
		case SATISFACTION:
		case LIST_PICKER:
		case NOTICE:
		case SLIDER: 
		case YES_NO:
		case STAR_RATING:
		case SWIPETOREVEAL:
		case TRUE_FALSE:
		case MULTICHOICE:
		case MULTICHOICE_IMAGE:
			return true;
		default:break;
		}
		return false;
	}
	/**
	 * Uses the same set as supportsSkipLogic plus MULTISELECT and MULTISELECT_IMAGE, so every kind
	 * with simple skip logic also has complex skip logic.
	 */
	public boolean supportsComplexSkipLogic(){
		switch (this) {
		case GENDER:
		case NET_PROMOTER_SCORE:
		case SATISFACTION:
		case LIST_PICKER:
		case NOTICE:
		case SLIDER: 
		case YES_NO:
		case STAR_RATING:
		case SWIPETOREVEAL:
		case TRUE_FALSE:
		case MULTICHOICE:
		case MULTICHOICE_IMAGE:
		case MULTISELECT:
		case MULTISELECT_IMAGE:
			return true;
		default:break;
		}
		return false;
	}
	public int getId() {
		return this.id;
	}
	
	/**
	 * Returns 2 for the summary, display and web view kinds listed below, and 1 for every other
	 * kind, UNKNOWN included.
	 */
	public int getType(){
		switch (this) {
		case SUMMARY:
		case DISPLAY_TEXT:
		case DISPLAY_IMAGE:
		case DISPLAY_VIDEO:
		case WEBVIEW_BOX:
		case WEBVIEW_FULLSCREEN:
			return 2;
		default:break;
		}
		return 1;
	}
	
	/**
	 * Returns an Android string resource id, not text; resolve it through Resources or a Context.
	 * Kinds without a case, such as WEBSITE, PDF, SWIPETOREVEAL, LIKERT_ITEM and UNKNOWN, get the
	 * unknown message.
	 */
	public int getInfoTextId(){
		switch (this) {
		case SUMMARY:
			return R.string.dialog_message_summary;
		case TRUE_FALSE:
			return R.string.dialog_message_true_false;
		case YES_NO:
			return R.string.dialog_message_yes_no;
		case GENDER:
			return R.string.dialog_message_gender;
		case SLIDER:
			return R.string.dialog_message_slider;
		case NET_PROMOTER_SCORE:
			return R.string.dialog_message_nps;
		case SATISFACTION:
			return R.string.dialog_message_satisfaction;
		case STAR_RATING:
			return R.string.dialog_message_star_rating;
		case MULTISELECT:
			return R.string.dialog_message_multiselect;
		case MULTICHOICE:
			return R.string.dialog_message_multichoice;
		case MULTICHOICE_IMAGE:
			return R.string.dialog_message_multichoice_image;
		case MULTISELECT_IMAGE:
			return R.string.dialog_message_multiselect_image;
		case LIKERT_SCALE:
			return R.string.dialog_message_likert_scale;
		case LIST_PICKER:
			return R.string.dialog_message_list_picker;
		case  WEBVIEW_BOX:
			return R.string.dialog_message_webview_box;
		case WEBVIEW_FULLSCREEN:
			return R.string.dialog_message_webview_fullscreen;
		case DISPLAY_TEXT:
			return R.string.dialog_message_display_text;
		case DISPLAY_IMAGE:
			return R.string.dialog_message_display_image;
		case DISPLAY_VIDEO:
			return R.string.dialog_message_display_video;
		case NOTICE:
			return R.string.dialog_message_notice;
		case POSTALCODE:
			return R.string.dialog_message_postal_code;
		case DATE:
			return R.string.dialog_message_date;
		case INTEGER:
			return R.string.dialog_message_integer;
		case FLOAT:
			return R.string.dialog_message_float;
		case ALPHANUMERIC:
			return R.string.dialog_message_alphanumeric;
		case TEXTFIELD:
			return R.string.dialog_message_textfield;
		case TEXTAREA:
			return R.string.dialog_message_textarea;
		case CURRENCY:
			return R.string.dialog_message_currency;
		case AUTO_EMAIL:
			return R.string.dialog_message_auto_email;
		case EMAIL:
			return R.string.dialog_message_email;
		case QRCODE:
			return R.string.dialog_message_qrcode;
		case SIGNATURE:
			return R.string.dialog_message_signature;
		case MAP_POINT:
			return R.string.dialog_message_map_point;
		case ZIPCODE:
			return R.string.dialog_message_zipcode;
		case STOPWATCH:
			return R.string.dialog_message_stopwatch;
		// Both telephone kinds fall through to the one international telephone message.
		case TELEPHONE:
		case INTERNATIONAL_TELEPHONE:
			return R.string.dialog_message_international_telephone;
		case RANKING:
			return R.string.dialog_message_ranking;
		case PHOTO:
			return R.string.dialog_message_photo;
		// Unlisted kinds leave the switch here and reach the fallback below.
		default:break;
		}
		return R.string.dialog_message_unknown;
	}
	
	/**
	 * Returns a string resource id for the kind's name. Unlike getInfoTextId, the two telephone
	 * kinds have separate names, and STOPWATCH, LIKERT_SCALE, LIKERT_ITEM and UNKNOWN have no
	 * case, so they get the unknown name.
	 */
	public int getDisplayNameId(){
		switch (this) {
		case SUMMARY:
			return R.string.question_type_summary;
		case TRUE_FALSE:
			return R.string.question_type_true_false;
		case YES_NO:
			return R.string.question_type_yes_no;
		case GENDER:
			return R.string.question_type_gender;
		case SLIDER:
			return R.string.question_type_slider;
		case NET_PROMOTER_SCORE:
			return R.string.question_type_net_promoter_score;
		case SATISFACTION:
			return R.string.question_type_satisfaction;
		case STAR_RATING:
			return R.string.question_type_star_rating;
		case MULTISELECT:
			return R.string.question_type_multiselect;
		case MULTICHOICE:
			return R.string.question_type_multichoice;
		case MULTICHOICE_IMAGE:
			return R.string.question_type_multiselect;
		case MULTISELECT_IMAGE:
			return R.string.question_type_multiselect_image;
		case LIST_PICKER:
			return R.string.question_type_list_picker;
		case SWIPETOREVEAL:
			return R.string.question_type_swipe_to_reveal;
		case  WEBVIEW_BOX:
			return R.string.question_type_webview_box;
		case WEBVIEW_FULLSCREEN:
			return R.string.question_type_webview_fullscreen;
		case DISPLAY_TEXT:
			return R.string.question_type_display_text;
		case DISPLAY_IMAGE:
			return R.string.question_type_display_image;
		case DISPLAY_VIDEO:
			return R.string.question_type_display_video;
		case NOTICE:
			return R.string.question_type_notice;
		case POSTALCODE:
			return R.string.question_type_postalcode;
		case DATE:
			return R.string.question_type_date;
		case INTEGER:
			return R.string.question_type_integer;
		case FLOAT:
			return R.string.question_type_float;
		case ALPHANUMERIC:
			return R.string.question_type_alphanumeric;
		case TEXTFIELD:
			return R.string.question_type_textfield;
		case TEXTAREA:
			return R.string.question_type_textarea;
		case CURRENCY:
			return R.string.question_type_currency;
		case AUTO_EMAIL:
			return R.string.question_type_auto_email;
		case EMAIL:
			return R.string.question_type_email;
		case QRCODE:
			return R.string.question_type_qrcode;
		case SIGNATURE:
			return R.string.question_type_signature;
		case MAP_POINT:
			return R.string.question_type_map_point;
		case ZIPCODE:
			return R.string.question_type_zipcode;
		case TELEPHONE:
			return R.string.question_type_telephone;
		case INTERNATIONAL_TELEPHONE:
			return R.string.question_type_international_telephone;
		case RANKING:
			return R.string.question_type_ranking;
		case PHOTO:
			return R.string.question_type_photo;
		case WEBSITE:
			return R.string.question_type_website;
		case PDF:
			return R.string.question_type_pdf;
		default:break;
		}
		// This fallback serves every kind without a case above.
		return R.string.question_type_unknown;
	}
	
}
