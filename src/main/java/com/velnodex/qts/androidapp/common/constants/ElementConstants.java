/*
 * Gathers the keys and integer codes shared by survey elements: option-map keys for colours and
 * descriptions, swipe directions, selection and error status codes, character limits, and the
 * element type and subtype ids. Type and subtype ids are plain ints, so code that stores or
 * compares them relies on every value here staying fixed and unique within its group. Subtypes are
 * grouped by kind rather than by number, which is why the values jump around.
 */
package com.velnodex.qts.androidapp.common.constants;

public class ElementConstants {
    public static final String TEXT_COLOUR = "textColour";
    public static final String BUTTON_TEXT_COLOUR = "btnTextColour";
    public static final String BUTTON_BACKGROUND_COLOUR = "btnBgColour";
    /**
     * Unlike the short camel-case keys above, this key uses a dotted lower-case form.
     */
    public static final String MULTICHOICE_OTHER_ANSWER_KEY =
            "surveyelementsubtype.multichoice.other_answer_key";

    //request key in options map
    public static final String ELEMENT_DESCRIPTION = "elementDescription";

    //swipe to reveal direction;
    public static int DIRECTION_ANGRY_TO_HAPPY = 0;
    public static int DIRECTION_HAPPY_TO_ANGRY = 1;


    //request status
    public static final int ELEMENT_STATUS_UNSELECTED = 0;
    /**
     * Status codes 0 to 14 share one int space: the generic states come first, then init and error
     * codes paired per element kind, so each new status needs a value not yet used.
     */
    public static final int ELEMENT_STATUS_SELECTED = 1;
    public static final int ELEMENT_STATUS_ERROR = 2;
    public static final int ELEMENT_CLEAR_ERROR = 3;
    public static final int ELEMENT_INIT_OF_RANK = 4;
    public static final int ELEMENT_STATUS_ERROR_OF_RANK = 5;
    public static final int ELEMENT_STATUS_ERROR_OF_GENDER = 6;
    public static final int ELEMENT_INIT_OF_GENDER = 7;
    public static final int ELEMENT_STATUS_ERROR_OF_SATISFACTION_RATE = 8;
    public static final int ELEMENT_INIT_OF_SATISFACTION_RATE = 9;
    public static final int ELEMENT_STATUS_ERROR_OF_STAR_RATE = 10;
    public static final int ELEMENT_INIT_OF_STAR_RATE = 11;
    public static final int ELEMENT_STATUS_ERROR_OF_TERMS_CONDITIONS = 12;
    public static final int ELEMENT_INIT_OF_TERMS_CONDITIONS = 13;
    public static final int ELEMENT_STATUS_ERROR_OF_DATE = 14;
    /**
     * Character limits: 2048 is the default and 4096 the upper bound, so the default always fits
     * inside the limit.
     */
    public static final int ELEMENT_MAX_CHARACTERS_DEFAULT = 2048;
    public static final int ELEMENT_MAX_CHARACTERS_LIMIT = 4096;

    /**
     * Constants indicating the element type:
     */
    public static final int ELEMENTTYPE_UNKOWN = 0;
    /**
     * Element type 0 marks an unknown type, so a value never set to a real type falls into that
     * case.
     */
    public static final int ELEMENTTYPE_QUESTION = 1;
    public static final int ELEMENTTYPE_DISPLAY = 2;

    //  element subtypes:
    public static final int ELEMENTSUBTYPE_UNKOWN = 0;
    public static final int ELEMENTSUBTYPE_METADATA = 1;

    /**
     * Subtype ids are declared out of numeric order and leave gaps (for example 3 is unused), so a
     * new id must be checked against every subtype in this class, not only its neighbours.
     */
    public static final int ELEMENTSUBTYPE_TEXTFIELD = 2;
    public static final int ELEMENTSUBTYPE_SLIDER = 8;
    public static final int ELEMENTSUBTYPE_INTEGER = 4;
    public static final int ELEMENTSUBTYPE_YESNO = 5;
    public static final int ELEMENTSUBTYPE_YESNOMAYBE = 6;
    public static final int ELEMENTSUBTYPE_TRUEFALSE = 7;
    public static final int ELEMENTSUBTYPE_MULTISELECT = 10;
    public static final int ELEMENTSUBTYPE_EMAIL = 17;
    public static final int ELEMENTSUBTYPE_MULTICHOICE = 9;
    public static final int ELEMENTSUBTYPE_DATE = 11;
    public static final int ELEMENTSUBTYPE_MULTISELECTIMAGE = 12;
    public static final int ELEMENTSUBTYPE_WEBSITE = 13;
    public static final int ELEMENTSUBTYPE_PHOTO = 14;
    public static final int ELEMENTSUBTYPE_GENDER = 15;
    public static final int ELEMENTSUBTYPE_TELEPHONE = 16;
    public static final int ELEMENTSUBTYPE_COUNTRY = 18;
    public static final int ELEMENTSUBTYPE_PROVINCE = 19;
    public static final int ELEMENTSUBTYPE_STATE = 20;
    public static final int ELEMENTSUBTYPE_ALPHANUMERIC = 21;
    public static final int ELEMENTSUBTYPE_ZIPCODE = 22;
    public static final int ELEMENTSUBTYPE_POSTALCODE = 31;
    public static final int ELEMENTSUBTYPE_FLOAT = 29;
    public static final int ELEMENTSUBTYPE_CURRENCY = 30;
    public static final int ELEMENTSUBTYPE_DISPLAYTEXT = 24;
    public static final int ELEMENTSUBTYPE_MULTICHOICEIMAGE = 23;
    //  display element subtypes:
    public static final int ELEMENTSUBTYPE_DISPLAYIMAGE = 25;
    public static final int ELEMENTSUBTYPE_DISPLAYVIDEO = 26;
    public static final int ELEMENTSUBTYPE_DISPLAYFULLSCREENIMAGE = 27;
    //  other element subtypes:
    public static final int ELEMENTSUBTYPE_MAPPOINT = 28;

    /**
     * Equal to ELEMENTSUBTYPE_NET_PROMOTER_SCORE (89), the highest regular subtype; the special
     * subtypes 1000 and 1001 below lie above it.
     */
    public static final int MAX_ELEMENTSUBTYPE = 89;

    //Twitter/Facebook
    public static final int ELEMENTSUBTYPE_TWITTER_SHARE = 36;
    public static final int ELEMENTSUBTYPE_FACEBOOK_SHARE = 34;
    public static final int ELEMENTSUBTYPE_FACEBOOK_LIKE = 35;
    //other
    public static final int ELEMENTSUBTYPE_LIST_PICKER = 37;
    public static final int ELEMENTSUBTYPE_AUTOEMAIL = 38;
    public static final int ELEMENTSUBTYPE_TEXTAREA = 39;
    public static final int ELEMENTSUBTYPE_INTERNATIONAL_TELEPHONE = 40;
    public static final int ELEMENTSUBTYPE_NOTICE = 41;
    public static  final int ELEMENTSUBTYPE_RANKING = 42;
    public static  final int ELEMENTSUBTYPE_QRCODE = 43;

    public static  final  int ELEMENTSUBTYPE_WEBVIEW_BOX=32;
    public static  final  int ELEMENTSUBTYPE_WEBVIEW_FULLSCREEN=33;

    /**
     * Values 78 to 82 and 85 to 88 are declared here in separate groups, yet together they fill
     * most of the range just under 89.
     */
    public static  final int ELEMENTSUBTYPE_PDF = 79;
    public static final int ELEMENTSUBTYPE_SWIPETOREVEAL = 78;
    public static final int ELEMENTSUBTYPE_SIGNATURE = 80 ;
    public static final int ELEMENTSUBTYPE_STOP_WATCH = 81 ;
    public static  final  int ELEMENTSUBTYPE_SUMMARY =82;
    /*
    * Subtype constants representing the Likert scale question type.
    * */
    public static  final int ELEMENTSUBTYPE_LIKERT_SCALE = 87;
    public static  final int ELEMENTSUBTYPE_LIKERT_ITEM = 88;
    /*
    * Lookup subtypes.
	* */
    public static  final int ELEMENTSUBTYPE_LOOKUP_POSTALCODE = 71;
    public static  final int ELEMENTSUBTYPE_LOOKUP_PROVINCE = 72;
    public static  final int ELEMENTSUBTYPE_LOOKUP_CITY = 73;
    public static  final int ELEMENTSUBTYPE_LOOKUP_STREETNAME = 74;

    public static final int ELEMENTSUBTYPE_NET_PROMOTER_SCORE = 89;
    //Special subtypes;
    public static final int ELEMENTSUBTYPE_END_SCREEN = 1000;
    public static final int ELEMENTSUBTYPE_TERM_OF_USE = 1001;

    public static final int ELEMENTSUBTYPE_SATISFACTION = 86;
    public static final int ELEMENTSUBTYPE_STAR_RATING = 85;

}
