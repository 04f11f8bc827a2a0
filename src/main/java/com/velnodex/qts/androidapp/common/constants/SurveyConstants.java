/*
 * Collects survey-wide constants: argument keys for passing a survey, its type and an unfinished
 * response, codes for delivery type, survey state and response state, two store review links, and
 * background image file names.
 */
package com.velnodex.qts.androidapp.common.constants;

/**
 * Common constants for survey:
 */
public class SurveyConstants {

    /**
     * Each key carries the app's package name as a prefix, which keeps it unlikely to clash with
     * other keys in the same bundle.
     */
    public static final String ARG_SURVEY_ID      = "com.velnodex.qts.androidapp.survey_id";
    public static final String ARG_SURVEY_TYPE    = "com.velnodex.qts.androidapp.survey_type";
    public static final String ARG_UNFINISHED_RESPONSE_ID  = "com.velnodex.qts.androidapp.unfinished_response_id" ;

    /**
     * Constants indicating the survey delivery type:
     */
    public static final int MULTISCREEN_FACE_TO_FACE = 0;
    public static final int SINGLESCREEN_FORM        = 1;
    public static final int MULTISCREEN_KIOSK        = 2;
    public static final int WEB_SURVEY               = 3;
    public static final int PHONE_PORTRAIT_MODE      = 4 ;


    /**
     * Constants indicating the survey state:
     */
    public static final int SURVEYSTATE_ALL        = -1;
    public static final int SURVEYSTATE_DRAFT      = 0;
    public static final int SURVEYSTATE_PUBLISHED  = 1;
    public static final int SURVEYSTATE_EXPIRED    = 2;
    public static final int SURVEYSTATE_DELETED    = 3;


    /**
     * Constants indicating the survey response state:
     */
    public static final int SURVEYRESPONSESTATE_UNSENT = 1;
    public static final int SURVEYRESPONSESTATE_SENT   = 2;
    public static final int SURVEYRESPONSESTATE_SENDING = 3;
    public static final int SURVEYRESPONSESTATE_UNFINISHED = 4 ;

    /**
     * A market: URI, which Android hands to the installed store app rather than to a browser.
     */
    public static final String GOOGLE_PLAY_STORE_URL =
            "market://details?id=com.velnodex.qts.androidapp&feature=nav_result#" +
                    "?t=W251bGwsMSwxLDMsImNvbS50YWJibGVkYWJibGUucXRzLmFuZHJvaWRhcHAiXQ..";

    public static final String  KINDLE_STORE_URL =
            "http://www.amazon.com/review/create-review/ref=cm_cr_dp_no_rvw_e?ie=UTF8&asin=B00B1DRUHG" +
            "&channel=detail-glance&nodeID=2350149011&store=mobile-apps";

    //Background image file names
    public static final String BACKGROUND_DEFAULT_V2 = "default-bg-v2.jpg";
    public static final String BACKGROUND_BINARY_GRAPH = "qts-themebg-binary-graph.jpg";
    public static final String BACKGROUND_DOT_WAVE = "qts-themebg-dot-wave.jpg";
    public static final String BACKGROUND_ICON_PATTERN = "qts-themebg-icon-pattern.jpg";
    public static final String BACKGROUND_TRIANGLIFY = "qts-themebg-trianglify.jpg";

    }
