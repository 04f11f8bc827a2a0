package com.velnodex.qts.androidapp.protocol.request;

import com.velnodex.qts.androidapp.data.SignUpData;
import com.velnodex.qts.androidapp.xml.XMLDocument;
import com.velnodex.qts.androidapp.xml.XMLElement;
import com.velnodex.qts.androidapp.xml.XMLUtil;

/**
 * SignUpRequest creates the body of the legacy sign-up request (rt=9):
 * {@code <?xml version="1.0" encoding="UTF-8" ?><signup><name>..</name><username>..</username>
 * <email>..</email><password>..</password></signup>}. The sign-up source goes in the query string.
 */
public class SignUpRequest {

    /**
     * Construct the actual request.
     */
    public String getRequestForResponse(SignUpData signUpData) {
        XMLElement signup = new XMLElement("signup");
        signup.addChild(textElement("name", signUpData.getName()));
        signup.addChild(textElement("username", signUpData.getUserName()));
        signup.addChild(textElement("email", signUpData.getEmailAddress()));
        signup.addChild(textElement("password", signUpData.getPassword()));

        XMLDocument xmldoc = new XMLDocument("1.0", "UTF-8");
        xmldoc.setRoot(signup);
        return xmldoc.toXmlString();
    }

    private XMLElement textElement(String name, String value) {
        XMLElement element = new XMLElement(name);
        element.setContent(XMLUtil.encode(value));
        return element;
    }
}
