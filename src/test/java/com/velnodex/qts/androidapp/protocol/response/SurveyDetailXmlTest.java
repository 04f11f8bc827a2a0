/*
 * Encodes a text containing &, <, >, double and single quotes with XMLUtil.encode. It places the
 * result in a survey name attribute and in four element texts, and parses the reply with
 * SurveyDetailResponse. All five values must come back equal to the original, so the encoding and
 * the parser's unescaping must stay inverse for both attribute values and element content.
 */
package com.velnodex.qts.androidapp.protocol.response;

import static org.junit.Assert.assertEquals;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.xml.XMLUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The detail reply parser and XMLUtil agree: texts escaped as XML come out as they were meant. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SurveyDetailXmlTest {

    @Test
    public void textsWithMarkupCharactersComeOutUnescaped() {
        // Every character that has a meaning in XML markup appears at least once.
        String text = "Fish & Chips <\"menu\"> 'today'";
        // The encoded text also sits inside a double-quoted attribute, so the reply only parses if
        // the double quote is escaped.
        String xml = XMLUtil.encode(text);
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><resultcode>8</resultcode>"
                + "<survey id=\"7\" name=\"" + xml + "\" state=\"1\" orientation=\"1\" lastmodified=\"1\">"
                + "<element id=\"1\" type=\"1\" subtype=\"9\" position=\"1\"><description>" + xml + "</description>"
                + "<answers><value id=\"1\">" + xml + "</value></answers></element>"
                + "<endscreen type=\"0\"><endscreentitle>" + xml + "</endscreentitle>"
                + "<endscreendescription>" + xml + "</endscreendescription></endscreen>"
                + "</survey></response>";

        SurveyDetailResponse detail = new SurveyDetailResponse(AppHost.startApplication(null), "surveyor");
        detail.parseXmlData(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));

        // The result code is checked first to confirm the reply was read at all.
        assertEquals(8, detail.getResultcode());
        assertEquals(text, detail.survey.getName());
        assertEquals(text, detail.surveyElementList.get(0).getDescription());
        assertEquals(text, detail.surveyElementAnswerList.get(0).getValue());
        assertEquals(text, detail.endScreens.get(0).getTitle());
        assertEquals(text, detail.endScreens.get(0).getDescription());
    }
}
