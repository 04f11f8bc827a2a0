/*
 * Parses a sign-up reply. A factory that rejects DOCTYPE declarations builds the stream into a
 * DOM, and setResultData fills the shared result fields. When the code is not SIGNUP_SUCCESS, the
 * description is copied to errorDescription and the integer in each error element is collected.
 * Any exception along the way replaces the result with XMLERROR and a message that holds the code
 * reached so far.
 */
package com.velnodex.qts.androidapp.protocol.response;

import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignUpResponse extends ResponseHandler{

    private String TAG = SignUpResponse.class.getName();

    /**
     * Names for sign-up validation failures; the parsed errors are kept as plain integers and are
     * not converted to these constants here.
     */
    public enum Error {
        NAME_EMPTY,
		USERNAME_EMPTY,
		USERNAME_INVALID,
		USERNAME_NOT_UNIQUE,
		EMAIL_EMPTY,
		EMAIL_INVALID,
		EMAIL_NOT_UNIQUE,
		PASSWORD_EMPTY,
		PASSWORD_INVALID,
		PASSWORD_COMPLEXITY_FAIL,
		NAME_INVALID
    }

    /**
     * Reads every error element in the document, in order. The list is stored only when it is
     * non-empty, so a reply without errors leaves any earlier list in place. Non-numeric text
     * throws NumberFormatException to the caller.
     */
    public void parseValidationErrors(Document dom){
        ArrayList<Integer> errorList = new ArrayList<Integer>();

        NodeList nodelist = dom.getElementsByTagName(ELEMENT_ERROR);
        if( nodelist.getLength() > 0 ) {
            for(int i = 0; i < nodelist.getLength(); i++) {
                errorList.add(Integer.parseInt(nodelist.item(i).getTextContent()));
            }
        }

        if(!errorList.isEmpty()){
            setValidationErrorList(errorList);
        }
    }

    /**
     * Both parse paths use this factory, so strings and streams follow the same DOCTYPE rule.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so external entities are never resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Parser does not support the feature; keep its defaults
        }
        return factory;
    }

    /**
     * Throws on malformed XML, and on a DOCTYPE when the parser supports the feature; it never
     * returns null.
     */
    public static  Document loadXMLFromString( String xml ) throws Exception {
        DocumentBuilderFactory factory = newDocumentBuilderFactory();
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource( new StringReader( xml ) );

        return builder.parse( is );
    }

    @Override
    public void parseXmlData(InputStream stream){
        try {
            DocumentBuilderFactory factory = newDocumentBuilderFactory();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document dom = db.parse(stream);
            setResultData(dom);

            // Compares with SIGNUP_SUCCESS (22), not SIGN_UP_SUCCESS (100).
            if(!(resultCode == SignUpResponse.SIGNUP_SUCCESS)){
                setErrorDescription(resultDescription);
                parseValidationErrors(dom);
            }
        } catch (Exception e){
            // resultCode holds whatever value was reached before the failure. A reply with
            // resultcode 23 and a non-numeric error gives "Unable to parse XML (Error code 23 )".
            // A stream that fails to parse shows the earlier value, which is 0 on a new instance.
            this.resultDescription = "Unable to parse XML (Error code " + resultCode + " )";
            this.resultCode = XMLERROR;
            Log.e(TAG, resultDescription);
        }
    }
}
