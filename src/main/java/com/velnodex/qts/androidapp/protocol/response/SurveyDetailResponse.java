/*
 * Parses a survey-detail XML reply into public fields that a caller reads after parseXmlData
 * returns: one Survey, its metadata items, its elements and answers, its start and end screens,
 * and a list of images to download. parseXmlData walks the DOM in a fixed order: survey
 * attributes, then metadata, then elements with their answers, then screens through parseScreen.
 * Only after that does it link each answer to its next element through elementMap, so an answer
 * can point at an element that appears later in the XML. The Survey built first is handed to every
 * element, answer and screen, and is used to find where images are saved. Any exception ends the
 * parse with XMLERROR, and whatever was already added to the lists stays there.
 */
package com.velnodex.qts.androidapp.protocol.response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.data.dao.SurveyEndScreen;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaData;
import com.velnodex.qts.androidapp.enums.SurveyOrientation;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.xml.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SurveyDetailResponse extends ResponseHandler {
	
	/**
	 * Used only to resolve the survey image directory in which downloaded images are saved.
	 */
	private Context context;
	public Survey survey;
	public List<SurveyMetaData> surveyMetaDataList = new ArrayList<SurveyMetaData>();
	public List<SurveyElement> surveyElementList = new ArrayList<SurveyElement>();
	public List<SurveyElementAnswer> surveyElementAnswerList = new ArrayList<SurveyElementAnswer>(); 
	public List<SurveyEndScreen> endScreens = new ArrayList<SurveyEndScreen>();
	/**
	 * Nothing in this class fills this map.
	 */
	public SparseArray<SparseIntArray> answerToNextElementMap = new SparseArray<SparseIntArray>();
	/**
	 * Images queued for download, each holding the source URL, the target directory and the file
	 * name, gathered from the background, logo, picture answers and screens.
	 */
	public List <ImageFilePath> files = new ArrayList<ImageFilePath>();
	/**
	 * Images whose last path component contains this text are not queued.
	 */
	private final String AMAZON_S3_SUFFIX = "s3.amazonaws.com";
	
	/**
	 * Maps an element's getElementPosition() value to that element's index in surveyElementList,
	 * so answers can be linked after every element has been read.
	 */
	private HashMap<Integer, Integer> elementMap = new HashMap<Integer, Integer>();
	
	/**
	 * Starts with failure values; within this class only the catch block replaces them, and it
	 * does so with XMLERROR.
	 */
	public SurveyDetailResponse(Context context, String username) {
		resultCode = SURVEYDETAIL_FAIL;
		resultDescription = "Survey detail response parser failed.";
		
		this.context = context;
		this.username = username;
	}

	@Override
	public void parseXmlData (InputStream in) {
		try {
			// Parse the incoming XML socument
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// If the parser rejects either feature, the exception is swallowed and parsing goes on
			// with the factory's default entity handling.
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
			
			NodeList nl = dom.getElementsByTagName("survey");
			// Only the first survey node is read; if there is none, survey stays null and is still
			// passed to the elements and screens.
			if(nl.getLength() > 0) {
				Node survey_node = nl.item(0);
				survey = new Survey();
				// Integer.decode reads "0x" and "#" hex prefixes and a leading 0 as octal, so
				// "010" gives 8; a missing id throws and sends the whole parse to the catch block.
				final int surveyId = Integer.decode(getAttribute("id", survey_node.getAttributes()));
				survey.setSurveyId(surveyId);
				
				final String heartBeatIntervalStr = getAttribute("heartbeatInterval", survey_node.getAttributes());
				// A missing or empty interval gives 0; "30" gives 30, read as decimal by valueOf.
				int heartbeatInverval = ((heartBeatIntervalStr!=null && !heartBeatIntervalStr.isEmpty()) ? Integer.valueOf(heartBeatIntervalStr) :0);
				
				survey.setHeartBeatInvterval(heartbeatInverval);
				survey.setUsername(username);
				
				String strLastMod = getAttribute("lastmodified", survey_node.getAttributes());
				// Long.valueOf throws on a missing or non-numeric value, which aborts the rest of
				// the parse.
				survey.setLastModified(Long.valueOf(strLastMod));
				String name = getAttribute("name", survey_node.getAttributes());
				survey.setName(XMLUtil.decode(name));
											
				int state = Integer.decode(getAttribute("state", survey_node.getAttributes()));
				survey.setState(state);
				
				if (getAttribute("orientation", survey_node.getAttributes()) != null){
					// When the attribute is absent, the orientation stays at whatever default
					// Survey holds.
					int orientation = Integer.decode(getAttribute("orientation", survey_node.getAttributes()));
					survey.setOrientation(orientation);
				}
				
				// if survey orientation is not portrait (i.e. landscape), parse the background image url
				// else ignore the background field
				if(survey.getOrientation()!= SurveyOrientation.PORTRAIT.getId()) {
					String background = getAttribute("background", survey_node.getAttributes());
					survey.setBackground(background);
					
					// Any background that is not one of the listed built-in theme file names is
					// queued for download.
					if (background!=null && !background.isEmpty()){
						String filename = FileUtil.getLastPathComponent(background);
						Log.d("SurveyDetailResponse", "filename:" + filename );

						if (!filename.contains(AMAZON_S3_SUFFIX)){			// checks whether the string contains amazon s3 suffix
							String savePath = FileUtil.getSurveyImagesDirectory(survey, context);
							Log.d("SurveyDetailResponse", "savePath:"+savePath);

							// These five file names are not downloaded, though setBackground above
							// still stores the URL.
							if (!filename.equals("default-bg-v2.jpg") && !filename.equals("qts-themebg-binary-graph.jpg")  
									&& !filename.equals("qts-themebg-dot-wave.jpg") && !filename.equals("qts-themebg-icon-pattern.jpg")
									&& !filename.equals("qts-themebg-trianglify.jpg") ){
								files.add(new ImageFilePath(background, savePath, filename));
							}
						}

					}
				
					String logo = null;
					// Only read for non-portrait surveys.
					if (getAttribute("logo", survey_node.getAttributes()) != null) {
						logo = getAttribute("logo", survey_node.getAttributes());
						survey.setLogoImage(logo);
						
						if (logo !=null && !logo.isEmpty()) {
							// replace the local development host with its address
							logo = logo.replace("dev-host.example", "192.168.1.127");
	
							String filename = FileUtil.getLastPathComponent(logo);
							Log.d("SurveyDetailResponse", "filename:" + filename);
							if (!filename.contains(AMAZON_S3_SUFFIX)){			// checks whether the string contains amazon s3 suffix			
								String savePath = FileUtil.getSurveyImagesDirectory(survey, context);
								Log.d("SurveyDetailResponse", "savePath:"+savePath);
			
								files.add(new ImageFilePath(logo, savePath, filename));
							}
						}

					}
				}
				
				// if survey requires a pin to access, parse the pin number
				// else ignore the pin field
				if (getAttribute("pin", survey_node.getAttributes()) != null) {
					String pin = getAttribute("pin", survey_node.getAttributes());
					survey.setPin(pin);
				}
				
				// if a survey has timeout value, parse it
				// else ignore the timeout field
				if (getAttribute ("timeout", survey_node.getAttributes()) != null) {
					int timeOut = Integer.decode(getAttribute ("timeout", survey_node.getAttributes()));
					survey.setTimeout(timeOut);
				}
				
				// read the theme colours
				String strTextColour = getAttribute("textcolour", survey_node.getAttributes());				
				survey.setTextColour(strTextColour);
				
				String strBtnTextColour = getAttribute("btntextcolour", survey_node.getAttributes());
				survey.setBtnTextColour(strBtnTextColour);
				
				String strBtnBgColour = getAttribute("btnbgcolour", survey_node.getAttributes());
				survey.setBtnBgColour(strBtnBgColour);
				
				boolean isOnetime = true;
				String strOnetime = getAttribute("onetime", survey_node.getAttributes());
				// Only a value above zero makes the survey one-time: "1" gives true, while "0" or
				// a missing attribute gives false.
				if(strOnetime != null && Integer.decode(strOnetime)> 0) {
					isOnetime = true;
				} else {
					isOnetime = false;
				}
				survey.setOnetime(isOnetime);
				
				String strSurveyLanguage = getAttribute("surveylanguage",survey_node.getAttributes());
				survey.setSurveyLanguage(XMLUtil.decode(strSurveyLanguage));
				
				Log.d("SurveyDetailResponse", "surveyId:" + surveyId + ", lastMod:" + strLastMod);
			}
			
			
			// parse meta data
			
			  NodeList meta_nl = dom.getElementsByTagName("metadatum");
			  // getElementsByTagName matches "metadatum" at any depth, in document order.
			  for (int i = 0; i < meta_nl.getLength(); i++) {
				  Node meta_node = meta_nl.item(i);
				  SurveyMetaData metaData = new SurveyMetaData();
				  
				  int metaDataId = Integer.decode(getAttribute ("id", meta_node.getAttributes()));
				  metaData.setMetaDataId(metaDataId);

				  metaData.setName(getAttribute("name", meta_node.getAttributes()));

				  // Each item starts with an empty value rather than null.
				  metaData.setValue("");
				  
				  surveyMetaDataList.add(metaData);
			  }
			  
			 
			// parse element
			NodeList element_nl = dom.getElementsByTagName("element");
			// Every "element" tag anywhere in the document becomes a SurveyElement, in document
			// order.
			for (int i = 0; i < element_nl.getLength(); ++i) {
				Node element_node = element_nl.item(i);
				SurveyElement element = new SurveyElement(survey);
				
				final int surveyElementId = Integer.decode(getAttribute("id", element_node.getAttributes()));
				element.setSurveyElementId(surveyElementId);
				element.setType(Integer.decode(getAttribute("type", element_node.getAttributes())));
				element.setSubType(Integer.decode(getAttribute("subtype", element_node.getAttributes())));
				
				//single/multi choice direction				
				String directionStr = getAttribute("direction", element_node.getAttributes());
				// Uses valueOf, so "010" is read as decimal 10, unlike the decode calls around it.
				if (!TextUtils.isEmpty(directionStr)) {
					element.setDirection(Integer.valueOf(directionStr));
				}
				
				String mandatory = getAttribute("mandatory", element_node.getAttributes());
				// Only the exact string "1" makes the element mandatory; "true", "0" and a missing
				// attribute all give false.
				element.setMandatory(mandatory != null ? mandatory.equals("1") : false);
				
				String showText = getAttribute("showtext", element_node.getAttributes());
				element.setShowText(showText != null && !showText.equals("") && showText.equals("1") ? true : false);
				
				//random order of options;
				String randomStr=getAttribute("randomize",element_node.getAttributes());
				// Same rule as showtext: only "1" enables random option order.
				boolean random = (!TextUtils.isEmpty(randomStr) && !randomStr.equals("0") && randomStr.equals("1")) ? true : false;
				element.setRandom(random);				
				
				
				String expr = getAttribute("expr", element_node.getAttributes());
				element.setExpression(expr);

				Node[] des_node = getChildElementsByTagName(element_node, "description");
				
				// set the description for element
				if (des_node.length > 0) {
					String desc = des_node[0].getTextContent();
					element.setDescription(XMLUtil.decode(desc));
				}
				
				final String elementPositionString=getAttribute("position", element_node.getAttributes());
				// A missing position becomes 0.
				element.setPosition(elementPositionString != null ? Integer.decode(getAttribute("position", element_node.getAttributes())) : 0);
				
				//parse the value of answers
				Node[] answersNodes = getChildElementsByTagName(element_node, "answers");
				// Only "value" children of the first "answers" child are read; an element with no
				// "answers" gets no answers.
				Node answers[] = answersNodes.length > 0 ? getChildElementsByTagName(answersNodes[0], "value") : new Node[0];
				for (int k = 0; k < answers.length; k++) {
					Node answer = answers[k];
					SurveyElementAnswer ans = new SurveyElementAnswer(survey, element);
					
					ans.setSurveyElementAnswerId(Integer.decode(getAttribute("id", answer.getAttributes())));
					ans.setSurveyElement(element);
					ans.setSurveyElementId(surveyElementId);
					
					// The answer text is the value of the first child node; an empty value tag
					// leaves the value unset.
					if (answer.getChildNodes().item(0) != null) {
						ans.setValue(XMLUtil.decode(answer.getChildNodes().item(0).getNodeValue()));	
					}
					
					if(getAttribute("minchars", answer.getAttributes())!=null) {
						ans.setMinChars(Integer.decode(getAttribute("minchars", answer.getAttributes())));
					}
					
					if (getAttribute("maxchars", answer.getAttributes())!=null) {
						// maxchars is decoded as a Long, while minchars is decoded as an int.
						ans.setMaxChars(Long.decode(getAttribute("maxchars", answer.getAttributes())));
					}

					String picChoiceImgUrl = getAttribute("image", answer.getAttributes());
					// parse image url
					
					if (picChoiceImgUrl!=null && !picChoiceImgUrl.isEmpty()){
						String filename = FileUtil.getLastPathComponent(picChoiceImgUrl);
						Log.d("SurveyDetailResponse", "filename:" + filename );
						
						if (!filename.contains(AMAZON_S3_SUFFIX)){			// checks whether the string contains amazon s3 suffix
							String savePath = FileUtil.getSurveyImagesDirectory(survey, context);
							Log.d("SurveyDetailResponse", "savePath:"+savePath);
							
							String picChoiceImgLocalUri = savePath + "/" + filename;
							files.add(new ImageFilePath(picChoiceImgUrl, savePath, filename));

							// use the local file name in place of the image url
							ans.setImage(FileUtil.getLastPathComponent(picChoiceImgLocalUri));
						} 
					}
					
					String strNextElementId = getAttribute("nextelementid", answer.getAttributes());
					
					// gather nextSurveyElementId
					int nextElementId = 0; // default when the attribute is missing or not a number
					try{
					    // Integer.valueOf throws on null or text such as "end", and the catch
					    // keeps 0, so a bad id never aborts the parse.
					    nextElementId = Integer.valueOf(strNextElementId);
					}catch (Exception e){
						// do nothing
					}
					ans.setNextSurveyElementId(nextElementId);
					
					surveyElementAnswerList.add(ans);					
				}
				
				// the next elements of the answers are assigned once all elements have been parsed
				
				surveyElementList.add(element);
				// map the element position to its index in the list
				elementMap.put( element.getElementPosition(), surveyElementList.size()-1);
			}
			
			
			// parse screens
			SurveyEndScreen startScreen = parseScreen(dom.getElementsByTagName("startscreen"), 1);
			if(startScreen != null) {
				endScreens.add(startScreen);
			}
			
			SurveyEndScreen endScreen = parseScreen(dom.getElementsByTagName("endscreen"), 0);
			if (endScreen != null) {
				endScreens.add(endScreen);
			}
			
			
			// assign nextSurveyElement of answers
			for (SurveyElementAnswer answer : surveyElementAnswerList){
					final int nextSurveyElementId = answer.getNextSurveyElementId();
					if (elementMap.containsKey(nextSurveyElementId)){
						SurveyElement nextElement = surveyElementList.get(elementMap.get(nextSurveyElementId));
						answer.setNextSurveyElement(nextElement);					
					}				
			}
		}
		catch (Exception ex) {
			// The description is built before the code changes, so it carries the code held before
			// XMLERROR.
			resultDescription = "Unable to parse XML (Error code " + resultCode + " )";
			resultCode = XMLERROR;
			Log.e("SurveyDetailResponse", resultDescription, ex);
		}
	}
	
	/**
	 * Builds a screen from the first node in screenList, with type 1 for a start screen and 0 for
	 * an end screen; the type picks the child tag names. Returns null when the list is empty. It
	 * reads the survey field, so it must run after the survey node has been parsed.
	 */
	private SurveyEndScreen parseScreen(NodeList screenList, int type)
	{
		if (screenList.getLength() > 0) {
			SurveyEndScreen screen = null;
			Node screenNode = screenList.item(0);
			screen = new SurveyEndScreen();
			screen.setScreenType(type);
			
			// button text of start screen
			Node[] buttonTextNodes;
			// Only start screens have a button text.
			if(type == 1) {
				buttonTextNodes = getChildElementsByTagName(screenNode, "startscreenbutton");
				if (buttonTextNodes!=null && buttonTextNodes.length >0) {
					String btnTxt = buttonTextNodes[0].getTextContent();
					screen.setButtonText(XMLUtil.decode(btnTxt));
				}
			}
			
			// screen type as given in the xml
			int screenType = Integer.decode(getAttribute("type", screenNode.getAttributes()));
			screen.setType(screenType);
			
			String timeout = getAttribute("timeout", screenNode.getAttributes());
			
			// An empty or missing timeout leaves the screen's timeout at its default.
			if (!TextUtils.isEmpty(timeout)) {
				screen.setTimeout(Integer.decode(timeout));
			}
			
			// Set the title for the screen
			Node[] titleNode;
			if (type == 0) {	// end screen 
				titleNode = getChildElementsByTagName(screenNode, "endscreentitle");
			} else {									// start screen
				titleNode = getChildElementsByTagName(screenNode, "startscreentitle");
			}
			
			if (titleNode.length > 0) {
				String title = titleNode[0].getTextContent();
				screen.setTitle(XMLUtil.decode(title));
			}
			
			// set description for the screen
			Node[] descNode;
			if (type == 0) {	// end screen
				descNode = getChildElementsByTagName(screenNode, "endscreendescription");
			} else {									// start screen
				descNode = getChildElementsByTagName(screenNode, "startscreendescription");
			}
			if (descNode.length > 0) {
				String desc = descNode[0].getTextContent(); 
				screen.setDescription(XMLUtil.decode(desc));
			}
			
			// set image url for the screen
			Node[] imgUrlNode;
			if (type == 0) {	// end screen
				imgUrlNode = getChildElementsByTagName(screenNode, "endscreenimageurl");
			} else {									// start screen
				imgUrlNode = getChildElementsByTagName(screenNode, "startscreenimageurl");
			}
			
			if (imgUrlNode.length > 0) {
				String strImgUrl = XMLUtil.decode(imgUrlNode[0].getTextContent());
				screen.setImageURL(strImgUrl);
				
				// set the background colour for the screen
				String strBgcolor = getAttribute("backgroundcolour", imgUrlNode[0].getAttributes());
				if (!TextUtils.isEmpty(strBgcolor)) {
					screen.setBackgroundColour(strBgcolor);
				}
				
				// parse image url
				if (strImgUrl!=null && !strImgUrl.isEmpty()){
					String filename = FileUtil.getLastPathComponent(strImgUrl);
					
					// Unlike the survey background, screen images have no list of built-in names
					// that are skipped.
					if (!filename.contains(AMAZON_S3_SUFFIX)){			// checks whether the string contains amazon s3 suffix						
						String savePath = FileUtil.getSurveyImagesDirectory(survey, context);
						files.add(new ImageFilePath(strImgUrl, savePath, filename));
					} 
					
				}
			}
			screen.setSurvey(survey);	// set the relationship between screen and survey
			
			return screen;
		}
		else 
		{
			return null;
		}

	}

}
