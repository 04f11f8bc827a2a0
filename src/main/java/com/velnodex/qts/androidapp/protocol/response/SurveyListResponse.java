/*
 * Parses a survey-list XML reply into a list of SurveyBasicData holding each survey's id,
 * heartbeat interval and last-modified time, and records the plan id given by the first plan tag.
 * Every survey tag in the document adds one entry in document order. An exception sets XMLERROR
 * but keeps the entries added before the failure.
 */
package com.velnodex.qts.androidapp.protocol.response;

import android.util.Log;

import com.velnodex.qts.androidapp.data.dao.SurveyBasicData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SurveyListResponse extends ResponseHandler {
	/**
	 * Filled only by parseXmlData; empty until then, never null.
	 */
	private List<SurveyBasicData> surveyList;
	
	public List<SurveyBasicData> getSurveyList() {
		return surveyList;
	}

	/**
	 * Failure values stand unless the catch block replaces them with XMLERROR.
	 */
	public SurveyListResponse() {
		resultCode = SURVEYLIST_FAIL;
		resultDescription = "Survey list response parser failed.";
		surveyList = new ArrayList<SurveyBasicData>();	
	}
	
		
	@Override
	public void parseXmlData(InputStream in) {
		try {
			// Parse the incoming XML socument
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// If the parser rejects either feature, parsing goes on with its default entity
			// handling.
			try {
				// keep external entities out of the parsed document
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(in);
			
			// Handle the document
			setResultData(dom);
			
			// Get the plan type from the result
			Node planNode = dom.getElementsByTagName("plan").item(0);
			if (planNode != null) {
				String planTypeId = getAttribute("id", planNode.getAttributes());
				if (planTypeId != null && !planTypeId.isEmpty()) {					
					// parseInt throws on text such as "pro", which aborts the parse before any
					// survey is read.
					setPlan(Integer.parseInt(planTypeId));
				}
			}
			
			NodeList nl = dom.getElementsByTagName("survey");
			for (int i = 0; i < nl.getLength(); ++i) {
				Node survey_node = nl.item(i);
				String sUid = getAttribute("id", survey_node.getAttributes());
				// Integer.decode reads "0x1F" as 31 and "010" as 8; a missing id throws and stops
				// the loop, keeping earlier entries.
				final int  uid =Integer.decode(sUid);
				
		    	final String heartBeatIntervalStr = getAttribute("heartbeatInterval",survey_node.getAttributes());
		    	// A missing or empty interval gives 0.
		    	final int heartbeatInverval = ((heartBeatIntervalStr!=null && !heartBeatIntervalStr.isEmpty()) ? Integer.valueOf(heartBeatIntervalStr) : 0);
				
				String strLastMod = getAttribute("lastmodified", survey_node.getAttributes());
			    long lastMod = 0;
			    try {
			    	// A missing or non-numeric value leaves lastMod at 0 instead of aborting the
			    	// parse.
			    	lastMod = Long.valueOf(strLastMod);
			    } catch (Exception ex) {
			    	// keep 0 when the value is missing or not a number
			    }
			    
 
			    surveyList.add(new SurveyBasicData(uid, heartbeatInverval, lastMod));
				
			    Log.d("SurveyListResponse", "surveyId:" + sUid + ", lastMod:" + strLastMod);
			}
			
		}
		catch (Exception ex) {
			// The description records the code held before XMLERROR replaces it.
			resultDescription = "Unable to parse XML (Error code " + resultCode + " )";
			resultCode = XMLERROR;
			Log.e("SurveyListResponse", resultDescription, ex);
		}
		
	}
}
