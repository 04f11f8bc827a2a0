/*
 * Base class for parsing XML replies from the server. It holds the numeric result codes, the
 * element and attribute names that replies use, and the outcome fields that a parse fills in. A
 * subclass overrides parseXmlData to build a DOM from the stream, calls setResultData to take the
 * first resultcode, resultdescription and username values from anywhere in the document, and can
 * read further data with the getAttribute and getChildElementsByTagName helpers. Callers then read
 * the outcome through the getters, and getResultDescriptionId turns a code into a string resource
 * id. setResultOffline fills the same fields without any XML.
 */
package com.velnodex.qts.androidapp.protocol.response;

import android.content.res.Resources;
import android.util.Log;

import com.velnodex.qts.androidapp.R;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseHandler {
    /**
     * Result codes as the server sends them in the resultcode element; setResultData decodes that
     * text straight into one of these values.
     */
    public static final int LOGIN_FAIL = 0;
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGIN_LOCKED = 2;
    public static final int LOGIN_TIMEOUT = 3;
    public static final int LOGOUT_SUCCESS = 4;
    public static final int SURVEYLIST_FAIL = 5;
    public static final int SURVEYLIST_SUCCESS = 6;
    public static final int SURVEYDETAIL_FAIL = 7;
    public static final int SURVEYDETAIL_SUCCESS = 8;
    public static final int SURVEYRESPONSE_FAIL = 9;
    public static final int SURVEYRESPONSE_SUCCESS = 10;
    public static final int USER_UNAUTHENTICATED = 11;
    public static final int REQUEST_UNKNOWN = 12;
    public static final int REQUEST_FAILED = 13;

    public static final int UNSUPPORTED_VERSION = 14;
    public static final int UPGRADE_VERSION = 15;

    public static final int LATEST_VERSION = 16;

    public static final int XMLERROR = 17;
    public static final int SURVEYLIST_XMLERROR = 18;
    public static final int SURVEYDETAIL_XMLERROR = 19;

    /**
     * FEEDBACK_SUCCESS has the same value as SURVEYDETAIL_XMLERROR, 19, so a comparison on the
     * code alone cannot tell them apart.
     */
    public static final int FEEDBACK_SUCCESS = 19;
    public static final int UNKNOWN_ERROR = 20;
    public static final int USER_UNAUTHORIZED = 21;
    public static final int SIGNUP_SUCCESS = 22;
    public static final int SIGNUP_FAIL = 23;

    /**
     * This value is negative, so it lies outside the server's codes; only setResultOffline sets
     * it.
     */
    public static final int CM_OFFLINE = -1;

    /**
     * SIGN_UP_FAIL is 17, the same number as XMLERROR, while the other sign-up codes start at 100.
     */
    public static final int SIGN_UP_SUCCESS = 100;
    public static final int SIGN_UP_FAIL = 17;
    public static final int SIGN_UP_MISSED_ARGUMENT_FAILURE = 102;
    public static final int SIGN_UP_INVALID_ARGUMENT_FAILURE = 103;
    private static final String RESPONSE_HANDLER_DEBUG= "ResponseHandler";

    /**
     * Tag names looked up in reply documents; DOM lookups compare them exactly, including case.
     */
    public static final String ELEMENT_USERNAME = "username";
    public static final String ELEMENT_RESULTDESCRIPTION = "resultdescription";
    public static final String ELEMENT_RESULTCODE = "resultcode";
    public static final String ELEMENT_RESPONSE = "response";
    public static final String ELEMENT_LOGIN = "login";
    public static final String ELEMENT_SIGN_UP = "signup";
    public static final String ELEMENT_SURVEY = "survey";
    public static final String ELEMENT_SURVEYRESPONSE = "surveyresponse";
    public static final String ELEMENT_SURVEYLIST = "surveylist";
    public static final String ELEMENT_DATACOLLECTION = "datacollection";
    public static final String ELEMENT_ANSWERS = "answers";
    public static final String ELEMENT_ELEMENT = "element";
    public static final String ELEMENT_VALUE = "value";
    public static final String ELEMENT_DESCRIPTION = "description";
    public static final String ELEMENT_METADATUM = "metadatum";
    public static final String ELEMENT_START_SCREEN = "startscreen";
    public static final String ELEMENT_START_SCREEN_TITLE = "startscreentitle";
    public static final String ELEMENT_START_SCREEN_DESCRIPTION = "startscreendescription";
    public static final String ELEMENT_START_SCREEN_IMAGE_URL = "startscreenimageurl";
    public static final String ELEMENT_END_SCREEN = "endscreen";
    public static final String ELEMENT_END_SCREEN_TITLE = "endscreentitle";
    public static final String ELEMENT_END_SCREEN_DESCRIPTION = "endscreendescription";
    public static final String ELEMENT_END_SCREEN_IMAGE_URL = "endscreenimageurl";
    public static final String ELEMENT_START_SCREEN_BUTTON = "startscreenbutton";

    public static final String ELEMENT_START_END_SCREEN_IMAGE_BACKGROUND_COLOR = "backgroundcolour";

    public static final String ELEMENT_VALIDATION_ERRORS = "validationerrors";
    public static final String ELEMENT_ERROR = "error";
    public static final String ELEMENT_UNVERIFIED = "unverified";

    /**
     * Attribute names for lookups such as getAttribute, which compares them exactly against node
     * names.
     */
    public static final String ATTRIBUTE_PLAN = "plan";

    public static final String ATTRIBUTE_SURVEYLANGUAGE = "surveylanguage";
    public static final String ATTRIBUTE_VERSION = "version";
    public static final String ATTRIBUTE_HEARTBEAT = "heartbeatInterval";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_DYNAMIC = "dynamic";
    public static final String ATTRIBUTE_DATE = "date";
    public static final String ATTRIBUTE_BACKGROUND = "background";
    public static final String ATTRIBUTE_RANDOM = "randomize";
    public static final String ATTRIBUTE_SHOWTEXT = "showtext";
    public static final String ATTRIBUTE_SUBTYPE = "subtype";
    public static final String ATTRIBUTE_ID = "id";

    public static final String ATTRIBUTE_MINCHARS = "minchars";
    public static final String ATTRIBUTE_MAXCHARS = "maxchars";
    public static final String ATTRIBUTE_LENGTH = "length";
    public static final String ATTRIBUTE_STATE = "state";
    public static final String ATTRIBUTE_EXPR = "expr";
    public static final String ATTRIBUTE_ONETIME = "onetime";
    public static final String ATTRIBUTE_POSITION = "position";
    public static final String ATTRIBUTE_MANDATORY = "mandatory";
    public static final String ATTRIBUTE_NEXTELEMENTID = "nextelementid";
    public static final String ATTRIBUTE_TIMEOUT = "timeout";
    public static final String ATTRIBUTE_LASTMODIFIED = "lastmodified";
    public static final String ATTRIBUTE_THEME =  "theme";
    public static final String ATTRIBUTE_LOGO =  "logo";
    public static final String ATTRIBUTE_IMAGE =  "image";
    public static final String ATTRIBUTE_ORIENTATION =  "orientation";
    public static final String ATTRIBUTE_TEXTCOLOUR =  "textcolour";
    public static final String ATTRIBUTE_BTNBGCOLOUR =  "btnbgcolour";
    public static final String ATTRIBUTE_BTNTEXTCOLOUR =  "btntextcolour";
    public static final String ATTRIBUTE_PIN =  "pin";

    public static final String ATTRIBUTE_DIRECTION = "direction";

    public static final String ATTRIBUTEVALUE_QUESTION = "question";
    public static final String ATTRIBUTEVALUE_DISPLAY = "display";

    /**
     * Outcome of the latest parse; on a new instance resultCode is 0 (LOGIN_FAIL) until a reply or
     * setResultOffline sets it.
     */
    protected int resultCode;
    protected String resultDescription;
    private String errorDescription;
    protected boolean isUnverified;
    protected String username;
    protected int plan;

    /**
     * Stays null until setValidationErrorList is called, so callers must check for null as well as
     * for an empty list.
     */
    private ArrayList<Integer> validationErrorList;

    /**
     * Scans the attributes in order and returns the value of the first one whose name matches
     * exactly, or null if none matches; attrs must not be null because the loop reads its length.
     */
    protected String getAttribute(String name, NamedNodeMap attrs) {
        for(int i = 0; i < attrs.getLength(); ++i ) {
            Node item = attrs.item(i);
            if( item.getNodeName().equals(name) )
                return item.getNodeValue();
        }
        return null;
    }

    /**
     * Looks only at direct children, not deeper descendants, and keeps them in document order;
     * returns an empty array, not null, when nothing matches.
     */
    protected Node[] getChildElementsByTagName(Node node, String tagName) {
        NodeList childNodes = node.getChildNodes();
        ArrayList<Node> matchingChildren = new ArrayList<Node>();
        for(int i = 0; i < childNodes.getLength(); ++i ) {
            if( childNodes.item(i).getNodeName().equals(tagName) )
                matchingChildren.add(childNodes.item(i));
        }
        return matchingChildren.toArray(new Node[0]);
    }

    /**
     * Does nothing in this class; SignUpResponse overrides it to parse the stream and fill the
     * result fields.
     */
    public void parseXmlData(InputStream stream){

    }

    public int getResultcode(){

        return resultCode;
    }

    public String getResultDescription(){

        return resultDescription;
    }

    /**
     * Sets CM_OFFLINE so that getResultDescriptionId returns the offline string; no XML is read.
     */
    public void setResultOffline(){
        resultCode = CM_OFFLINE;
        resultDescription = "You are currently offline.  Please try again when you are online.";
    }

    /**
     * getElementsByTagName searches the whole document, so each value comes from the first
     * matching element wherever it sits. If the element is missing or has no children, the field
     * keeps its previous value.
     */
    protected void setResultData(Document dom){
        NodeList nodelist = dom.getElementsByTagName(ELEMENT_RESULTCODE);
        if( nodelist.getLength() > 0 ) {
            Node    node   = nodelist.item(0);
            NodeList cnodes = node.getChildNodes();
            if( cnodes.getLength() > 0 ) {
                Node cnode = cnodes.item(0);
                // Only the first child node is read, so "<resultcode>10</resultcode>" gives 10.
                // Integer.decode also accepts signed and hex forms, for example "0x0A" gives 10.
                // Non-numeric text throws NumberFormatException to the caller and leaves
                // resultCode unchanged.
                resultCode = Integer.decode(cnode.getTextContent());
                if (resultCode == USER_UNAUTHENTICATED) {
                    Log.d(RESPONSE_HANDLER_DEBUG, "USER_UNAUTHENTICATED" + ":" + resultCode);
                } else {
                    Log.d(RESPONSE_HANDLER_DEBUG, "resultCode" + ":" + resultCode);
                }
            }
        }

        nodelist = dom.getElementsByTagName(ELEMENT_RESULTDESCRIPTION);
        if( nodelist.getLength() > 0 ) {
            Node node = nodelist.item(0);
            NodeList cnodes = node.getChildNodes();
            if( cnodes.getLength() > 0 ) {
                Node cnode = cnodes.item(0);
                // Only the first child node is used, so if a comment or CDATA section splits the
                // text, the value stops at that node.
                resultDescription = cnode.getTextContent();
                Log.d(RESPONSE_HANDLER_DEBUG, "resultDescription" + ":" + resultDescription);
            }
        }

        nodelist = dom.getElementsByTagName(ELEMENT_USERNAME);
        if(nodelist.getLength() > 0){
            Node node = nodelist.item(0);
            // Unlike the two values above, getTextContent on the element joins the text of all its
            // descendants. An empty element therefore sets username to an empty string instead of
            // leaving it unchanged.
            username = node.getTextContent();
        }
    }

    /**
     * Serializes the whole DOM to text with indentation turned on.
     */
    public String xmlToString(Document xml){
        try
        {
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult res = new StreamResult(new StringWriter());
            DOMSource src = new DOMSource(xml);
            tf.transform(src, res);

            // The StreamResult wraps the StringWriter created above, so toString returns the text
            // that was written.
            return res.getWriter().toString();
        }
        catch (TransformerException e)
        {
            Log.e(RESPONSE_HANDLER_DEBUG, String.valueOf(e.getMessage()));
        }
        catch (TransformerFactoryConfigurationError e)
        {
            Log.e(RESPONSE_HANDLER_DEBUG, String.valueOf(e.getMessage()));
        }

        // Reached only after a transformer failure has been logged; callers get an empty string,
        // never null.
        return "";
    }

    public ArrayList<Integer> getValidationErrorList() {
        return validationErrorList;
    }

    public void setValidationErrorList(ArrayList<Integer> errorList) {
        this.validationErrorList = errorList;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getUsername(){
        return username;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public int getPlan(){
        return plan;
    }

    public boolean isUnverified(){
        return isUnverified;
    }

    public void setPlan(int plan){
        this.plan = plan;
    }

    /**
     * Maps a result code to a string resource id. Codes without their own case, such as
     * USER_UNAUTHENTICATED (11) or SIGNUP_SUCCESS (22), fall through to the unknown-error text.
     * Code 19 gives the survey-detail XML error text even when it was sent as FEEDBACK_SUCCESS.
     */
    public int getResultDescriptionId(int resultCode){
        switch (resultCode){
            case LOGIN_FAIL:
                return R.string.result_code_description_login_fail;
            case LOGIN_SUCCESS:
                return R.string.result_code_description_login_success;
            case LOGIN_LOCKED:
                return R.string.result_code_description_login_locked;
            case LOGIN_TIMEOUT:
                return R.string.result_code_description_login_timeout;
            case LOGOUT_SUCCESS:
                return R.string.result_code_description_logout_success;
            case SURVEYLIST_FAIL:
                return R.string.result_code_description_surveylist_fail;
            case SURVEYLIST_SUCCESS:
                return R.string.result_code_description_surveylist_success;
            case SURVEYDETAIL_FAIL:
                return R.string.result_code_description_surveydetail_fail;
            case SURVEYDETAIL_SUCCESS:
                return R.string.result_code_description_surveydetail_success;
            case SURVEYRESPONSE_FAIL:
                return R.string.result_code_description_surveyresponse_fail;
            case SURVEYRESPONSE_SUCCESS:
                return R.string.result_code_description_surveyresponse_success;
            case REQUEST_UNKNOWN:
                return R.string.result_code_description_request_unknown;
            case REQUEST_FAILED:
                return R.string.result_code_description_request_failed;
            case UNSUPPORTED_VERSION:
                return R.string.result_code_description_unsupported_version;
            case UPGRADE_VERSION:
                return R.string.result_code_description_upgrade_version;
            case LATEST_VERSION:
                return R.string.result_code_description_latest_version;
            case XMLERROR:
                return R.string.result_code_description_xmlerror;
            case SURVEYLIST_XMLERROR:
                return R.string.result_code_description_surveylist_xmlerror;
            case SURVEYDETAIL_XMLERROR:
                return R.string.result_code_description_surveydetail_xmlerror;
            case UNKNOWN_ERROR:
                return R.string.result_code_description_unknown_error;
            case USER_UNAUTHORIZED:
                return R.string.result_code_description_user_unauthorized;
            case CM_OFFLINE:
                return R.string.result_code_description_cm_offline;
            default:
                return R.string.result_code_description_unknown_error;
        }
    }
}
