/*
 * Shared string and int constants for building and parsing the protocol's XML and for reporting
 * the outcome of requests; nothing here has behaviour.
 */
package com.velnodex.qts.androidapp.protocol;

/**
 * ProtocolConstants holds the element and attribute names of the protocol XML and the response states.
 */
public class ProtocolConstants
{

	/**
	 * Element names, attribute names and, under the ATTRIBUTEVALUE_ prefix, attribute values.
	 * ELEMENT_NAME and ATTRIBUTE_NAME share the text "name", and ATTRIBUTE_DATE_STARTED maps to
	 * "started", so a constant's prefix, not its text, shows where it belongs.
	 */
	public static final String  ELEMENT_SIGN_UP = "signup",
                                ELEMENT_SURVEY = "survey",
								ELEMENT_SURVEYLIST = "surveylist",
								ELEMENT_RESPONSE = "response",
								ELEMENT_DATACOLLECTION = "datacollection",
								ELEMENT_ELEMENT = "element",
								ELEMENT_NAME = "name",
								ELEMENT_DESCRIPTION = "description",
								ELEMENT_METADATUM = "metadatum",
								ELEMENT_USERNAME = "username",
								ELEMENT_PASSWORD = "password",
								ELEMENT_EMAIL = "email",
								ELEMENT_ANSWERS = "answers",
								ELEMENT_RESULTCODE ="resultcode",
								ELEMENT_RESULTDESCRIPTION = "resultdescription",
								ELEMENT_VALUE = "value",
								ATTRIBUTE_VERSION = "version",
								ATTRIBUTE_THEME = "theme",
								ATTRIBUTE_TEXTCOLOUR = "textcolour",
								ATTRIBUTE_BACKGROUND = "background",
								ATTRIBUTE_BTNTEXTCOLOUR = "btntextcolour",
								ATTRIBUTE_BTNBGCOLOUR = "btnbgcolour",
								ATTRIBUTE_LOGO = "logo",
								ATTRIBUTE_IMAGE = "image",
								ATTRIBUTE_LASTMODIFIED = "lastmodified",
								ATTRIBUTE_ID = "id",
								ATTRIBUTE_TYPE = "type",
								ATTRIBUTE_SUBTYPE = "subtype",
								ATTRIBUTE_NAME = "name",
								ATTRIBUTE_MANDATORY = "mandatory",
								ATTRIBUTE_DYNAMIC = "dynamic",
								ATTRIBUTE_LENGTH = "length",
								ATTRIBUTE_PIN = "pin",
								ATTRIBUTE_ONETIME = "onetime",
								ATTRIBUTE_SEND_ATTEMPTS = "sendattempts",
								ATTRIBUTE_COMPLETION_STATUS = "completionstatus",
								ATTRIBUTE_DATE_STARTED = "started",
								ATTRIBUTE_STATE = "state",
								ATTRIBUTE_SHOWTEXT = "showtext",
								ATTRIBUTE_NEXTELEMENTID = "nextelementid",
								ATTRIBUTE_MAXCHARS = "maxchars",
								ATTRIBUTE_MINCHARS = "minchars",
								ATTRIBUTE_POSITION = "position",
								ATTRIBUTE_TIMEOUT = "timeout",
								ATTRIBUTE_DATE = "date",
								ATTRIBUTE_LATITUDE = "latitude",
								ATTRIBUTE_LONGITUDE = "longitude",
								ATTRIBUTEVALUE_QUESTION = "question",
								ATTRIBUTEVALUE_DISPLAY = "display",
								ATTRIBUTE_EXPR = "expr";
	/**
	 * The response states below are all distinct ints. CM_OFFLINE is -1, and the rest run from 0
	 * to 21 with 16 left out; XMLERROR is 17 although it is listed last. Code that switches on
	 * these states must use the constants rather than list position, and a new state must avoid
	 * any value already taken.
	 */
	public static final int LATEST_VERSION = 16;
	//Response states
	public static final int CM_OFFLINE = -1,
							LOGIN_FAIL = 0,
							LOGIN_SUCCESS = 1,
							LOGIN_LOCKED = 2,
							LOGIN_TIMEOUT = 3,
							LOGOUT_SUCCESS = 4,
							SURVEYLIST_FAIL = 5,
							SURVEYLIST_SUCCESS = 6,
							SURVEYDETAIL_FAIL = 7,
							SURVEYDETAIL_SUCCESS = 8,
							SURVEYRESPONSE_FAIL = 9,
							SURVEYRESPONSE_SUCCESS = 10,
							USER_UNAUTHENTICATED = 11,
							REQUEST_UNKNOWN = 12,
							REQUEST_FAILED = 13,
							UNSUPPORTED_VERSION = 14,
							UPGRADE_VERSION = 15,
							SURVEYLIST_XMLERROR = 18,
							SURVEYDETAIL_XMLERROR = 19,
							UNKNOWN_ERROR = 20,
							USER_UNAUTHORIZED = 21,
							XMLERROR = 17;
}
