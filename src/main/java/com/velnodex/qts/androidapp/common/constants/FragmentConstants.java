/*
 * Defines the string tags that name fragments: the navigation bar, the main screens, settings,
 * container fragments, demo screens and one tag for each kind of answer element. A tag serves only
 * as a lookup key, so every value must stay distinct from the others for a lookup by tag to find
 * the right fragment. Most screen tags are short values ending in "Frag", while element tags are
 * spelled out in full.
 */
package com.velnodex.qts.androidapp.common.constants;

/**
 * Common constants for fragment:
 * Including Fragment Tags
 */
public class FragmentConstants {
    //Navigation view
    public static  final String NAV_BAR_FRAGMENT_TAG = "NavBarFrag" ;

    /**
     * Constant for the names of each support fragment:
     */
    public static final String LOGIN_FRAGMENT_TAG        = "LoginFrag";
    public static final String SIGN_UP_FRAGMENT_TAG      = "SignUpFrag";
    public static final String SIGN_UP_SUCCESS_FRAGMENT_TAG = "SignUpSuccessFrag";
    public static final String SURVEY_LIST_FRAGMENT_TAG  = "SurveyListFrag";
    public static final String MENU_FRAGMENT_TAG         = "MenuFrag";
    public static final String SUMMARY_FRAGMENT_TAG      = "SummaryFrag";

    //Settings
    public static final String SETTINGS_FRAGMENT_TAG     = "SettingsFrag";

    /**
     * Container Fragment Tags
     */
    public static final String LAUNCH_CONTAINER_FRAGMENT_TAG = "LaunchContainerFrag";
    public static final String SURVEY_CONTAINER_TAG          = "SurveyContainer";
    /**
     * Distinct from SURVEY_CONTAINER_TAG, so the portrait container and the other survey container
     * never share a tag.
     */
    public static final String SURVEY_CONTAINER_PORTRAIT_TAG = "SurveyContainerPort";
    public static final String MENU_CONTAINER_FRAGMENT_TAG   = "MenuContainerFrag" ;
    /**
     * The two help tags sit in the container group but follow the short "Frag" form used by the
     * screen tags.
     */
    public static final String HELP_FRAGMENT_TAG   = "HelpFrag" ;
    public static final String HELP_ITEM_FRAGMENT_TAG   = "HelpItemFrag" ;
    //demo
    public static final String DEMO_SURVEY_PAGE_WITH_BUTTON = "DemoSurveyPageWithButton";
    /**
     * The two demo tags differ in form: only this one ends in "Frag".
     */
    public static final String DEMO_SURVEY_CATEGORY_TAG = "DemoSurveyCategoryFrag";
    /**
     * Element Fragment Tags
     */
    public static final String ELEMENT_MULTI_CHOICE_ANSWER_FRAGMENT_TAG    = "MultiChoiceAnswerFragmentTag";
    public static final String ELEMENT_MULTI_SELECT_ANSWER_FRAGMENT_TAG    = "MultiSelectAnswerFragmentTag";

    /**
     * Every element tag in this block ends in "AnswerFragmentTag", which keeps it apart from the
     * shorter screen and container tags above.
     */
    public static final String ELEMENT_IMAGE_DISPLAY_ANSWER_FRAGMENT_TAG   = "ImageDisplayAnswerFragmentTag";
    public static final String ELEMENT_MAP_POINT_ANSWER_FRAGMENT_TAG       = "MapPointAnswerFragmentTag";
    public static final String ELEMENT_PHOTO_CAPTURE_ANSWER_FRAGMENT_TAG   = "PhotoCaptureAnswerFragmentTag";

    public static final String ELEMENT_YOUTUBE_VIEWER_ANSWER_FRAGMENT_TAG  = "YouTubeViewerAnswerFragmentTag";
    public static final String ELEMENT_WEBSITE_VIEWER_ANSWER_FRAGMENT_TAG  = "WebsiteViewerAnswerFragmentTag";
    public static final String ELEMENT_STOP_WATCH_ANSWER_FRAGMENT_TAG      = "StopWatchAnswerFragmentTag";
    public static final String ELEMENT_SIGNATURE_CAPTURE_ANSWER_FRAGMENT_TAG =
            "SignatureCaptureAnswerFragmentTag";
    public static final String ELEMENT_SWIPE_TO_REVEAL_ANSWER_FRAGMENT_TAG =
            "SwipeToRevealAnswerFragmentTag" ;
    public static final String ELEMENT_LIST_PICKER_ANSWER_FRAGMENT_TAG =
            "ListPickerAnswerFragmentTag";
    public static final String ELEMENT_RANKING_ANSWER_FRAGMENT_TAG =
            "RankingAnswerFragmentTag";
    public static final String ELEMENT_QRCODE_ANSWER_FRAGMENT_TAG =
            "QRCodeAnswerFragmentTag";
    public static final String ELEMENT_TERMS_CONDITION_ANSWER_FRAGMENT_TAG =
            "TermsConditionAnswerFragmentTag";


}
