/*
 * Uploads every locally stored survey response that is still unsent, reports progress through an
 * RxJava stream and retries after network failures. sendResponses is the entry point. It either
 * starts a run through sendAllResponse or, when a run is active, flags one more run and returns an
 * empty stream. A run loads all surveys and gathers their unsent responses. It then posts them in
 * parallel, saves each success as sent and adjusts the survey's counters. The sending, isQueue and
 * numOfTry fields decide whether another run starts afterwards; they are shared by sendResponses,
 * the run's completion and error handlers and the retry timer.
 */
package com.velnodex.qts.androidapp.data;

import android.util.Log;

import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.managers.PostResponseEvent;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.protocol.request.SurveyResponseResponse;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadResponseManager {
    private final String TAG = "UPLOAD RESP MANAGER";

    private final int delayAfterError = 1; // minutes
    /**
     * numOfTry starts at 0 and is checked before each increment, so a run that keeps failing is
     * retried three times, at numOfTry 0, 1 and 2, each after delayAfterError minutes. The failure
     * seen at numOfTry 3 stops retrying.
     */
    private final int maxTry = 2;

    private DatabaseHelper db;
    private ConnectionManager api;
    /**
     * True while a run is active, and set again when a retry timer fires; while it is set,
     * sendResponses starts nothing new.
     */
    private boolean sending = false;
    /**
     * Set when sendResponses is called during a run, so that the run's completion starts one more
     * pass, which picks up responses saved in the meantime.
     */
    private boolean isQueue = false;
    private int numOfTry = 0;

    private List<Survey> localSurveys;


    /**
     * Static and shared by every instance; as a BehaviorSubject it replays the latest survey to
     * each new subscriber. It receives a survey when one of its responses starts uploading, and
     * again after a success has updated that survey's counts.
     */
    public static BehaviorSubject<Survey> updateNotify =
            BehaviorSubject.create(); // for overview update


    public UploadResponseManager(DatabaseHelper db, ConnectionManager api) {
        this.db = db;
        this.api = api;
    }

    /**
     * Send all completed survey response to server
     */
    public Observable<PostResponseEvent> sendResponses() {
        // Only one run happens at a time. A call made during a run is remembered through isQueue
        // and answered by a stream that completes without any event.
        if (sending) {
            isQueue = true; // mark try again response later
            return Observable.create((ObservableEmitter<PostResponseEvent> e) -> {
                e.onComplete();
                Log.e(TAG, "Still sending response. SKIP");
            });
        } else {
            // sending is set as soon as this method is called, but the upload itself only begins
            // when the returned observable is subscribed.
            sending = true;
            numOfTry = 0;
            return sendAllResponse();
        }
    }

    /**
     * Send all locally complete responses
     */
    private Observable<PostResponseEvent> sendAllResponse() {
        // Nothing runs until the observable is subscribed, and each subscription starts its own
        // run.
        Observable<PostResponseEvent> observable = Observable.create((ObservableEmitter<PostResponseEvent> e) -> {
            // One event object serves the whole run. total is filled once the unsent list is
            // known, count grows with each success, name is overwritten by whichever response is
            // taken next, and the same instance is emitted every time.
            PostResponseEvent postResponseEvent = new PostResponseEvent("", 0);
            Observable.fromCallable(() -> {
                localSurveys = db.getSurveyList();
                return localSurveys;
            }).flatMap(f -> {
                        return Observable.fromIterable(f);
                    })
                    .subscribeOn(Schedulers.io())
                    .flatMap(f -> {
                        // loop each survey
                        return Observable.fromIterable(f.getSurveyResponseList());
                    })
                    .filter(new Predicate<SurveyResponse>() {
                        @Override
                        public boolean test(SurveyResponse surveyResponse) throws Exception {
                            // Responses saved as sent by earlier runs drop out here, so a retry
                            // resends only what is still unsent.
                            return surveyResponse.getState() == SurveyConstants.SURVEYRESPONSESTATE_UNSENT;
                        }
                    })
                    .observeOn(Schedulers.newThread())
                    .toList()
                    .subscribe(f -> {
                        // all complete responses
                        Log.e(TAG, "Response need to send: " + f.size());
                        postResponseEvent.total = f.size();
                        Flowable.fromIterable(f)
                                .subscribeOn(Schedulers.newThread())
                                .parallel()
                                .flatMap(new io.reactivex.functions.Function<SurveyResponse, Flowable<SurveyResponseResponse>>() {
                            @Override
                            public Flowable<SurveyResponseResponse> apply(SurveyResponse surveyResponse) throws Exception {
                                postResponseEvent.name = surveyResponse.getSurvey().getName();

                                if (surveyResponse.getSurvey() != null)
                                    updateNotify.onNext(surveyResponse.getSurvey()); // refresh current screen

                                // zip pairs the response with the single result of its own
                                // request, so the combiner can update exactly that response.
                                return Flowable.zip(Flowable.just(surveyResponse)
                                        , api.sendResponse(surveyResponse).toFlowable(BackpressureStrategy.BUFFER)
                                                .<SurveyResponseResponse>onErrorReturn(new io.reactivex.functions.Function<Throwable, SurveyResponseResponse>() {
                                                    @Override
                                                    public SurveyResponseResponse apply(Throwable throwable) throws Exception {
                                                        // A failed request becomes an offline result instead
                                                        // of ending the stream, so the other responses in
                                                        // the run are still sent.
                                                        SurveyResponseResponse resp = new SurveyResponseResponse();
                                                        resp.setResultOffline();
                                                        return resp;
                                                    }
                                                })
                                                .subscribeOn(Schedulers.newThread()),
                                        new BiFunction<SurveyResponse, SurveyResponseResponse, SurveyResponseResponse>() {
                                                    @Override
                                                    public SurveyResponseResponse apply(SurveyResponse surveyResponse, SurveyResponseResponse surveyResponseResponse) throws Exception {
                                                        // Results other than success pass through unchanged
                                                        // and leave the response unsent, so a later run
                                                        // sends it again.
                                                        if (surveyResponseResponse.getResultcode() == ResponseHandler.SURVEYRESPONSE_SUCCESS) {
                                                            postResponseEvent.increase();
                                                            Log.e(TAG, "Success send response " + postResponseEvent.count);
                                                            surveyResponse.setState(SurveyConstants.SURVEYRESPONSESTATE_SENT);

                                                            // update number of sent items
                                                            Survey survey = surveyResponse.getSurvey();
                                                            if (survey != null) {
                                                                updateSentCount(survey);
                                                                updateNotify.onNext(survey);
                                                            }

                                                            // The new state is saved so that the filter above
                                                            // skips this response from now on.
                                                            db.update(surveyResponse);
                                                            db.refreshResponse(surveyResponse);
                                                        }
                                                        return surveyResponseResponse;
                                                    }
                                        }
                                ).subscribeOn(Schedulers.io());
                            }
                                }, false, 1).sequential()
                                .map(new io.reactivex.functions.Function<SurveyResponseResponse, Observable<?>>() {
                                    @Override
                                    public Observable<?> apply(SurveyResponseResponse surveyResponseResponse) throws Exception {

                                        // -1 marks an offline result
                                        if (surveyResponseResponse.getResultcode() == ResponseHandler.CM_OFFLINE) {
                                            // Throwing ends the merged stream with an error, which
                                            // cancels the rest of the run and leads to the retry
                                            // in the error handler. Responses not yet sent keep
                                            // their unsent state.
                                            throw new Exception("Network fail");
                                        } else {
                                            return Observable.just(surveyResponseResponse);
                                        }
                                    }
                                })
                                .observeOn(Schedulers.io())
                                .subscribe(resp -> {
                                    // Called for every result that is not offline, including
                                    // unsuccessful ones, so count can be lower than the number of
                                    // events received.
                                    e.onNext(postResponseEvent);
                                    Log.e(TAG, "Send response NEXT");
                                }, error -> {
                                    // sending is cleared before the retry is scheduled, so a
                                    // sendResponses call during the wait starts a new run and
                                    // resets numOfTry.
                                    sending = false;
                                    tryAgainOnError();
                                    Log.e(TAG, "Send response ERROR");
                                    // This completes the caller's stream, so events from the
                                    // retried runs reach no subscriber of the first call.
                                    e.onComplete();
                                }, () -> {
                                    Log.e(TAG, "Send response eompleted");
                                    sendAgainIfQueue();
                                    e.onComplete();
                                });
                    });
        });

        return observable;
    }

    /**
     * Synchronized on the manager because parallel rails can finish responses of the same survey
     * at once. The Survey accessors each lock on their own, so without this lock the
     * read-then-write could lose an update. Example: sent 4 and unsent 2 become 5 and 1. A failed
     * database write is only printed, and the in-memory counts stay changed.
     */
    private synchronized void updateSentCount(Survey survey) {
        // update number of sent items
        survey.setSent(survey.getSent() + 1);
        survey.setUnsent(survey.getUnsent() - 1);

        try {
            db.update(survey);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void tryAgainOnError() {
        // Reached once numOfTry has risen to 3. Clearing isQueue here as well means a call queued
        // during the failing runs starts nothing.
        if (numOfTry > maxTry) {
            sending = false;
            isQueue = false;
            return;
        }

        // The timer runs on RxJava's computation scheduler by default. When it fires, the retry
        // marks sending again, so callers queue instead of starting a second run.
        Observable.timer(delayAfterError, TimeUnit.MINUTES)
                .subscribe((l) -> {
                    sending = true;
                    ++numOfTry;
                    sendAllResponse().subscribeOn(Schedulers.io()).subscribe();
                });
    }

    /**
     * Called only when a run completes. A queued request becomes a fresh run with the retry count
     * reset to 0; otherwise the manager goes idle.
     */
    private void sendAgainIfQueue() {
        if (isQueue) {
            Log.e(TAG, "Item in queue. Try to send again");
            sending = true;
            isQueue = false;
            numOfTry = 0;
            sendAllResponse().subscribeOn(Schedulers.io()).subscribe();
        } else {
            Log.e(TAG, "NO Item in queue.");
            sending = false;
        }
    }

    class UpdatedSurvey {
        Survey survey;
        AtomicInteger sent = new AtomicInteger(0);
    }
}
