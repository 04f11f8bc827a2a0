package com.velnodex.qts.androidapp.protocol.response;

import android.util.Log;

import java.io.InputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * LoginResponse handles the login response
 */
public class LoginResponse extends ResponseHandler implements Serializable {
    private static final String LOGIN_RESPONSE_DEBUG_TAG = "LoginResponse";

    private AppSupportLevel appSupportLevel;

    public LoginResponse() {
        resultCode = LOGIN_FAIL;
        resultDescription = "Unable to login.  Request failed.";
    }

    @Override
    public void parseXmlData(InputStream xmlData) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document xmlDoc = db.parse(xmlData);

            // Get the plan data
            Node node = xmlDoc.getElementsByTagName("plan").item(0);
            if (node != null) {
                String planId = getAttribute("id", node.getAttributes());
                //plan level not empty, parse it
                if (planId != null && !planId.isEmpty()) {
                    setPlan(Integer.parseInt(planId));
                }
            }

            // Get the login data
            node = xmlDoc.getElementsByTagName("login").item(0);
            if (node != null) {
                // Add the unverified node info
                Node unverifiedNode = node.getAttributes().getNamedItem("unverified");
                if (unverifiedNode != null)
                    isUnverified = (unverifiedNode.getNodeValue().equals("true"));

                // Handle the app support level info
                Node appSupportLevelNode = node.getAttributes().getNamedItem("appsupportlevel");
                if (appSupportLevelNode != null) {
                    appSupportLevel = AppSupportLevel.convert(Integer.parseInt(appSupportLevelNode.getNodeValue()));
                }
            }

            setResultData(xmlDoc);
        }
        catch (Exception e) {
            String desc = "Unable to parse XML (Error code "+resultCode+" )";
            resultCode = XMLERROR;
            resultDescription = desc;
            Log.e(LOGIN_RESPONSE_DEBUG_TAG, desc, e);
        }
    }

    /**
     * Get the value of appSupportLevel.
     *
     * @return  The AppSupportLevel.
     */
    public AppSupportLevel getAppSupportLevel() {
        return appSupportLevel;
    }

    /**
     * An enumeration of the possible app support levels.
     */
    public enum AppSupportLevel {
        APP_UNSUPPORTED,
        APP_SUPPORTED,
        APP_SUPPORTED_WITH_WARNING;

        /**
         * Convert an int value from the "appsupportlevel" attribute into an AppSupportLevel.
         *
         * @param value  The int value of the attribute.
         * @return       The AppSupportLevel, or null for an unknown value.
         */
        public static AppSupportLevel convert(int value) {
            switch (value) {
                case 0:  return APP_UNSUPPORTED;
                case 1:  return APP_SUPPORTED;
                case 2:  return APP_SUPPORTED_WITH_WARNING;
            }
            return null;
        }
    }

    /**
     * An enumeration of the possible errors that can be encountered when the login parameters are
     * being validated.
     */
    public enum Error {
        USERNAME_EMPTY,
        USERNAME_INVALID,
        PASSWORD_EMPTY,
        PASSWORD_INVALID
    }
}
