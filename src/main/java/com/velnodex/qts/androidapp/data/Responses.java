/*
 * Holds the answers given during one run of a survey, keyed by survey element id, together with
 * the start time, the last known location, the list of seen elements and cached answer orderings.
 * Answers enter through setResponse. When auto-save is on, each change is also mirrored through
 * SaveResponseManager, and saveSubmittedResponsesAndSend completes that stored response and hands
 * its id to SurveyManager for sending. saveResponsesToDB instead builds a new SurveyResponse on an
 * IO thread from copies of the answers and the seen list, writes metadata and element rows through
 * DatabaseHelper, then asks SurveyManager to send it. loadSaveResponse refills the state from an
 * earlier stored response, and reset clears it for a new run.
 */
package com.velnodex.qts.androidapp.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.glidebitmappool.GlideBitmapFactory;
import com.j256.ormlite.dao.ForeignCollection;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.data.dao.SurveyElementResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaData;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaDataResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.utils.DateUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Responses {
    private final Context context;
    /**
     * Obtained lazily in generateSurveyResponse the first time a response is written, then reused.
     */
    private DatabaseHelper db;

    private final Survey
            survey;
    private List<SurveyElement> elements;
    private ForeignCollection<SurveyMetaData> metaData;
    /**
     * Answers keyed by survey element id. It is null when the survey has no element list, which
     * turns setResponse into a no-op and makes hasResponse return false.
     */
    private Map<Integer, String> responseList;
    /**
     * Answer lists stored by setRandomizeAnswer are handed back unchanged by getRandomizeAnswer
     * for the same element id.
     */
    private Map<Integer, List<SurveyElementAnswer>> randomizeAnswers;
    private Location responseLocation;
    /**
     * Start time of the run; 0 means no answer has been set yet since the last reset.
     */
    private long mDate = 0;
    private int numOfQuestionCount = 0;

    /**
     * Gates every write through saveResponseManager made by setResponse, saveUnFinishResponse and
     * saveSubmittedResponsesAndSend.
     */
    private boolean autoSaveEnable;
    private boolean isSaved2DB;
    private SurveyResponse surveyResponse;
    /* Element positions in the order they were seen */
    private List<Integer> seenElement = new ArrayList<>();
    private List<Integer> unSeenElement = new ArrayList<>();

    private SaveResponseManager saveResponseManager;
    /**
     * Set to false by loadSaveResponse and back to true once a submitted response has been sent.
     */
    public boolean newResponse;

    public Responses(Context context, Survey survey) {
        mDate = 0;
        isSaved2DB = false;
        surveyResponse = null;
        autoSaveEnable = false;
        newResponse = true;

        this.context = context;
        this.survey = survey;

        // The manager is created before initResponsesList runs, because that method calls
        // saveResponseManager.reset().
        this.saveResponseManager = new SaveResponseManager(context, survey);
        setSurveyMetadata(survey.getSurveyMetaDataList());
        // Elements must be set before initResponsesList, otherwise responseList would stay null
        // and every answer would be dropped.
        setSurveyElement(survey.getSurveyElementList());
        initResponsesList();
    }

    /**
     * Only the stored response whose id matches is loaded. newResponse still becomes false
     * whenever the survey has a response list, even if no id matches.
     */
    public void loadSaveResponse(int savedResponseId) {
        if (survey.getSurveyResponseList() != null) {
            newResponse = false;
            for (SurveyResponse response : survey.getSurveyResponseList()) {
                if (response.getId() != savedResponseId) continue;

                this.saveResponseManager.setSurveyResponse(response);
                // Subscribing is what runs the touch; it happens on an IO thread and its result is
                // ignored.
                this.saveResponseManager.touchSurveyResponse().subscribeOn(Schedulers.io()).subscribe();
                if (response.getSurveyElementResponseList() != null && elements != null) {
                    for (SurveyElementResponse elementResponse : response.getSurveyElementResponseList()) {
                        int surveyElementId = elementResponse.getQuestionForResponse().getSurveyElementId();
                        // Restores the stored value both into the answer map and onto the matching
                        // element, so the element can show it again.
                        responseList.put(surveyElementId, elementResponse.getValue());
                        for (SurveyElement surveyElement : survey.getSurveyElementList()) {
                            if (surveyElement.getSurveyElementId() == surveyElementId) {
                                surveyElement.setResponseValue(elementResponse.getValue());
                                // Likert items are not added to the seen list, so only their scale
                                // and other elements are recorded as seen.
                                if (surveyElement.getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM)
                                    seenElement.add(surveyElementId);
                                break;
                            }
                        }
                    }
                }
                /* Update list */
                setSurveyElement(survey.getSurveyElementList());
                break;
            }
        }
    }

    public void setAutoSaveOn() {
        autoSaveEnable = true;
    }

    public void addSeenElementPos(int surveyElementId) {
        if (seenElement.contains(surveyElementId)) return;
        seenElement.add(surveyElementId);
    }

    public void removeSeenElementPos(int listInx){
        // Calls List.remove(int), so the argument is a list index, not an element id.
        seenElement.remove(listInx);
    }

    public void removeSeenElementAtIndex(int surveyElementId) {
        // Boxing forces List.remove(Object), so this removes the first entry equal to the id
        // rather than the entry at that index.
        seenElement.remove(Integer.valueOf(surveyElementId));
    }

    public int getSeenElementAtIndex(int index) {
        // Returns -1 for any index outside the list instead of throwing.
        if (index < 0 || index >= seenElement.size()) return -1;
        return seenElement.get(index);
    }

    @Nullable
    public List<SurveyElementAnswer> getRandomizeAnswer(int surveyElementId) {
        if (randomizeAnswers != null && randomizeAnswers.containsKey(surveyElementId)) {
            return randomizeAnswers.get(surveyElementId);
        }
        return null;
    }

    public void setRandomizeAnswer(int surveyElementId, List<SurveyElementAnswer> randList) {
        if (randomizeAnswers == null) randomizeAnswers = new HashMap<>();
        randomizeAnswers.put(surveyElementId, randList);
    }

    public void setSurveyMetadata(ForeignCollection<SurveyMetaData> metaData) {
        this.metaData = metaData;
    }

    public void setSurveyElement(List<SurveyElement> elements) {
        this.elements = elements;
    }

    /**
     * Clears all per-run state and refreshes the location. When elements is null it only nulls
     * responseList and leaves the seen lists and the manager untouched.
     */
    private void initResponsesList() {
        mDate = 0;
        getLastKnownLocation();

        if (elements == null) {
            responseList = null;
            return;
        } else {
            responseList = new HashMap<>();
            randomizeAnswers = new HashMap<>();
            seenElement = new ArrayList<>();
            unSeenElement = new ArrayList<>();
            saveResponseManager.reset();
        }
    }

    public void setResponse(int surveyElementId, String value) {
        if (responseList == null) return;
        // The start time is taken on the first call after a reset, even if that call carries an
        // empty value.
        if (mDate == 0 && responseList.isEmpty()) {
            mDate = DateUtil.getNowLong();
        }

        // An empty value clears the answer: it is removed from the map, from the auto-saved copy,
        // and from every element with that id. An empty value for an element with no answer does
        // nothing.
        if (TextUtils.isEmpty(value)) {
            if (responseList.containsKey(surveyElementId)) {
                responseList.remove(surveyElementId);
                /* remove the response from the saved response too */
                if(autoSaveEnable) saveResponseManager.removeResponse(surveyElementId);

                for (SurveyElement surveyElement : elements) {
                    if (surveyElement.getSurveyElementId() == surveyElementId) {
                        surveyElement.setResponseValue("");
                    }
                }
            }
        } else {
            responseList.put(surveyElementId, value);
            if (autoSaveEnable) {
                // The location is refreshed before each auto-save so the stored response carries
                // the position from the latest answer.
                getLastKnownLocation();
                saveResponseManager.saveResponse(surveyElementId, value, mDate, responseLocation);
            }
        }
    }

    public void saveUnFinishResponse (String responseName) {
        if (autoSaveEnable) saveResponseManager.updateResponseName(responseName).subscribeOn(Schedulers.io()).subscribe();
    }

    public void removeCurrentUnSaveResponse() {
        // The delete runs whether or not auto-save is on.
        saveResponseManager.deleteAllResponse().subscribe();
    }

    public String getResponse(int surveyElementId) {
        if (responseList != null && responseList.containsKey(surveyElementId)) {
            return responseList.get(surveyElementId);
        } else {
            return "";
        }
    }

    /* Only for Debugging */
    public void listResponses () {
        if (responseList == null || responseList.isEmpty()) return;

        for (Integer id : responseList.keySet()) {
            Log.e("Saved response:", "******* " + id + " -> "+ responseList.get(id) + " *******");
        }
    }

    public boolean hasResponse() {
        if (responseList == null) return false;
        else return !responseList.isEmpty();
    }

    public void reset() {
        initResponsesList();
    }

    @SuppressLint("CheckResult")
    public void saveSubmittedResponsesAndSend() {
        if(!autoSaveEnable) return;
        // The seen list is copied so later navigation cannot change what is being completed in the
        // background.
        List<Integer> seenElements = new ArrayList<>(this.seenElement);
        getLastKnownLocation();
        saveResponseManager.completeSavedResponse(seenElements, responseLocation).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(responseId -> {
            Log.e("[REPONSE]", "??????????????????? SEND response after SURVEY FINISHED");
            newResponse = true;
            SurveyManager.INSTANCE.sendResponse(responseId);
        });
    }

    private SurveyResponse.SurveyCompletionStatus hasAnwserAllQuestion(Map<Integer, String> map) {
        if (numOfQuestionCount == 0) {
            List<SurveyElement> list = new ArrayList<>(survey.getSurveyElementList());
            if (list == null || list.isEmpty()) return SurveyResponse.SurveyCompletionStatus.COMPLETE;

            for (SurveyElement element : list) {
                if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) continue;
                numOfQuestionCount++;
            }
        }

        if (map.keySet().size() == numOfQuestionCount) {
            return SurveyResponse.SurveyCompletionStatus.COMPLETE;
        } else {
            return SurveyResponse.SurveyCompletionStatus.INCOMPLETE;
        }
    }

    public void saveResponsesToDB(SurveyResponse.SurveyCompletionStatus completionStatus) {
        // Only published surveys produce stored responses.
        if(survey.getState() != SurveyConstants.SURVEYSTATE_PUBLISHED) {
            return;
        }
        /* Don't add an incomplete response unless at least one answer is given */
        if (completionStatus == SurveyResponse.SurveyCompletionStatus.INCOMPLETE && !hasResponse()) {
            return;
        }
        getLastKnownLocation();
        save2DB(this.seenElement, completionStatus);
    }

    /**
     * The answers, seen list and start date are copied before going to the IO thread. The location
     * is read from the field when the action runs.
     */
    private void save2DB(List<Integer> seenList, SurveyResponse.SurveyCompletionStatus completionStatus) {
        List<Integer> tmpSeenList = new ArrayList<>(seenList);
        Map<Integer, String> tmpResponseList = responseList == null ? new HashMap<>() : new HashMap<>(responseList);
        long tmpDateStarted = mDate;
        Completable.fromAction(() -> {
            SurveyResponse surveyResponse = generateSurveyResponse(tmpResponseList, tmpSeenList,
                    tmpDateStarted, responseLocation, completionStatus);
            Log.e("[REPONSE]", "??????????????????? SEND response after SURVEY FINISHED");
            // A null result (no elements, or no database) skips sending. Exceptions from sending
            // are logged and not passed on.
            if (surveyResponse != null)
                try {
                    Log.e("[REPONSE]", "??????????????????? START SEND response after SURVEY FINISHED");
                    SurveyManager.INSTANCE.sendResponse(surveyResponse.getId());
                } catch (Exception ex) {
                    Log.d("ERROR SEND RESPONSES", String.valueOf(ex.getMessage()));
                }
        }).subscribeOn(Schedulers.io()).subscribe(() -> {});
    }

    protected void getLastKnownLocation() {
        responseLocation = SurveyManager.INSTANCE.appLocationManager.getCurrentLocation();
    }

    @Nullable
    private SurveyResponse generateSurveyResponse(Map<Integer, String> responseList, List<Integer> seenList, long dateStarted, Location location
            , SurveyResponse.SurveyCompletionStatus completionStatus) {
        // Returns null without writing anything when there are no elements or the database helper
        // cannot be obtained.
        if(survey == null || elements == null || elements.size() == 0) {
            return null;
        }

        if (db == null) {
            try {
                db = DatabaseHelper.getInstance(context);
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        SurveyResponse surveyResponse = new SurveyResponse();
        surveyResponse.setSurvey(survey);
        surveyResponse.setState(SurveyConstants.SURVEYRESPONSESTATE_UNSENT);
        surveyResponse.setDateCollected(DateUtil.getNowLong());
        surveyResponse.setDateStarted(dateStarted);

        surveyResponse.setCompletionStatus(completionStatus.getValue());
        // Rounds to six decimals: 12.3456789 becomes 12345678.9, rounds to 12345679, then divides
        // back to 12.345679.
        if (location != null) {
            /* round to six decimal places */
            surveyResponse.setLatitude(Math.round(location.getLatitude() * 1e6) / 1e6);
            surveyResponse.setLongitude(Math.round(location.getLongitude() * 1e6) / 1e6);
        }
        try {
            // The response row is added first so that the metadata and element rows below can
            // refer to it.
            db.add(surveyResponse);
            SurveyMetaDataResponse surveyMetaDataResponse;
            for (SurveyMetaData surveyMetaData : survey.getSurveyMetaDataList()) {
                surveyMetaDataResponse = new SurveyMetaDataResponse();
                surveyMetaDataResponse.setSurveyResponse(surveyResponse);
                surveyMetaDataResponse.setSurveyMetaData(surveyMetaData);
                // Each metadata entry's current value is copied into its own row tied to this
                // response.
                surveyMetaDataResponse.setValue(surveyMetaData.getValue());
                db.add(surveyMetaDataResponse);
            }

            SurveyElement elementTmp;
            int position;
            String value;
            // Each seen entry is read as a 1-based position into elements; entries outside 1 to
            // elements.size() are skipped.
            for (int index : seenList) {
                position = index;
                if (position < 1 || position > elements.size()) continue;
                elementTmp = elements.get(position - 1);
                // For a Likert scale, the scale itself gets no row. Instead, each directly
                // following Likert item is saved until another subtype appears. Example: scale at
                // 3 and items at 4 and 5, followed by a question at 6, saves rows for 4 and 5
                // only.
                if (elementTmp.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE) {
                    /* save the following elements of subtype 88 that belong to this group */
                    position++;
                    while (position <= elements.size()) {
                        elementTmp = elements.get(position - 1);
                        if (elementTmp.getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) break;
                        value = getResponse(responseList, elementTmp.getSurveyElementId());
                        addElementResponse(db, elementTmp, surveyResponse, value);
                        position++;
                    }
                } else {
                    value = getResponse(responseList, elementTmp.getSurveyElementId());
                    addElementResponse(db, elementTmp, surveyResponse, value);
                }
            }
            // The counters are raised only after all rows were added, because any exception before
            // this jumps to the catch. The response is still returned in that case.
            db.incrementCompletedForSurvey(survey);
            db.incrementUnsentForSurvey(survey);
            db.refreshSurveyResponse(surveyResponse);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return surveyResponse;
    }

    private void addElementResponse(DatabaseHelper db, SurveyElement element, SurveyResponse surveyResponse, String value) throws SQLException {
        Log.e("SAVE RESPONSE", "User seen QUESTION ID: " + element.getSurveyElementId());
        SurveyElementResponse elementResponse = new SurveyElementResponse();
        elementResponse.setResponseForValue(surveyResponse);
        elementResponse.setQuestionForResponse(element);

        // A photo answer is a file path. A non-empty path is replaced by the image converted
        // through ImageUtil at a width of at most 400 pixels.
        if(element.getSubType() == ElementConstants.ELEMENTSUBTYPE_PHOTO){
            if (TextUtils.isEmpty(value)) {
                elementResponse.setValue(value);
            } else {
                elementResponse.setValue(imageFile2StringReSize(value, 400));
            }
        } else {
            elementResponse.setValue(value);
        }
        db.add(elementResponse);
    }

    private boolean beenSeen (int id, List<Integer> seenList) {
        if (seenList == null || seenList.isEmpty() || id < 1) return false;

        SurveyElement tmpElement;
        for (Integer index : seenList) {
            tmpElement = elements.get(index - 1);
            if (tmpElement.getSurveyElementId() == id) return true;
        }
        return false;
    }

    /**
     * Reads only the image bounds first, without decoding pixels. Wider images are decoded at
     * svrWidth with the height scaled to keep the aspect ratio: 1600x1200 with svrWidth 400 gives
     * 400 divided by 1600 = 0.25, times 1200 = 300, so 400x300. Images no wider than svrWidth are
     * decoded at full size.
     */
    private String imageFile2StringReSize(String uri, int svrWidth) {
        if (TextUtils.isEmpty(uri)) return "";
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);

        if (options.outWidth > svrWidth) {
            int svrHeight = (int) (((float) svrWidth / (float) options.outWidth) * (float) options.outHeight);
            bitmap = GlideBitmapFactory.decodeFile(uri, svrWidth, svrHeight);
        } else {
            bitmap = GlideBitmapFactory.decodeFile(uri);
        }
        return ImageUtil.imageToString(bitmap, true);
    }

    private String getFileImage2String(String surveyFile){
        if (TextUtils.isEmpty(surveyFile)){
            return "";
        }

        InputStream inputStream = null;
        try{
            inputStream = new FileInputStream(surveyFile);
        } catch (IOException e){
            e.printStackTrace();
            removeImageFile(surveyFile);
            return "";
        }

        byte[] buffer = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            int bytesRead = 0;
            while((bytesRead = inputStream.read(buffer)) != -1){
                baos.write(buffer, 0, bytesRead);
            }
        } catch (IOException e){
            e.printStackTrace();
            removeImageFile(surveyFile);
            return "";
        }

        removeImageFile(surveyFile);
        if (baos.size() == 0) {
            return "";
        } else {
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
    }

    /**
     * Reads from the given copy of the map, not from the live field, and returns an empty string
     * when the id has no answer.
     */
    private String getResponse (Map<Integer, String> responseList, int id) {
        if (responseList == null || !responseList.containsKey(id)) return "";

        return responseList.get(id);
    }

    private void removeImageFile (String uri) {
        if (TextUtils.isEmpty(uri)) return;
        File file;
        file = new File(uri);
        if (file.exists()) {
            file.delete();
        }
    }
}
