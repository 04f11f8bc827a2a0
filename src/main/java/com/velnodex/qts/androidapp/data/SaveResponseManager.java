/*
 * Queues single-answer save and clear requests for one survey and writes them to the database one
 * at a time on an AsyncTask. The first write creates the unfinished response row, and the element
 * response rows the task creates are kept in memory for later lookups by element id. saveResponse
 * and removeResponse enqueue one action per element, collapsing pending actions for the same
 * element, and each finished task starts the next until the queue is empty. The task body, the
 * blocking part of completeSavedResponse and reset all hold the manager's monitor.
 * completeSavedResponse finalises the response from the questions seen, while deleteAllResponse,
 * touchSurveyResponse and updateResponseName act on the stored response row.
 */
package com.velnodex.qts.androidapp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.glidebitmappool.GlideBitmapFactory;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaData;
import com.velnodex.qts.androidapp.data.dao.SurveyMetaDataResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.utils.DateUtil;
import com.velnodex.qts.androidapp.utils.ImageUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import static com.velnodex.qts.androidapp.data.ResponseAction.Action.REMOVE;
import static com.velnodex.qts.androidapp.data.ResponseAction.Action.SAVE;

public class SaveResponseManager {

    private final Context context;
    private final Survey survey;
    /**
     * Set to null when getInstance throws; the task then returns false and the Completable methods
     * complete without touching the database.
     */
    private DatabaseHelper db = null;
    /**
     * Pending actions: new ones go to the head and startNextAction takes from the tail, so they
     * run oldest first.
     */
    private LinkedList<ResponseAction> actions = new LinkedList<>();
    /**
     * Element response rows of the current response, used to find an element's existing row by id;
     * filled by setSurveyResponse or as the task inserts rows.
     */
    private List<SurveyElementResponse> elementResponses = new ArrayList<>();
    /**
     * Null until the first task run or setSurveyResponse provides a row; reset sets it back to
     * null so the next answer creates a new row.
     */
    private SurveyResponse surveyResponse = null;
    /**
     * Start time written to a new response row; completeSavedResponse turns a negative value into
     * 0.
     */
    private long mDate = 0;
    private Location responseLocation = null;
    /**
     * Non-null while a task chain is running; startNextAction clears it when the queue drains, and
     * startTask checks it.
     */
    private SaveResponseTask task;
    /**
     * Copy of the survey's element list in survey order; the likert logic relies on likert items
     * directly following their scale header.
     */
    private List<SurveyElement> elements = null;

    public SaveResponseManager(Context c, Survey survey) {
        this.context = c;
        this.survey = survey;
        if (survey != null) {
            this.elements = new ArrayList<>(survey.getSurveyElementList());
        }
        // A failure here leaves db null instead of throwing, so the manager can still be built.
        try {
            this.db = DatabaseHelper.getInstance(c);
        } catch (Exception e) {
            this.db = null;
        }
    }

    /**
     * Resumes an existing response: its element responses are copied so later saves update those
     * rows instead of inserting new ones. The response must not be null.
     */
    public void setSurveyResponse(SurveyResponse response) {
        this.surveyResponse = response;
        this.elementResponses = new ArrayList<>(surveyResponse.getSurveyElementResponseList());
    }

    /**
     * Records the start date and location for a row the task may create, then queues a SAVE for
     * the element; ids not in the survey are ignored.
     */
    public void saveResponse(int canonicalElementId, String value, long dateStarted, Location responseLocation) {
        this.mDate = dateStarted;
        this.responseLocation = responseLocation;
        int index = getElementIndexById(canonicalElementId);
        if (index == -1)
            return;
        SurveyElement element = elements.get(index);
        addAction2Queue(new ResponseAction(element, value, SAVE));
        startTask();
    }

    /**
     * Queues a REMOVE, which clears the stored value to an empty string rather than deleting the
     * row.
     */
    public void removeResponse(int canonicalElementId) {
        int index = getElementIndexById(canonicalElementId);
        if (index == -1)
            return;

        SurveyElement surveyElement = elements.get(index);
        addAction2Queue(new ResponseAction(surveyElement, "", REMOVE));
        startTask();
    }

    /**
     * Linear scan by element id; returns -1 when the list is null, empty or has no match, since
     * the loop then ends with position equal to size.
     */
    private int getElementIndexById(int canonicalElementId) {
        if (elements == null || elements.isEmpty())
            return -1;
        int size = elements.size();
        int position = 0;
        for (; position < size; position++) {
            if (elements.get(position).getSurveyElementId() == canonicalElementId)
                break;
        }
        if (position > -1 && position < size)
            return position;
        return -1;
    }

    //---------------------------------------------------------------------------
    /*these function are called after user finish a survey*/

    public Completable deleteAllResponse() {
        // Deletes the response row and each cached element response row, then lowers the survey's
        // unfinish count by one; completes whether or not anything was deleted.
        return Completable.create(emitter -> {
            if (db != null && surveyResponse != null) {
                db.remove(surveyResponse);
                for (SurveyElementResponse response : elementResponses) {
                    db.remove(response);
                }

                if (survey != null) {
                    survey.setUnfinish(survey.getUnfinish() - 1);
                    db.update(survey);
                }

                emitter.onComplete();
            } else {
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Writes the current response row back unchanged, on the io scheduler.
     */
    public Completable touchSurveyResponse() {
        return Completable.fromAction(() -> {
            if (db != null && surveyResponse != null) {
                db.update(surveyResponse);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * With no database or response it completes without changing anything.
     */
    public Completable updateResponseName(String name) {
        return Completable.create(emitter -> {
            if (db != null && surveyResponse != null) {
                surveyResponse.setSavedName(name);
                db.update(surveyResponse);
                emitter.onComplete();
            } else {
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Only the snapshot and row creation run on the calling thread under the lock; the returned
     * Observable has no subscribeOn, so its database work runs on the subscriber's thread.
     * totalQuestionsSeen is changed in place.
     */
    public Observable<Integer> completeSavedResponse(List<Integer> totalQuestionsSeen, Location responseLocation) {
        boolean shouldDecreaseUnfinish = true;
        final List<SurveyElementResponse> elementResponseList;
        SurveyResponse current;
        synchronized (this) {
        current = surveyResponse;
        // No answer reached the database yet, so the row is created here; the task never counted
        // it as unfinished, so the unfinish count is not lowered later.
        if (current == null) {
            current = new SurveyResponse();
            shouldDecreaseUnfinish = false;
            current.setSurvey(survey);
            current.setDateCollected(DateUtil.getNowLong());
            if (mDate < 0) {
                mDate = 0;
            }
            current.setDateStarted(mDate);
            current.setSavedName("");
            this.responseLocation = responseLocation;
            if (this.responseLocation != null) {
                // Rounds to six decimals: 51.12345678 becomes 51123456.78, rounds to 51123457,
                // then 51.123457.
                current.setLatitude(Math.round(this.responseLocation.getLatitude() * 1E6) / 1E6);
                current.setLongitude(Math.round(this.responseLocation.getLongitude() * 1E6) / 1E6);
            }

            try {
                db.add(current);
            } catch (SQLException ignored) {
            }
            surveyResponse = current;
        }

        // Snapshot taken under the lock, so the loop below is unaffected if reset replaces the
        // field.
        elementResponseList = new ArrayList<>(elementResponses);
        }
        final SurveyResponse response = current;

        final boolean finalShouldDecreaseUnfinish = shouldDecreaseUnfinish;
        return Observable.create(emitter -> {
            if (db != null && response != null) {
                //add survey meta data
                Collection<SurveyMetaData> list = survey.getSurveyMetaDataList();
                // Adds one metadata response per survey metadata entry, copying the entry's own
                // value.
                for (SurveyMetaData data : list) {
                    SurveyMetaDataResponse surveyMetaDataResponse = new SurveyMetaDataResponse();
                    surveyMetaDataResponse.setSurveyResponse(response);
                    surveyMetaDataResponse.setSurveyMetaData(data);
                    surveyMetaDataResponse.setValue(data.getValue());
                    db.add(surveyMetaDataResponse);
                }
                // With a null or empty seen list the response is not marked complete; the
                // Observable only completes.
                if (totalQuestionsSeen != null && !totalQuestionsSeen.isEmpty()) {
                    //remove response not seen in this session

                    int indexLikertHeader = 0;
                    // Example: seen [5, 9] and rows for 5 and 7: the row for 7 is deleted, 5 is
                    // kept and taken out of the list, leaving [9], which gets a blank row below.
                    for (SurveyElementResponse elementResponse : elementResponseList) {
                        SurveyElement element = elementResponse.getQuestionForResponse();
                        if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) {// skip likert sub items
                            continue;
                        }
                        int id = element.getSurveyElementId();
                        if (!totalQuestionsSeen.contains(id)) {
                            // the survey contains this element response, but the element was not seen
                            db.remove(elementResponse);

                            // for a likert header also remove the responses of its sub items
                            if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE) {
                                // Finds the header's position in the element list, then deletes
                                // the rows of the likert items right after it; those rows are
                                // looked up in the live cache, not the snapshot.
                                indexLikertHeader = 0;
                                for (; indexLikertHeader < elements.size(); indexLikertHeader++) {
                                    if (elements.get(indexLikertHeader).getSurveyElementId() == element.getSurveyElementId()) {
                                        break;
                                    }
                                }
                                if (indexLikertHeader < elements.size()) {
                                    for (indexLikertHeader++; indexLikertHeader < elements.size(); indexLikertHeader++) {
                                        SurveyElement subLikert = elements.get(indexLikertHeader);
                                        if (subLikert.getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM)
                                            break;
                                        SurveyElementResponse subResponse = getSurveyElementResponse(subLikert.getSurveyElementId());
                                        if (subLikert != null)
                                            db.remove(subResponse);
                                    }
                                }
                            }
                        } else {
                            // captured image: store it resized as a string
                            if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_PHOTO
                                    && !TextUtils.isEmpty(elementResponse.getValue())) {
                                elementResponse.setValue(imageFile2StringReSize(elementResponse.getValue(), 400));
                            }
                            // The cast selects remove(Object), so the id value is removed rather
                            // than the entry at that index; ids left over are seen questions with
                            // no row.
                            totalQuestionsSeen.remove((Integer) id);
                        }
                    }

                    //check all questions seen that not have a responses and add the blank responses
                    if (totalQuestionsSeen != null && !totalQuestionsSeen.isEmpty()) {
                        for (final Integer questionId : totalQuestionsSeen) {
                            SurveyElement element = null;
                            for (int i = 0; i < elements.size(); i++) {
                                if (elements.get(i).getSurveyElementId() == questionId) {
                                    element = elements.get(i);
                                    break;
                                }
                            }
                            if (element != null) {
                                // A blank row records that the question was seen but not answered.
                                SurveyElementResponse elementResponse = new SurveyElementResponse();
                                elementResponse.setQuestionForResponse(element);
                                elementResponse.setResponseForValue(response);
                                elementResponse.setValue("");
                                db.add(elementResponse);
                            }
                        }
                    }

                    //always db.refreshResponse(response) before db.update(response)
                    db.refreshResponse(response);
                    db.refreshSurvey(survey);
                    // Marks the response complete and unsent and stamps the collection time again.
                    response.setCompletionStatus(SurveyResponse.SurveyCompletionStatus.COMPLETE.getValue());
                    response.setState(SurveyConstants.SURVEYRESPONSESTATE_UNSENT);
                    response.setDateCollected(DateUtil.getNowLong());
                    db.update(response);

                    if (survey != null) {
                        // Counts it as completed and unsent; unfinish is lowered only when the
                        // task raised it while creating the row.
                        survey.setCompleted(survey.getCompleted() + 1);
                        survey.setUnsent(survey.getUnsent() + 1);
                        if (finalShouldDecreaseUnfinish)
                            survey.setUnfinish(survey.getUnfinish() - 1);
                        db.update(survey);
                    }
                    db.refreshSurvey(survey);
                    // Emits the response id; this branch does not call onComplete.
                    emitter.onNext(response.getId());
                } else emitter.onComplete();
                // Runs on both branches, so the next answer starts a new response.
                reset();
            } else {
                emitter.onComplete();
            }
        });
    }

    /**
     * Clears the in-memory state and date so the next answer starts a new response row. The
     * element list is kept. It waits for a running save task, which holds the same lock.
     */
    public synchronized void reset() {
        mDate = 0;
        // Pending actions not yet passed to a task are dropped.
        actions = new LinkedList<>();
        elementResponses = new ArrayList<>();
        surveyResponse = null;
    }

    /**
     * Returns values that are not file URIs unchanged. For a file: URI it first reads only the
     * bounds, then, if wider than outWidth, decodes scaled with the aspect ratio kept: 1600x1200
     * with outWidth 400 gives 400 / 1600 * 1200 = 300 high. Narrower images are decoded at full
     * size.
     */
    private String imageFile2StringReSize(String imageStr, int outWidth) {
        if (TextUtils.isEmpty(imageStr))
            return "";

        if (!imageStr.startsWith("file:")) {
            return imageStr;
        } else {
            BitmapFactory.Options option;
            option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            String path = Uri.parse(imageStr).getPath();
            BitmapFactory.decodeFile(path, option);
            Bitmap bitmap;

            if (option.outWidth > outWidth) {
                int outHeight = (int) ((float) outWidth / option.outWidth * option.outHeight);
                bitmap = GlideBitmapFactory.decodeFile(path, outWidth, outHeight);
            } else {
                bitmap = GlideBitmapFactory.decodeFile(path);
            }

            return ImageUtil.imageToString(bitmap, true);
        }
    }

    //------------------------------------------------------------------------------------
    //Asynchronously Thread

    private void startTask() {
        // Starts a chain only when none is running; a running chain picks up the new action when
        // its current task finishes.
        if (task == null) {
            startNextAction();
        }
    }

    /**
     * Applies one action per run inside the manager's monitor, creating the response row first if
     * needed; onPostExecute on the main thread starts the next queued action.
     */
    private class SaveResponseTask extends AsyncTask<ResponseAction, Void, Boolean> {

        @Override
        protected Boolean doInBackground(ResponseAction... queuedActions) {
            synchronized (SaveResponseManager.this) {
            if (db == null || queuedActions.length == 0)
                return false;
            Log.e("[ASYNC RESPONSE]", "Save response to DB on UI Thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            // First write of this response: inserts an unfinished, incomplete row and raises the
            // survey's unfinish count, which completeSavedResponse later lowers.
            if (surveyResponse == null) {
                surveyResponse = new SurveyResponse();
                try {
                    db.refreshSurvey(survey);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                surveyResponse.setSurvey(survey);
                surveyResponse.setState(SurveyConstants.SURVEYRESPONSESTATE_UNFINISHED);
                surveyResponse.setDateCollected(DateUtil.getNowLong());
                surveyResponse.setDateStarted(mDate);
                surveyResponse.setSavedName("");
                surveyResponse.setCompletionStatus(SurveyResponse.SurveyCompletionStatus.INCOMPLETE.getValue());
                if (responseLocation != null) {
                    surveyResponse.setLatitude(Math.round(responseLocation.getLatitude() * 1E6) / 1E6);
                    surveyResponse.setLongitude(Math.round(responseLocation.getLongitude() * 1E6) / 1E6);
                }
                try {
                    db.add(surveyResponse);
                    if (survey != null) {
                        survey.setUnfinish(survey.getUnfinish() + 1);
                        db.update(survey);
                        db.refreshSurvey(survey);
                    }
                } catch (SQLException e) {
                    // An insert failure ends the run without applying the action; onPostExecute
                    // still moves on to the next one.
                    return false;
                }
            }
            ResponseAction action = queuedActions[0];

            if (action.action == SAVE)
                save(action);
            else remove(action);
            return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Log.e("TASK", "Task finished");
            startNextAction();
        }

        /**
         * Updates the cached row if the element already has one; otherwise inserts new rows.
         */
        private void save(ResponseAction action) {
            SurveyElementResponse questionResponse = getSurveyElementResponse(action.surveyElement.getSurveyElementId());

            if (questionResponse == null) {
                //this question haven't seen in this session, then add to DB
                if (isLikertElement(action.surveyElement)) {
                    addLikert(action.surveyElement, action.value);
                } else {
                    add2DB(action.surveyElement, action.value);
                }
            } else {
                questionResponse.setValue(action.value);
                db.update(questionResponse);
            }
        }

        private boolean isLikertElement(SurveyElement element) {
            if (element == null)
                return false;
            return element.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM || element.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE;
        }

        /**
         * Inserts the whole likert group at once: the scale header with an empty value and every
         * likert item directly after it, with the clicked item getting likertResult and the rest
         * empty. For a clicked item it first walks back to the nearest preceding scale element; if
         * there is none, nothing is inserted.
         */
        private void addLikert(SurveyElement clickedItem, String likertResult) {
            int index = getElementPosInList(clickedItem);
            if (index == -1)
                return;
            // a clicked sub item: walk back to its likert header
            if (clickedItem.getSubType() == ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM) {
                for (; index >= 0; index--) {
                    SurveyElement element = elements.get(index);
                    if (element.getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_SCALE)
                        continue;
                    break;
                }
            }
            if (index == -1)
                return;
            add2DB(elements.get(index), "");
            for (index = index + 1; index < elements.size(); index++) {
                SurveyElement element = elements.get(index);
                if (element.getSubType() != ElementConstants.ELEMENTSUBTYPE_LIKERT_ITEM)
                    break;
                String likertValue = "";
                if (element.getSurveyElementId() == clickedItem.getSurveyElementId())
                    likertValue = likertResult;
                add2DB(element, likertValue);
            }
        }

        private int getElementPosInList(SurveyElement element) {
            if (element == null || elements == null)
                return -1;
            int selectId = element.getSurveyElementId();
            int index = 0;
            for (; index < elements.size(); index++) {
                if (elements.get(index).getSurveyElementId() == selectId) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Does nothing without a response row; otherwise inserts, refreshes the new row from the
         * database and caches it so later saves update it. On an insert failure the row is not
         * cached.
         */
        private void add2DB(SurveyElement element, String valueResponse) {
            if (surveyResponse == null)
                return;
            Log.e("SAVE RESPONSE", "User seen QUESTION ID: " + element.getSurveyElementId());
            SurveyElementResponse newResponse = new SurveyElementResponse();
            newResponse.setResponseForValue(surveyResponse);
            newResponse.setQuestionForResponse(element);
            newResponse.setValue(valueResponse);
            try {
                db.add(newResponse);
                db.refreshElementResponse(newResponse);
                elementResponses.add(newResponse);
            } catch (SQLException ignored) {
            }
        }

        /**
         * Clears the value to an empty string when a cached row exists; otherwise nothing is
         * written.
         */
        private void remove(ResponseAction action) {
            if (action == null || action.surveyElement == null)
                return;
            SurveyElementResponse questionResponse = getSurveyElementResponse(action.surveyElement.getSurveyElementId());
            if (questionResponse == null) {
                return;
            }
            questionResponse.setValue("");
            db.update(questionResponse);
        }
    }

    @Nullable
    private SurveyElementResponse getSurveyElementResponse(int surveyElementId) {
        for (SurveyElementResponse response : elementResponses) {
            if (response.getQuestionForResponse().getSurveyElementId() == surveyElementId) {
                return response;
            }
        }
        return null;
    }

    /**
     * Keeps at most one pending action per element. A new action replaces a pending one for the
     * same element and goes to the head, so it runs after the other pending actions, except that a
     * second REMOVE is dropped. Returning right after actions.remove stops the iteration over the
     * changed list.
     */
    private void addAction2Queue(ResponseAction action) {
        int actionSurveyElementId = action.surveyElement.getSurveyElementId();
        for (ResponseAction savedAction : actions) {
            if (savedAction.surveyElement.getSurveyElementId() == actionSurveyElementId) {
                //a pending action for the same element is replaced by the new one
                if (savedAction.action == REMOVE && action.action == SAVE) {
                    actions.remove(savedAction);
                    actions.addFirst(action);
                    return;
                }
                if (savedAction.action == SAVE && action.action == REMOVE) {
                    actions.remove(savedAction);
                    actions.addFirst(action);
                    return;
                }

                if (savedAction.action == REMOVE && action.action == REMOVE) {
                    return;
                }

                if (savedAction.action == SAVE && action.action == SAVE) {
                    actions.remove(savedAction);
                    actions.addFirst(action);
                    return;
                }
            }
        }
        actions.addFirst(action);
    }

    /**
     * Takes the oldest action from the tail and runs it on a new task, since an AsyncTask runs
     * only once; with an empty queue it clears task so the next startTask begins a new chain.
     */
    private void startNextAction() {
        if (actions.isEmpty()) {
            task = null;
            return;
        }
        ResponseAction action = this.actions.removeLast();
        task = new SaveResponseTask();
        task.execute(action);
    }
}
