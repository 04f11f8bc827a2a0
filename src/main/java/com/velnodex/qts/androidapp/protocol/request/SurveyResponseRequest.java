package com.velnodex.qts.androidapp.protocol.request;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import com.j256.ormlite.dao.ForeignCollection;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.config.ConfigManager;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaDataResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.enums.SurveyElementSubType;
import com.velnodex.qts.androidapp.utils.ImageUtil;
import com.velnodex.qts.androidapp.xml.XMLDocument;
import com.velnodex.qts.androidapp.xml.XMLElement;
import com.velnodex.qts.androidapp.xml.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * SurveyResponseRequest creates the request to send a single survey response to the server
 */
public class SurveyResponseRequest {
	
	private static final String TAG = SurveyResponseRequest.class.getCanonicalName();

	/**	Rate to compress photos to be sent to the database. */
	public static final int COMPRESSION_VALUE_START = 95;
	/** Amount to reduce compression rate by if initial amount does not meet size limit */
	public static final int COMPRESSION_VALUE_DECREMENT = 5;
	/** Maximum allowable raw size of photo before uploading to server */
	public static final int MAX_BYTES_PHOTO = 999500;

	private static final int DATABASE_EXTRACTION_CHUNK_LENGTH = 500000;
	private static final String DATABASE_LOCATION_PATH = "/data/data/com.velnodex.qts.androidapp/databases/qtsandroid.db";
	
	public static final String FLAG_XML_RECOMPILATION = "re-run";

	/**
     * Construct the actual request.
     */
    public static String getRequestForResponse(SurveyResponse response, Context context)
    {
    	Survey survey = response.getSurvey();
    	
        // Get the pieces of the request out of their objects        
        String surveyIdString = Integer.toString(survey.getSurveyId());
        String sendAttempts = Integer.toString(response.getSendAttempts());
        String latitude = Double.toString(response.getLatitude());
        String longitude = Double.toString(response.getLongitude());
        long dateCollected = response.getDateCollected();
        
        // Create the XMLElements
        XMLElement datacollection = new XMLElement("datacollection");
        XMLElement surveyresponse = new XMLElement("surveyresponse");
        surveyresponse.addAttributeName("id", surveyIdString);
        surveyresponse.addAttributeName("date", Long.toString(dateCollected));
        if (response.getDateStarted() > 0) {
	        surveyresponse.addAttributeName("started", Long.toString(response.getDateStarted()));
        }
        surveyresponse.addAttributeName("lastmodified", Long.toString(survey.getLastModified()));
        surveyresponse.addAttributeName("sendattempts", sendAttempts);
        surveyresponse.addAttributeName("latitude", latitude);
        surveyresponse.addAttributeName("longitude", longitude);
        surveyresponse.addAttributeName("version", ConfigManager.getAppVersionName(context));
        surveyresponse.addAttributeName("completionstatus", Integer.toString(response.getCompletionStatus()));
        
        ForeignCollection<SurveyMetaDataResponse> metaDataResponses = response.getMetaDataForResponse();
        ForeignCollection<SurveyElementResponse> surveyElementResponses = response.getSurveyElementResponseList();
        
        //refresh to get rid of stale data
    	XMLElement metadata, surveyElementResponse;
    	
		try {
	    	if (metaDataResponses != null) {
				metaDataResponses.refreshCollection();
		
				for (SurveyMetaDataResponse metaDataResponse : metaDataResponses) {
		        	metadata = new XMLElement("metadatum");
		        	metadata.addAttributeName("id", Integer.toString(metaDataResponse.getSurveyMetaData().getMetaDataId()));
		        	metadata.setContent(XMLUtil.encode(metaDataResponse.getValue()));
		        	surveyresponse.addChild(metadata); 
				}
	    	}

			if (surveyElementResponses != null) {
		    	surveyElementResponses.refreshCollection();
				
				for (SurveyElementResponse elementResponse : surveyElementResponses ) {
			    	// make sure the element is a question and NOT a page break
			    	SurveyElement question = elementResponse.getQuestionForResponse();
		        	if (question.getType() == ElementConstants.ELEMENTTYPE_QUESTION) {
		                // Get the pieces out of the response element
		                String questionId = Integer.toString(question.getSurveyElementId());
		                surveyElementResponse = new XMLElement("response");
		                surveyElementResponse.addAttributeName("id", questionId);
		                surveyElementResponse.addAttributeName("subtype", Integer.toString(question.getSubType()));
		        		surveyElementResponse.addAttributeName("position", Integer.toString(question.getPosition()));
		                
		                String value = elementResponse.getValue();
		                
		                // If a photo question conduct compression check (if value is too large)
		                if(value != null && question.getSubType() == ElementConstants.ELEMENTSUBTYPE_PHOTO) {
		                	
		                	// First pass method of determining if photo requires compression
		                	if(value.length() > 100000) {
			                	//decode the image into a bitmap
			                    Bitmap originalImg = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(value.getBytes(), Base64.DEFAULT)));
			    				
			    				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			    				originalImg.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);
			    				
			    				value = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
		                	}
		                }
		                
		                // Create the response value content and attach it to the question
		                surveyElementResponse.setContent(XMLUtil.encode(value));
		                surveyresponse.addChild(surveyElementResponse);
		            }
				}
			}
		} catch (Exception ex) {
		
			Log.d(TAG, String.valueOf(ex.getMessage()));
			Log.d(TAG, "Exception Triggered, trying to reduce size of stored images in database");
			
			if(SurveyResponseRequest.reduceLargeImageResponseValues()) {
				return SurveyResponseRequest.FLAG_XML_RECOMPILATION;
			}
			throw new RuntimeException(ex);
		}
		
        datacollection.addChild(surveyresponse);

        // Create the XML Document
        XMLDocument xmldoc = new XMLDocument("1.0", "UTF-8");
        xmldoc.setRoot(datacollection);
        
        return xmldoc.toXmlString();
    }
    
    /**
     * Compresses the photo string values and outputs response to correct row on SurveyElementResponse sql cipher db.
     */
    public static Boolean reduceLargeImageResponseValues () {
		Boolean reduced = false;
		int rowId, rqid, rvid, subType, state, updatedRows;
		SparseIntArray largeImageRows = new SparseIntArray();
		
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DATABASE_LOCATION_PATH, "<DATABASE_KEY>", null);       

        try {
        // Determine rows with a length() of their value field greater than 500,000
		Cursor countLargeImages = db.rawQuery("SELECT id, length(value) as len, questionForResponseId, responseForValueId FROM SurveyElementResponse WHERE length(value) > 500000", new String[0]);
		try {
		Log.d(TAG, "Number of responses with value over 1mb: " + countLargeImages.getCount());
		
		if (countLargeImages.moveToFirst()) {
			do {
				//get row id from surveyelementresponse table.
				rowId = countLargeImages.getInt(countLargeImages.getColumnIndex("id"));
				int intLen = countLargeImages.getInt(countLargeImages.getColumnIndex("len"));
				rqid = countLargeImages.getInt(countLargeImages.getColumnIndex("questionForResponseId"));
				rvid = countLargeImages.getInt(countLargeImages.getColumnIndex("responseForValueId"));
				
				// check subType
				subType = -1;
				Cursor subtypeCursor = db.rawQuery("SELECT subType FROM SurveyElement WHERE id = ?", new String[] {String.valueOf(rqid)});
				try {
					if (subtypeCursor.moveToFirst()) {
						subType = subtypeCursor.getInt(subtypeCursor.getColumnIndex("subType"));
					}
				} finally {
					subtypeCursor.close();
				}
				
				// check state of the parent survey response
				state = -1;
				Cursor stateCursor = db.rawQuery("SELECT state FROM SurveyResponse WHERE id = ?", new String[] {String.valueOf(rvid)});
				try {
					if (stateCursor.moveToFirst()) {
						state = stateCursor.getInt(stateCursor.getColumnIndex("state"));
					}
				} finally {
					stateCursor.close();
				}
				
				
				// if the parent question is of photo subtype then add the returned row id to sparse array
				if (subType == SurveyElementSubType.PHOTO.getId() && state == SurveyConstants.SURVEYRESPONSESTATE_UNSENT) {
					largeImageRows.append(rowId, intLen);
				}
				
			} while (countLargeImages.moveToNext());
		}
		} finally {
			countLargeImages.close();
		}
		
		for (int i = 0; i< largeImageRows.size(); i++) {
			rowId = largeImageRows.keyAt(i);
			
			// Chunk queries needed to extract value of large image responses 
			String imageValue = "";
			int offset = 0, length = largeImageRows.get(rowId);
			StringBuilder base64 = new StringBuilder(length);
			
			// Use substring function and increments of 500,000 to extract large base 64 image strings
			do {
				Cursor retrieveLargeImageValue = db.rawQuery("SELECT substr(value, ?, ?) AS substring FROM SurveyElementResponse WHERE id = ?;", new String[] {String.valueOf(offset+1), String.valueOf(SurveyResponseRequest.DATABASE_EXTRACTION_CHUNK_LENGTH), String.valueOf(rowId)});				
				try {
				if (retrieveLargeImageValue.moveToFirst()) {
					do {
						imageValue = retrieveLargeImageValue.getString(retrieveLargeImageValue.getColumnIndex("substring"));
						base64.append(imageValue);
					} while (retrieveLargeImageValue.moveToNext());
				}
				} finally {
					retrieveLargeImageValue.close();
				}
				offset += SurveyResponseRequest.DATABASE_EXTRACTION_CHUNK_LENGTH;
			}
			while (offset < length);

			//Apply compression to large base 64 encoded images. Repeated attempts to compress until threshold is reached. 
			String fullBase64 = base64.toString();
			String compressedBase64 = fullBase64;
			int compressValue = COMPRESSION_VALUE_START;
			
			int rawByteSize = getByteSizeFromStringLength(compressedBase64.length());
			
			while (rawByteSize > MAX_BYTES_PHOTO && compressValue >= 0) {
				
				// attempt reduction of string length of encoded bitmap with the compression value. 
				compressedBase64 = ImageUtil.encodedImageToStringCustomCompression(fullBase64, compressValue);
				rawByteSize = getByteSizeFromStringLength(compressedBase64.length());
				compressValue -= COMPRESSION_VALUE_DECREMENT;
				
			}

			// Use content value update to commit compressed photo to surveyelementresponse. setup the row containing the value we want to update.
			ContentValues valueToModify = new ContentValues();
			
			// Add the new modified photo to the row and update the db.
			valueToModify.put("value", compressedBase64);
			updatedRows = db.update("SurveyElementResponse", valueToModify, "id = ?", new String [] {String.valueOf(rowId)});
			Log.d(TAG, "Successfully updated image in database row? Following value should be (1) -> " + updatedRows);
			
			//The method returns true if it reduced/compressed the length of a response. 
			reduced = true;
			
		}
		} finally {
			db.close();
		}
		return reduced;
	}
    
    
    // Determine the byte size of a string (character sequence) from its length.
    private static int getByteSizeFromStringLength(int len)
    {
    	int bits = len*2 + 45;
    	int bytes = bits/8;
    	return bytes*8;
    }
    
}
