/*
 * Handles the server's reply to a survey-response upload: the constructor presets a failure
 * result, and parseXmlData parses the stream into a DOM document stored through setResultData, or
 * on any exception switches the result to XMLERROR.
 */
package com.velnodex.qts.androidapp.protocol.request;

import android.util.Log;

import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * This is the response handler for sending survey responses.
 */

public class SurveyResponseResponse extends ResponseHandler  {

    private static final String TAG = "SurveyResponseResponse";

    public SurveyResponseResponse()
    {
        // Failure is the default, so a reply that is never parsed still reports a failed send.
        resultCode = SURVEYRESPONSE_FAIL;
        resultDescription = "Sending of the survey response failed.";
    }

    @Override
    public void parseXmlData(InputStream xmlData)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            setResultData(db.parse(xmlData));
        }
        catch (Exception e)
        {
            // Built before resultCode is overwritten, so the message keeps the code held when
            // parsing failed.
            String desc = "Unable to parse XML (Error code "+resultCode+" )";
            resultCode = XMLERROR;
            resultDescription = desc;
            Log.e(TAG, desc, e);
        }
    }
}
