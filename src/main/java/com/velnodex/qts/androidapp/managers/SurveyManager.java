/*
 * Keeps the device's survey list in step with the server and downloads each survey's image files.
 * One shared instance is built by init, which must run before any other call, because every method
 * uses the database, API and context it stores. getSurvey reads the local list and asks the server
 * for its list. It fetches details only for new or newer surveys, writes them and drops stale ones
 * in one batch, then downloads images while reporting progress through a FetchEvent stream. The
 * cached localSurveys list, pushed to getSurveyList subscribers, and the per-run lists are shared
 * across these steps and threads.
 */
package com.velnodex.qts.androidapp.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.UploadResponseManager;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.data.dao.Feedback;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyBasicData;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.response.ImageFilePath;
import com.velnodex.qts.androidapp.protocol.response.SurveyDetailResponse;
import com.velnodex.qts.androidapp.protocol.response.SurveyListResponse;
import com.velnodex.qts.androidapp.utils.AppLocationManager;
import com.velnodex.qts.androidapp.utils.ConnectionUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyManager {
    /**
     * Set by init only; it stays null until init runs, and later init calls keep the first
     * instance and its context.
     */
    public static SurveyManager INSTANCE = null;
    private final String TAG = "[SURVEY MANAGER]";
    public AppLocationManager appLocationManager;
    /**
     * Stays null if DatabaseHelper.getInstance throws in init; that failure is only logged.
     */
    private DatabaseHelper db;
    private UploadResponseManager sendManager;
    /**
     * Cached copy of the database survey list; null until the first load, then replaced on each
     * reload.
     */
    private List<Survey> localSurveys;
    private ConnectionManager api;
    private Context context;
    private List<SurveyDetailResponse> surveyDetailResponses = new ArrayList<>();
    /**
     * Holds one file list per survey whose details were fetched in the current getSurvey run;
     * doDownloadFiles counts progress by these entries, not by single files.
     */
    private List<List<ImageFilePath>> downloadFiles = new ArrayList<>();
    /**
     * Local surveys to drop in the batch write: ones with a newer server copy, added by
     * shouldUpdate, plus ones the server no longer lists.
     */
    private List<Survey> survey2Remove = new ArrayList<>();
    /**
     * Local surveys that shouldUpdate found in the server list, newer or not; anything in
     * localSurveys outside this list is treated as removed on the server.
     */
    private List<Survey> matchedSurvey = new ArrayList<>();
    /**
     * Replays the latest list to new subscribers, so getSurveyList callers see the last cached
     * list at once.
     */
    private BehaviorSubject<List<Survey>> getSurveyEvents = BehaviorSubject.create();
    /**
     * Stream of the current getSurvey run; a new one is made only after the previous run completed
     * or failed.
     */
    private PublishSubject<FetchEvent> fetchSurveyEvent;
    /**
     * Number of survey details fetched in the current run; above zero means the local list must be
     * reloaded after the write.
     */
    private int updateSurveyCount = 0;

    public SurveyManager() {

    }

    /**
     * Creates the instance on the first call only. If the database can't be opened, db and
     * sendManager stay null and the failure is only logged.
     */
    public static void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SurveyManager();
            INSTANCE.context = context;
            INSTANCE.appLocationManager = new AppLocationManager(context);
            INSTANCE.api = ConnectionManager.getInstance(context);
            try {
                INSTANCE.db = DatabaseHelper.getInstance(context);
                INSTANCE.sendManager = new UploadResponseManager(INSTANCE.db, INSTANCE.api);
            } catch (SQLException e) {
                Log.d("SurveyManager", "Error occurred: " + e.getMessage());
            }
        }
    }

    /**
     * Updates the current user's plan number from the survey list response.
     * @param response SurveyListResponse
     */
    private void updateUserPlan(SurveyListResponse response) {
        // Runs on the io scheduler and returns at once; the stored user is rewritten with the plan
        // from the response, and nothing happens when no user is stored.
        Completable.fromAction(() -> {
            try {
                CurrentUser currentUser = db.getCurrentUser();
                if (currentUser!=null) {
                    currentUser.setPlan(response.getPlan());
                    db.add(currentUser);
                }
            } catch (SQLException e) {
                Log.e(TAG, "Error saving currentUser", e);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * The clear happens right away, but the reload runs only when the returned Completable is
     * subscribed, on the caller's scheduler. A load error is logged and the Completable still
     * completes, leaving the cleared list in place.
     */
    public Completable refreshSurveyListFromDB() {
        if (localSurveys != null) localSurveys.clear();
        return Completable.fromAction(()-> {
            try {
                localSurveys = db.getSurveyList();
                Log.e(TAG, "Got local survey list " + localSurveys.size());
            } catch (Exception e) {
                Log.d("MenuFragment", String.valueOf(e.getMessage()));
            }
        });
    }


    /**
     * Counts one more send attempt on the stored response for this survey, if there is one, then
     * uploads all pending responses when the device has a connection; all of it runs on io and the
     * caller gets no result.
     */
    public void sendResponse(int surveyId) {
        Completable.fromAction(() -> {
            SurveyResponse response = db.getSurveyResponse(surveyId);
            if (response != null) {
                response.incrementSendAttempts();
                db.update(response);
            }
            if (ConnectionUtil.hasConnectivity(context)) {
                sendManager.sendResponses().subscribeOn(Schedulers.io()).subscribe();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Returns the upload stream without subscribing to it, so nothing is sent until the caller
     * subscribes.
     */
    public Observable<PostResponseEvent> sendAllResponse() {
        return sendManager.sendResponses();
    }

    /**
     * Pushes the cached list, once loaded, before returning the subject, so this and every later
     * subscriber get it; before any load, subscribers wait for the next push.
     */
    public Observable<List<Survey>> getSurveyList() {
        if (localSurveys != null) {
            getSurveyEvents.onNext(localSurveys);
        }
        return getSurveyEvents;
    }

    /**
     * Does nothing when no list is cached, even if the database has rows. Files are deleted survey
     * by survey first, then all tables are cleared, and subscribers get the emptied list.
     */
    public void deleteAllSurvey() {
        if (localSurveys == null || localSurveys.isEmpty()) return;
        for (Survey survey : localSurveys) {
            FileUtil.deleteSurveyFiles(survey, context);
        }
        try {
            db.clearTables();
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
        localSurveys.clear();
        getSurveyEvents.onNext(localSurveys);
    }


    /**
     * Returns a progress stream for one refresh run; each step below runs in the success callback
     * of the one before, and any failure ends the stream with an error.
     */
    @SuppressLint("CheckResult")
    public Observable<FetchEvent> getSurvey() {
        Log.e(TAG, "++++++++++ REQUEST SURVEY LIST UPDATE -----> " + new Date().toString());
        // A run still in progress is shared; otherwise replaced. The callbacks below read this
        // field, not a local copy.
        if (fetchSurveyEvent != null && !fetchSurveyEvent.hasComplete() && !fetchSurveyEvent.hasThrowable()) {
            return fetchSurveyEvent;
        }
        fetchSurveyEvent = PublishSubject.create();
        // Per-run state must be emptied before the run starts, since shouldUpdate and the detail
        // mapping only ever append to it.
        surveyDetailResponses.clear();
        downloadFiles.clear();
        updateSurveyCount = 0;
        survey2Remove.clear();
        matchedSurvey.clear();
        // Reset update notify
        UploadResponseManager.updateNotify.onComplete();
        UploadResponseManager.updateNotify = BehaviorSubject.create();

        // Step one reloads the local list on io; a database error is rethrown so it reaches the
        // last error handler and fails the returned stream.
        Completable.fromAction(() -> {
                try {
                    localSurveys = db.getSurveyList();
                    Log.e(TAG, "Got local survey list " + localSurveys.size());
                } catch (Exception e) {
                    Log.d("MenuFragment", String.valueOf(e.getMessage()));
                    throw e;
                }
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(()->{
                    // Step two fetches the server list; on success the user's plan is saved and
                    // each listed survey goes through shouldUpdate.
                    api.rxGetSurveyList().observeOn(Schedulers.newThread()).subscribe(response -> {
                    updateUserPlan(response);
                    // Details are fetched only for new or newer surveys, at most three requests at
                    // once, and toList gathers them so the batch write gets them together.
                    // Example: the server lists 5 surveys, 2 newer and 1 new, so 3 detail requests
                    // run and updateSurveyCount ends at 3.
                    Flowable.fromIterable(response.getSurveyList())
                                .subscribeOn(Schedulers.computation())
                                .filter(this::shouldUpdate)
                                .flatMap(data -> api.rxGetSurveyDetail(data.getSurveyId())
                                        .toFlowable(BackpressureStrategy.BUFFER)
                                        .subscribeOn(Schedulers.io()), 3)
                                .map(surveyDetail -> {
                                    // Counts each fetched detail and keeps its file list for the
                                    // download step.
                                    updateSurveyCount++;
                                    downloadFiles.add(surveyDetail.files);
                                    return surveyDetail;
                                })
                                .toList()
                            .subscribe((surveyDetails -> {
                                // Local surveys the server list never matched are gone on the
                                // server. Example: local ids 1, 2, 3 and server ids 2, 3, 4 leave
                                // survey 1 here, beside any newer-version surveys shouldUpdate
                                // already queued.
                                final List<Survey> surveyList2Remove = new ArrayList<Survey>(localSurveys);
                                surveyList2Remove.removeAll(matchedSurvey);
                                Log.e(TAG, "++++++++++++++++++++++++++++++++ Removed Survey ++++++++++++++++++ " + surveyList2Remove.size());
                                survey2Remove.addAll(surveyList2Remove);
                                Log.e(TAG, "++++++++++++++++++++++++++++++++ Finish add removed survey to array ++++++++++++++++++ " + surveyList2Remove.size());
                                // Writes the fetched details and removes every survey in
                                // survey2Remove in one batch call.
                                db.batchInsertSurveyList(surveyDetails, survey2Remove)
                                        .subscribeOn(Schedulers.computation())
                                        .observeOn(Schedulers.io())
                                        .subscribe(() -> {
                                            Log.e(TAG, "++++++++++++++++++++++++++++++++ DONE REFRESH +++++++++++++++++++++++++++++++++++++ " + updateSurveyCount);
                                            if (updateSurveyCount > 0 || surveyList2Remove.size()>0) {
                                                Log.e(TAG, "++++++++++++++++++++++++++++++++ RELOAD localSurvey List from DB +++++++++++++++++++++ ");
                                                // Reloads only when something changed. The reload
                                                // finishes before the downloads start.
                                                localSurveys.clear();
                                                Completable.fromAction(() -> localSurveys = db.getSurveyList()).subscribeOn(Schedulers.computation()).blockingAwait();
                                            }
                                            // Downloads start only after the batch write; when no
                                            // details were fetched the file list is empty and the
                                            // stream completes at once.
                                            doDownloadFiles(fetchSurveyEvent);
                                        }, e3-> {
                                            Log.e(TAG, "???????????????????????????? Error get survey detail onError ????????????????");
                                            Log.e(TAG, "Error message: " + e3.getMessage());
                                            // A failed write ends this run's stream, so the next
                                            // getSurvey call starts a fresh run.
                                            fetchSurveyEvent.onError(e3);
                                        });
                            }), e2-> {
                                Log.e(TAG, "???????????????????????????? Error get survey detail onError ????????????????");
                                Log.e(TAG, "Error message: " + e2.getMessage());
                                // A failed detail request lands here and fails the run before
                                // anything is written to the database.
                                fetchSurveyEvent.onError(e2);
                            });
                    }, error -> {
                        Log.e(TAG, "???????????????????????????? Error get survey LIST onError ????????????????");
                        Log.e(TAG, "Error message: " + error.getMessage());

                        // Subscribers still get the cached list; the returned stream gets the error
                        // on this path.
                        getSurveyEvents.onNext(localSurveys);
                        fetchSurveyEvent.onError(error);
                    }, ()-> {
                        Log.e(TAG, "???????????????????????????? Complete get Survey List ???????????????? ");
                    });
        }, e -> fetchSurveyEvent.onError(e));
        return fetchSurveyEvent;
    }

    /**
     * Sends every stored feedback plus the new one, if given, in one request. On success the whole
     * list is removed from the database; on failure only the new feedback is stored, so it goes
     * out with the next call. A database read error is ignored and just the new feedback is sent,
     * and nothing is sent when both are empty.
     */
    public void sendFeedback(Feedback feedback) {
        Single.fromCallable(() -> {
                    List<Feedback> feedbacks = new ArrayList<>();
                    try {
                        feedbacks.addAll(db.getAllFeedback());
                    } catch (Exception ignore) {
                    }
                    return feedbacks;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(feedbackList -> {
                    if (feedback != null) {
                        feedbackList.add(feedback);
                    }
                    if (!feedbackList.isEmpty()) {
                        api.sendFeedback(feedbackList)
                                .subscribe(() -> db.remove(feedbackList), e -> {
                                    if (feedback != null) db.add(feedback);
                                });
                    }
                });
    }

    /**
     * Decides whether a server survey needs its details fetched, and records matches along the
     * way. It returns true for every survey when no local list is loaded or it is empty, so a
     * first fetch gets all surveys. Example: local last-modified 100 against server 120 gives true
     * and queues the local copy for removal; server 100 gives false.
     */
    private boolean shouldUpdate(SurveyBasicData survey) {
        if (localSurveys == null || localSurveys.size() == 0) {
            return true;
        }
        int id = survey.getSurveyId();
        long serverLastModified = survey.getLastModified();
        for (Survey localSurvey : localSurveys) {
            if (localSurvey.getSurveyId() == id) {
                // keep track of the matched survey, because this survey already existed
                // the order of this line is important ... it must be placed before the if statement below
                matchedSurvey.add(localSurvey);
                // return false if the local survey is not older than the survey on the server
                if (localSurvey.getLastModified() >= serverLastModified) {
                    return false;
                }
                Log.e(TAG, "Survey need update " + survey.getSurveyId());
                survey2Remove.add(localSurvey);
                return true;
            }
        }
        // No local survey has this id, so it is fetched as new.
        Log.e(TAG, "New survey " + survey.getSurveyId());
        return true;
    }

    /**
     * Reports download progress per survey, not per file: totalSurvey is the number of file lists,
     * and count rises once each list's downloads end. The same FetchEvent object is emitted each
     * time. Example: three surveys give totalSurvey 3, and the stream completes after the third
     * list finishes.
     */
    private void doDownloadFiles(PublishSubject<FetchEvent> fetchEvent) {
        Log.e(TAG, "+++++++++++++++++++++++++++++++++++++++++++ Start download survey images file");
        if (downloadFiles.isEmpty()) {
            fetchEvent.onComplete();
            return;
        }
        FetchEvent event = new FetchEvent();
        event.totalSurvey = downloadFiles.size();
        // The first emission has count 0, so subscribers can show the total before any file
        // arrives.
        fetchEvent.onNext(event);
        Observable.fromIterable(downloadFiles)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribe((images)-> {
                    // Up to three files of one survey download at once.
                    Observable.fromIterable(images)
                            .flatMap(image -> {
                                Log.e(TAG, ">>>>>>>>>> Download file: " + image.imageURL);
                                Log.e(TAG, ">>>>>>>>>> To file: " + image.filePath +"/"+ image.fileName);
                                // Each download becomes an Observable that only completes, on
                                // success and on failure alike, so a failed file still lets its
                                // survey count as done.
                                return Observable.create(emitter -> {
                                    AndroidNetworking.download(image.imageURL, image.filePath, image.fileName)
                                            .setPriority(Priority.HIGH)
                                            .build()
                                            .startDownload(new DownloadListener() {
                                                @Override
                                                public void onDownloadComplete() {
                                                    emitter.onComplete();
                                                }
                                                @Override
                                                public void onError(ANError error) {
                                                    emitter.onComplete();
                                                }
                                            });
                                });
                            }, 3)
                            .onErrorResumeNext(Observable.just("Fail download"))
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((o)-> {}, (e)-> {}, () -> {
                                // Counting runs on the main thread, and the stream ends when count
                                // reaches the number of file lists.
                                event.count++;
                                fetchEvent.onNext(event);
                                Log.e(TAG, "On Next " + event.count);
                                if (event.count == event.totalSurvey) {
                                    Log.e(TAG, "----------------- DONE DOWNLOAD ALL FILE ------------------");
                                    fetchEvent.onComplete();
                                }
                            });
                }, (error)-> {
                    // An error while iterating the lists still raises count and emits progress,
                    // but does not complete the stream.
                    event.count++;
                    fetchEvent.onNext(event);
                    Log.e(TAG, "Error fetch Image " + event.count);

                }, ()-> {
                    Log.e(TAG, "----------------- DONE DOWNLOAD FILE ------------------");

                });
    }
}
