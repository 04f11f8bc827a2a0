/*
 * A single shared client for one sync servlet: it logs in, sends heartbeats, fetches survey lists
 * and details, uploads survey responses and feedback, and handles sign-up, choosing each operation
 * by the `rt` parameter. The constructor sets up one OkHttp client for Fast Android Networking,
 * and a TLS socket factory that every HttpsURLConnection uses by default. One CookieManager holds
 * the session cookies for both stacks. Login stores the credentials and `lastLogin`, and the
 * servlet URL is read from the database once and then cached. When the server answers "not
 * authenticated", the calls that handle it run `loginBlocking` and send again.
 */
package com.velnodex.qts.androidapp.protocol;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.velnodex.qts.androidapp.BuildConfig;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.config.ConfigManager;
import com.velnodex.qts.androidapp.config.QTSTLSSocketFactory;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.SignUpData;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.data.dao.Feedback;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.data.dao.SystemProperties;
import com.velnodex.qts.androidapp.launch.signup.data.NewSignUpData;
import com.velnodex.qts.androidapp.launch.signup.interfaces.ISignUpResponseHandler;
import com.velnodex.qts.androidapp.protocol.request.SignUpRequest;
import com.velnodex.qts.androidapp.protocol.request.SurveyResponseRequest;
import com.velnodex.qts.androidapp.protocol.request.SurveyResponseResponse;
import com.velnodex.qts.androidapp.protocol.response.LoginResponse;
import com.velnodex.qts.androidapp.protocol.response.ResponseHandler;
import com.velnodex.qts.androidapp.protocol.response.SignUpResponse;
import com.velnodex.qts.androidapp.protocol.response.SurveyDetailResponse;
import com.velnodex.qts.androidapp.protocol.response.SurveyListResponse;
import com.velnodex.qts.androidapp.utils.CrashlyticHelper;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;
import com.velnodex.qts.androidapp.utils.TrustManagerUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the process-wide networking state: the session cookie store, the cached login parameters,
 * the resolved servlet URL and the last login result. `getInstance` hands out one shared instance,
 * so every caller sees this state.
 */
public class ConnectionManager {
    private static final String CHAR_SET = "Charset";
    protected final String CONFIG_FILE = "qts-androidapp.config";
    private static final String CONNECTION = "Connection";
    private static final String CONNECTION_MANAGER_DEBUG_TAG = "ConnectionManager";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String PARAM_CONTENT_TYPE = "type";
    private static final String PARAM_CONTENT_TYPE_JSON = "json";
    private static final String PARAM_DEVICEID = "deviceId";
    private static final String PARAM_DEVICE_DESCRIPTION = "deviceDescription";
    private static final String PARAM_DEVICE_MAKE = "deviceMake";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_IS_GETDATA = "isGetData";
    private static final String PARAM_LANGUAGE = "lang";
    private static final String PARAM_OS_TYPE = "osType";
    private static final String PARAM_OS_VERSION = "osVersion";
    private static final String PARAM_PASSWORD = "password";
    public static final String PARAM_REQUESTTYPE = "rt";
    private static final String PARAM_SIGNUP_SOURCE = "signupSource";
    public static final String PARAM_VERSION = "ver";
    private static final String PARAM_USERNAME = "username";
    private static final String POST_REQUEST = "POST";
    private static final String TAG = "[CONNECTION MANAGER]";
    /**
     * Dedicated constants for ConnectionManager
     */
    public static final String NEW_SIGN_UP_REQUEST_RT = "23";
    public static final String NEW_SIGN_UP_META_DATA_RT = "24";
    public static final String PARAM_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String PARAM_SURVEYID = "surveyId";
    /**
     * Set by the first `getInstance` call and never replaced, so the Context from that first call
     * is the one kept.
     */
    protected static ConnectionManager cmInstance = null;
    /**
     * Passed to Volley as the maximum retry count, so each sign-up request is tried exactly once.
     */
    private static final int NUM_TRY_SERVER_REQ = 0;
    public static final int MAX_RETRY = 1;
    public static final String ELEMENT_RESPONSE = "response";
    public static final String PARAM_LASTMODIFIED = "surveyId";
    public static final String PARAM_DATE = "surveyId";
    /**
     * Null until a login gets a result other than CM_OFFLINE. `login` resets it to null before
     * each attempt and `logout` clears it; `isLoggedIn` reads it.
     */
    protected LoginResponse lastLogin;
    /**
     * Copied from the login response when the result is not offline; it keeps its value across
     * later failed logins.
     */
    private int plan;
    /**
     * One cookie store shared by the OkHttp cookie jar and, after `generateLoginData` makes it the
     * default CookieHandler, by HttpsURLConnection. A session cookie set at login therefore also
     * reaches `sendRequest`; `logout` empties it.
     */
    private CookieManager cookieManager = new CookieManager();
    private Context context;
    private DatabaseHelper dbHelper;
    private String username;
    private String password;
    private String email;
    /**
     * Built once by `generateLoginData` and reused. Later logins only overwrite the username and
     * password, so the device and language values stay as they were first captured.
     */
    private HashMap<String, String> loginParams;
    /**
     * Holds the body chosen by the latest `sendNewSignUpRequest` call; each request copies it into
     * a final local so later calls cannot change a request already queued.
     */
    private String requestBody;
    /**
     * Created lazily on the first new sign-up request and reused for every later one.
     */
    private RequestQueue signUpRequestQueue;

    /**
     * Heartbeat constants
     */
    public static int HEARTBEAT_IN_SURVEY = 1;
    public static int HEARTBEAT_EXITED_SURVEY = 2;
    public static int HEARTBEAT_APP_BACKGROUND = 3;
    public static int HEARTBEAT_APP_FOREGROUND = 4;
    public static int HEARTBEAT_QUIT_APP = 5;

    /**
     * Order matters: the database helper comes first because `getSyncUrl` and `login` read from
     * it. The OkHttp client must be fully configured before it is handed to AndroidNetworking,
     * which every Rx request here goes through.
     */
    public ConnectionManager(Context c) {
        this.context = c;
        try {
            // If this fails, `dbHelper` stays null; `getSyncUrl` catches the resulting exception,
            // and `login`'s catch turns it into a login error.
            this.dbHelper = DatabaseHelper.getInstance(context);
        } catch (SQLException e) {
            Log.e(CONNECTION_MANAGER_DEBUG_TAG, "FAil to get DatabaseHelper instance ", e);
        }

        OkHttpClient.Builder mbuilder = null;

        try {
            mbuilder = getOkHttpBuilder();
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            Log.d(CONNECTION_MANAGER_DEBUG_TAG, e.getMessage(), e);
        }
        // Attaches the shared CookieManager so OkHttp keeps and resends the session cookies it
        // receives from the servlet.
        mbuilder.cookieJar(new JavaNetCookieJar(this.cookieManager));
        // Non-release builds add a Stetho network interceptor so traffic can be inspected; release
        // builds do not.
        if (!BuildConfig.BUILD_TYPE.equals("release"))
            mbuilder.addInterceptor(new StethoInterceptor());
        OkHttpClient okHttpClient = mbuilder.build();

        // Registers this client globally, so every later `AndroidNetworking` and
        // `Rx2AndroidNetworking` call in this class uses its cookie jar and TLS settings.
        AndroidNetworking.initialize(c.getApplicationContext(), okHttpClient);

        // Release builds log no HTTP traffic; every other build type logs full request and
        // response bodies.
        if (BuildConfig.BUILD_TYPE.equals("release")) {
            AndroidNetworking.enableLogging(HttpLoggingInterceptor.Level.NONE);
        } else {
            AndroidNetworking.enableLogging(HttpLoggingInterceptor.Level.BODY);
        }

        // Installs the same kind of socket factory for HttpsURLConnection, which `sendRequest`
        // uses for heartbeats.
        initHttpsUrlConnection();
    }

    /**
     * Lazy creation without locking: the first caller creates the instance and its Context is
     * kept, and later Context arguments are ignored.
     */
    public static ConnectionManager getInstance(Context c) {
        if (cmInstance == null) {
            cmInstance = new ConnectionManager(c);
        }
        return cmInstance;
    }

    private void initHttpsUrlConnection() {
        try {
            // The setter is static, so from here on it applies to every HttpsURLConnection the
            // process opens, not just those made by this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(getSocketFactory());

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            Log.d(CONNECTION_MANAGER_DEBUG_TAG, "Failed to init https url connection", e);
        }
    }

    /**
     * On API 16 to 20 the builder gets the custom socket factory plus TrustManagerUtil's X509
     * trust manager. On every other level it comes back as a plain builder with OkHttp's default
     * TLS setup.
     */
    private OkHttpClient.Builder getOkHttpBuilder() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < 21) {

            try {
                builder = new OkHttpClient.Builder()
                        .sslSocketFactory(getSocketFactory(), TrustManagerUtil.getX509TrustManager());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                Log.e(CONNECTION_MANAGER_DEBUG_TAG, e.getMessage(), e);
                // Rethrown so the constructor's catch sees the failure; KeyStoreException is not
                // caught here and passes straight through.
                throw e;
            }
        }

        return builder;
    }

    /**
     * Chooses the factory by API level: QTSTLSSocketFactory on API 16 to 20, otherwise a "TLS"
     * SSLContext built around TrustManagerUtil's X509 trust manager.
     */
    private SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        SSLSocketFactory mSSLF = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < 21) {
            mSSLF = new QTSTLSSocketFactory();
        } else {
            TrustManager[] trustAllCert = new TrustManager[]{TrustManagerUtil.getX509TrustManager()};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passes no explicit key managers and a fresh SecureRandom; only the trust manager
            // array is supplied.
            sslContext.init(null, trustAllCert, new SecureRandom());
            mSSLF = sslContext.getSocketFactory();
        }

        return mSSLF;
    }

    public LoginResponse getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(LoginResponse mLastLogin) {
        this.lastLogin = mLastLogin;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String mEmail) {
        this.email = mEmail;
    }

    /**
     * Numeric request ids for the `rt` parameter. Most callers send `ordinal()`, which equals
     * `fID` for the first eleven entries (0 to 10). REQUEST_HEARTBEAT has ordinal 11 but `fID` 12,
     * and `sendHeartbeat` sends `getIDString()`, so the server receives 12.
     */
    private enum RequestType {
        REQUEST_LOGIN(0),
        REQUEST_LOGOUT(1),
        REQUEST_FORMLIST(2),
        REQUEST_SURVEYDETAILS(3),
        REQUEST_SURVEYRESPONSE(4),
        REQUEST_VERSIONSUPPORT(5),
        REQUEST_SURVEYRESPONSE_ASYNCH(6),
        REQUEST_SURVEYRESPONSE_TOTAL(7),
        REQUEST_SURVEYRESPONSE_TOTAL_ALL(8),
        REQUEST_SIGNUP(9),
        REQUEST_FEEDBACK(10),
        REQUEST_HEARTBEAT(12);

        public final int fID;

        RequestType(int id) {
            this.fID = id;
        }

        /**
         * Used only for the heartbeat; the other request types send `ordinal()` instead.
         */
        public String getIDString() {
            return String.valueOf(this.fID);
        }
    }

    /**
     * An empty string means "not resolved yet". A non-empty `sync` passed to `login` also
     * overwrites it.
     */
    private String syncURL = "";

    /**
     * Resolves the URL once from the stored system properties and returns the cached value
     * afterwards. If the lookup throws, the cache stays empty, so this call returns "" and the
     * next call tries again.
     */
    protected String getSyncUrl() {
        if (!syncURL.isEmpty()) {
            return syncURL;
        }

        try {
            SystemProperties sp = dbHelper.getSystemProperties();
            // With no stored properties, a default sync host is used; this fallback object is not
            // saved to the database.
            if (sp == null) {
                sp = new SystemProperties();
                sp.setSyncUrl("sync.vendor.example");
            }
            syncURL = "https://" + sp.getSyncUrl() + "/sync/SyncServlet";
            Log.d(TAG, "Sync Server:" + syncURL);
        } catch (Exception ex) {
            Log.e(CONNECTION_MANAGER_DEBUG_TAG, ex.getMessage(), ex);
        }

        return syncURL;
    }


    /**
     * Synchronous POST over HttpsURLConnection that carries every parameter in the query string
     * and sends no body. It adds `ver` and `deviceId` to the caller's map, so a reused map is sent
     * again with them already present. Errors only go to the log, so the caller reads the outcome
     * from the handler.
     */
    protected void sendRequest(HashMap<String, String> parameters,
                               ResponseHandler responseHandler) {
        Log.d(TAG, "sendRequest");
        HttpsURLConnection connection = null;
        InputStream connectionInput = null;

        String appVersionName = ConfigManager.getAppVersionName(QuickTapSurvey.getAppContext());
        String deviceID = DeviceUtil.getDeviceId(QuickTapSurvey.getAppContext());

        parameters.put(PARAM_VERSION, appVersionName);
        parameters.put(PARAM_DEVICEID, deviceID);

        try {
            // The URL's cookies and TLS come from the process defaults set by `generateLoginData`
            // and `initHttpsUrlConnection`.
            String urlString = getRequestUrlWithParams(parameters);
            URL postURL = new URL(urlString);
            connection = (HttpsURLConnection) postURL.openConnection();
            connection.setRequestMethod(POST_REQUEST);
            connection.setRequestProperty(CONTENT_TYPE, "application/x-www-form-urlencoded");
            connection.setRequestProperty(CHAR_SET, "UTF-8");
            connection.setRequestProperty(CONNECTION, "Keep-Alive");
            connection.connect();

            // Only a 200 status is parsed; any other status marks the handler offline. A thrown
            // exception leaves the handler's result as it was.
            if (connection.getResponseCode() == 200) {
                connectionInput = new BufferedInputStream(connection.getInputStream());
                responseHandler.parseXmlData(connectionInput);
            } else {
                responseHandler.setResultOffline();
                Log.d(TAG, "Null InputStream returned from HttpPostRequest");
            }

        } catch (Exception ex) {
            // An exception leaves `responseHandler` untouched: it is neither parsed nor marked
            // offline.
            Log.e(TAG, ex.getMessage(), ex);
        } finally {

            // Closes the stream before disconnecting, and each is closed only if it was opened.
            try {
                if (connectionInput != null) {
                    connectionInput.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException ex) {
                Log.e(CONNECTION_MANAGER_DEBUG_TAG, ex.getMessage(), ex);
            }
        }

    }

    public boolean isLoggedIn() {
        // result code 1: success
        return lastLogin != null
                && lastLogin.getResultcode() == ResponseHandler.LOGIN_SUCCESS;
    }

    /**
     * Runs in the background on the io scheduler and returns at once, with no result for the
     * caller. The `type` argument is sent as the `eventType` parameter, the same parameter the
     * HEARTBEAT_* codes are meant for.
     */
    public void sendHeartbeat(final int surveyId, final int type) {
        Log.e(TAG, "-------------------------------------> SEND HEARTBEAT for type " + type);
        Completable completable = Completable.fromAction(
                () -> {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put(PARAM_REQUESTTYPE, RequestType.REQUEST_HEARTBEAT.getIDString());
                    parameters.put(PARAM_SURVEYID, String.valueOf(surveyId));
                    parameters.put(PARAM_HEARTBEAT_TYPE, String.valueOf(type));
                    Log.e(TAG, parameters.toString());
                    ResponseHandler rh = new ResponseHandler();
                    // The first send also adds `ver` and `deviceId` to `parameters`, so the retry
                    // below reuses the full map.
                    sendRequest(parameters, rh);
                    // result code 11: not authenticated
                    if (rh.getResultcode() == ResponseHandler.USER_UNAUTHENTICATED) {
                        Log.e(TAG, "Fail to send HB, not auth. Try to relogin");
                        try {
                            // On an unauthenticated result, runs one blocking re-login on this
                            // background thread. If that login errors, `blockingLast` throws and
                            // the catch logs it.
                            LoginResponse resp = this.loginBlocking();
                            if (resp.getResultcode() == ResponseHandler.LOGIN_SUCCESS) {
                                // Sends exactly once more with the same handler; a second
                                // unauthenticated result is not retried again.
                                sendRequest(parameters, rh);
                            } else {
                                Log.e(TAG, "Re Login Fail");
                            }
                        } catch (Exception ex) {
                            Log.e(CONNECTION_MANAGER_DEBUG_TAG, "Re Login Fail", ex);
                        }
                    }
                });
        // Subscribing with no error handler: a failure inside the action goes to RxJava's global
        // error handler.
        completable.subscribeOn(Schedulers.io()).subscribe();
    }

    private final String PARAM_HEARTBEAT_TYPE = "eventType";

    /**
     * Builds the login form: the stored credentials, the device's language and the device
     * description, with `isGetData` set to 0. `rt` is the REQUEST_LOGIN ordinal, 0, and writing it
     * twice leaves one entry.
     */
    private HashMap<String, String> generateLoginData() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(PARAM_REQUESTTYPE,
                Integer.toString(RequestType.REQUEST_LOGIN.ordinal()));
        parameters.put(PARAM_USERNAME, this.username);
        parameters.put(PARAM_PASSWORD, this.password);
        String language = Locale.getDefault().getLanguage();
        Log.d("LANG", "Language:" + language);
        parameters.put(PARAM_LANGUAGE, language);

        // Makes the shared CookieManager the process-wide default, so HttpsURLConnection requests
        // such as `sendRequest` carry the cookies OkHttp stored at login.
        CookieHandler.setDefault(cookieManager);
        parameters.put(PARAM_REQUESTTYPE,
                String.valueOf(RequestType.REQUEST_LOGIN.ordinal()));

        // Tablets report "ANDROID" and phones "ANDROIDPHONE"; `sendSignUpRequest` uses the same
        // rule for `osType`.
        String deviceOSType = DeviceUtil.isTablet(this.context) ? "ANDROID" : "ANDROIDPHONE";
        String osVersion = android.os.Build.VERSION.RELEASE + " " + android.os.Build.DISPLAY;
        String deviceMake = android.os.Build.MANUFACTURER;
        String deviceDescription = android.os.Build.BRAND + " "
                + android.os.Build.MODEL + " " + android.os.Build.DISPLAY;

        parameters.put(PARAM_OS_TYPE, deviceOSType);
        parameters.put(PARAM_OS_VERSION, osVersion);
        parameters.put(PARAM_DEVICE_MAKE, deviceMake);
        parameters.put(PARAM_DEVICE_DESCRIPTION, deviceDescription);

        parameters.put(PARAM_IS_GETDATA, "0");
        parameters.put(PARAM_IS_GETDATA, "0");
        String appVersionName = ConfigManager.getAppVersionName(this.context);
        String deviceID = DeviceUtil.getDeviceId(this.context.getApplicationContext());

        parameters.put(PARAM_VERSION, appVersionName);
        parameters.put(PARAM_DEVICEID, deviceID);
        return parameters;
    }

    /**
     * Logs in with the stored credentials against the cached sync URL, since an empty `sync` means
     * "use `getSyncUrl`".
     */
    public Observable<LoginResponse> login() {
        return this.login("");
    }

    /**
     * Empty or null credentials fail at once without touching the stored ones. Otherwise the new
     * credentials replace the stored ones before any network call, and stay stored even if the
     * login then fails.
     */
    public Observable<LoginResponse> login(String u, String p, String syncServer) {
        // Declared as a raw Observable so that both branches can be returned as
        // `Observable<LoginResponse>`.
        Observable result;
        if (TextUtils.isEmpty(u) || TextUtils.isEmpty(p)) {
            result = Observable.error(new Throwable("Missing login infos"));
        } else {
            this.username = u;
            this.password = p;
            result = this.login(syncServer);
        }

        return result;
    }

    /**
     * Needs credentials: if none are in memory, it loads the saved user from the database, and a
     * missing user or username becomes an error Observable. The request is sent only when the
     * returned Observable is subscribed. A non-empty `sync` becomes the cached servlet URL for
     * every later call.
     */
    public Observable<LoginResponse> login(String sync) {
        Log.d(TAG, "Logging in.");

        // Fills in both fields from the saved user when either is empty, so a username alone in
        // memory is still replaced.
        if (TextUtils.isEmpty(this.username) || TextUtils.isEmpty(this.password)) {
            try {
                CurrentUser user = dbHelper.getCurrentUser();
                if (user == null || user.getUsername() == null) {
                    Log.e(TAG, "Fail to get saved user. FAIL LOGIN ");
                    return Observable.error(new Throwable("Missing login information. FAIL LOGIN"));
                } else {
                    this.setUsername(user.getUsername());
                    this.setPassword(user.getPassword());
                }
            } catch (Exception ex) {
                Log.e(CONNECTION_MANAGER_DEBUG_TAG, "Fail to get saved user. FAIL LOGIN " + ex.getMessage(), ex);
                return Observable.error(new Throwable("Missing login information. FAIL LOGIN"));
            }
        }

        // Parameters are generated only once; see `loginParams`.
        if (this.loginParams == null || this.loginParams.isEmpty()) {
            loginParams = generateLoginData();
        }

        // Written on every call so credentials changed through `login(u, p, sync)` or the setters
        // take effect in the cached map.
        loginParams.put(PARAM_USERNAME, this.username);
        loginParams.put(PARAM_PASSWORD, this.password);

        // Cleared before sending, so `isLoggedIn` is false while a login is in flight and stays
        // false if it fails.
        lastLogin = null;
        String loginURL;

        if (TextUtils.isEmpty(sync)) {
            loginURL = getSyncUrl();
        } else {

            loginURL = "https://" + sync + "/sync/SyncServlet";
            this.syncURL = loginURL;
        }

        Rx2ANRequest request = Rx2AndroidNetworking.post(loginURL)
                .setPriority(Priority.HIGH)
                .addBodyParameter(loginParams)
                .addHeaders(CONTENT_TYPE, "application/x-www-form-urlencoded")
                .addHeaders(CHAR_SET, "UTF-8")
                .addHeaders(CONNECTION, "Keep-Alive")
                .build();

        // Parses the XML reply into a LoginResponse; the username is set first so the user can be
        // tracked before parsing.
        return request.getStringObservable().flatMap((Function<String, Observable<LoginResponse>>) s -> {
            LoginResponse loginResponse = new LoginResponse();
            loginResponse.setUsername(ConnectionManager.this.username);
            CrashlyticHelper.INSTANCE.trackUser(loginResponse.getUsername());
            loginResponse.parseXmlData(new ByteArrayInputStream(s.getBytes("UTF-8")));
            // An offline result does not replace `plan` or `lastLogin`, so a network-style failure
            // leaves both as they were. Every other result code, including a failed login, is
            // stored.
            if (loginResponse.getResultcode() != ResponseHandler.CM_OFFLINE) {
                plan = loginResponse.getPlan();
                lastLogin = loginResponse;
            }
            return Observable.just(loginResponse);
        });
    }

    /**
     * Blocks the calling thread until login finishes and returns the last emitted response. An
     * error from `login` is rethrown by `blockingLast`, so callers need to catch it.
     */
    public LoginResponse loginBlocking() {
        Observable<LoginResponse> observable = this.login();
        return observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).blockingLast();
    }

    /**
     * Clears the local session at once (login result and cookies), deletes the saved user in the
     * background, and then sends the logout request without waiting. Failures are only logged, and
     * the username and password fields are kept.
     */
    public void logout() {
        Log.d(TAG, "Logging out.");
        lastLogin = null;
        cookieManager.getCookieStore().removeAll();
        // The database removal runs on the io scheduler, so a later `login()` may still find the
        // saved user for a short time.
        Completable.fromAction(() -> {
            try {
                CurrentUser u = dbHelper.getCurrentUser();
                if (u != null)
                    dbHelper.remove(u);
            } catch (Exception ex) {
                Log.d(CONNECTION_MANAGER_DEBUG_TAG, ex.getMessage(), ex);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        // Sends `rt` (the REQUEST_LOGOUT ordinal, 1) and the current username as query parameters
        // of a GET.
        Rx2AndroidNetworking.get(this.getSyncUrl())
                .addQueryParameter(PARAM_REQUESTTYPE,
                        String.valueOf(RequestType.REQUEST_LOGOUT.ordinal()))
                .addQueryParameter(PARAM_USERNAME, this.username).build()
                .getStringObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(res ->
                        Log.d(TAG, "Log OUT"), error -> Log.d(CONNECTION_MANAGER_DEBUG_TAG, "failed to logout"));
    }

    /**
     * Shared by `retryWhen` and `repeatWhen`. Each signal is paired with a counter from 0 to 3:
     * counters 0, 1 and 2 wait 0, 30 and 60 ms before resubscribing, and counter 3 ends the stream
     * with "Fail to get survey". That allows up to three retries.
     */
    private <T> ObservableTransformer<T, Long> retryWithDelay() {
        return new ObservableTransformer<T, Long>() {
            @Override
            public ObservableSource<Long> apply(@NonNull Observable<T> upstream) {
                // `zipWith` stops after four pairs, because the range supplies only four counters.
                return upstream.zipWith(Observable.range(0, 4), new BiFunction<T, Integer, Long>() {
                    @Override
                    public Long apply(@NonNull T t, @NonNull Integer integer) throws Exception {
                        Log.e(TAG, "??????????????????? Retry request " + integer);

                        return Long.valueOf(integer);
                    }
                })
                        .flatMap((Function<Long, Observable<Long>>) longErrorRetry -> {
                            if (longErrorRetry == 3) {
                                return Observable.error(new Throwable("Fail to get survey"));
                            } else {
                                // The delay grows linearly: 30 ms times the counter.
                                return Observable
                                        .timer(longErrorRetry * 30L, TimeUnit.MILLISECONDS);
                            }
                        });
            }
        };
    }

    /**
     * Fetches the form list and signs in again when the server answers "not authenticated". The
     * Observable emits only authenticated responses, and ends once one has been emitted.
     */
    public Observable<SurveyListResponse> rxGetSurveyList() {
        Log.e(TAG, "??????????????????? Retry request " + new Date().toString());

        Rx2ANRequest request = Rx2AndroidNetworking.get(this.getSyncUrl())
                .setPriority(Priority.HIGH)
                .addQueryParameter(PARAM_REQUESTTYPE,
                        Integer.toString(RequestType.REQUEST_FORMLIST.ordinal()))
                .doNotCacheResponse()
                .build();
        // Errors are retried by `retryWhen`. After each single-string reply completes,
        // `repeatWhen` fetches again, but `takeUntil` stops the chain once an authenticated
        // response arrives, so repeats only happen after an unauthenticated reply. That reply
        // triggers `loginBlocking` and is then dropped by `filter`. Three repeats without success
        // end in an error, and a 30-second gap between items raises a timeout error.
        return request.getStringObservable()
                .subscribeOn(Schedulers.io())
                .retryWhen(observable -> observable.compose(ConnectionManager.this.<Throwable>retryWithDelay()))
                .repeatWhen(observable -> observable.compose(ConnectionManager.this.<Object>retryWithDelay()))
                .timeout(30L, TimeUnit.SECONDS)
                .<SurveyListResponse>flatMap((Function<String, Observable<SurveyListResponse>>) s -> {
                    // Builds a new SurveyListResponse for each reply and parses the UTF-8 bytes of
                    // the body.
                    SurveyListResponse response = new SurveyListResponse();
                    response.parseXmlData(new ByteArrayInputStream(s.getBytes("UTF-8")));
                    return Observable.just(response);
                })
                .takeUntil(res -> {
                    // result code 11: not authenticated
                    boolean authenticate = res.getResultcode() != ResponseHandler.USER_UNAUTHENTICATED;
                    // The re-login blocks the thread running this predicate; if it throws, the
                    // stream errors instead of repeating.
                    if (!authenticate)
                        loginBlocking();
                    return authenticate;
                })
                .filter(response -> response.getResultcode() != ResponseHandler.USER_UNAUTHENTICATED);
    }

    /**
     * Wraps one asynchronous detail request. It emits a single parsed response and completes, or
     * errors; there is no retry and no automatic re-login.
     */
    public Observable<SurveyDetailResponse> rxGetSurveyDetail(final int surveyId) {

        return Observable.create(sub -> {

            // Uses a GET with `rt` (the REQUEST_SURVEYDETAILS ordinal, 3) and the survey id as
            // query parameters, and declares the charset as ISO-8859-1.
            AndroidNetworking.get(this.getSyncUrl())
                    .setPriority(Priority.HIGH)
                    .addQueryParameter(PARAM_REQUESTTYPE,
                            Integer.toString(RequestType.REQUEST_SURVEYDETAILS.ordinal()))
                    .addQueryParameter(
                            PARAM_SURVEYID,
                            Integer.toString(surveyId)).addHeaders(CONTENT_TYPE, "application/x-www-form-urlencoded")
                    .addHeaders(CHAR_SET, "ISO-8859-1")
                    .addHeaders(CONNECTION, "Keep-Alive").build().getAsOkHttpResponse(new OkHttpResponseListener() {
                @Override
                public void onResponse(Response response) {
                    // Receives the Context and the current username, and parses straight from the
                    // response body stream.
                    SurveyDetailResponse so = new SurveyDetailResponse(context, username);
                    so.parseXmlData(response.body().byteStream());
                    // An unauthenticated reply becomes an "UNAUTHENTICATE" error, so re-login is
                    // left to the subscriber.
                    if (so.getResultcode() == ResponseHandler.USER_UNAUTHENTICATED) {
                        sub.onError(new Exception("UNAUTHENTICATE"));
                    } else {
                        sub.onNext(so);
                        sub.onComplete();
                    }
                }

                @Override
                public void onError(ANError anError) {
                    Log.e(TAG, " ???????? AN Error ?????????");
                    Log.e(TAG, "Mesaage: " + anError.getMessage());
                    anError.printStackTrace();
                    // Network failures are passed through as the original ANError.
                    sub.onError(anError);
                }
            });

        });
    }

    /**
     * Sends a new user sign up request (or its meta data) and notifies the listener
     * according to the result code returned by the server.
     *
     * @param listener     - listener callbacks to be notified
     * @param signUpParams - the params for the new user sign up request
     */
    public void sendNewSignUpRequest(final ISignUpResponseHandler listener,
                                     NewSignUpData signUpParams) {

        try {
            // Set the request body (on-the-fly) for the new user sign up request
            requestBody = null;
            // The request type chooses the body: the sign-up data for rt 23, the meta data for rt
            // 24. Any other value leaves the body null, so the request is sent with no body.
            String requestParam = signUpParams.getRequestParam();
            switch (requestParam) {
                case NEW_SIGN_UP_REQUEST_RT:
                    requestBody = signUpParams.getServerRequestData();
                    break;
                case NEW_SIGN_UP_META_DATA_RT:
                    requestBody = signUpParams.getMetaData();
                    break;
                default:
                    break;
            }

            // Copied to a final local so that `getBody` uses this call's value even if a later
            // call changes `requestBody` before Volley sends.
            final String requestBodyForCall = requestBody;

            // Send the new sign up request
            if (signUpRequestQueue == null) {
                // Created with the Context kept by the singleton.
                signUpRequestQueue = Volley.newRequestQueue(context);
            }
            RequestQueue requestQueue = signUpRequestQueue;
            // The type goes in the query string only, for example "…/SyncServlet?rt=23"; `ver` and
            // `deviceId` are not added here.
            final String url = getSyncUrl() + "?rt=" + signUpParams.getRequestParam();
            // The null JSONObject is replaced on the wire by `getBody`, which supplies the raw
            // string body.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null,
                    response -> {
                        try {
                            // Expects `{"result":{"code":…,"description":…},"data":[…]}`. A
                            // missing key throws JSONException, which leads to the catch below.
                            final JSONObject jsonResObject = response.getJSONObject("result");
                            final int resultCode = jsonResObject.getInt("code");
                            // `getJSONArray` throws when `data` is missing rather than returning
                            // null, so the null check below never sees a null here.
                            final JSONArray field = response.getJSONArray("data");
                            // Result codes that no case handles give no callback at all.
                            switch (resultCode) {

                                case ResponseHandler.SIGN_UP_SUCCESS:
                                    if (listener != null) {
                                        if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_REQUEST_RT)) {
                                            listener.serverResponseOnSuccess();
                                        } else if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_META_DATA_RT)) {
                                            listener.serverMetaDataResponseHandler();
                                        }
                                    }
                                    break;
                                // Reports the localized unsupported-version message through the
                                // failure callback, whatever the request type.
                                case ResponseHandler.UNSUPPORTED_VERSION:
                                    listener.serverResponseFailure
                                            (context.getResources().getString(R.string.result_code_description_unsupported_version));
                                    break;
                                case ResponseHandler.SIGN_UP_MISSED_ARGUMENT_FAILURE:
                                case ResponseHandler.SIGN_UP_INVALID_ARGUMENT_FAILURE:
                                    // The failure callback fires only when `data` lists at least
                                    // one field entry. An empty array gives no callback.
                                    if (listener != null && field != null && field.length() > 0) {
                                        // Turns the first flagged field into a localized message,
                                        // or falls back to the server's description.
                                        String result = parseSignUpServerErrorData(field, jsonResObject.getString("description"));
                                        if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_REQUEST_RT)) {
                                            listener.serverResponseFailure(result);
                                        } else if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_META_DATA_RT)) {
                                            listener.serverMetaDataResponseHandler();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            if (listener != null) {
                                if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_REQUEST_RT)) {
                                    listener.serverResponseFailure
                                            (context.getResources().getString(R.string.result_code_description_unknown_error));
                                } else if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_META_DATA_RT)) {
                                    listener.serverMetaDataResponseHandler();
                                }
                            }
                            String msg = e.getMessage();
                            Log.e(CONNECTION_MANAGER_DEBUG_TAG, msg, e);
                        }
                    },
                    error -> {
                        // A transport or HTTP error ends a sign-up (rt 23) with the generic
                        // unknown-error message, and ends a meta-data request (rt 24) with the
                        // meta-data callback.
                        if (listener != null) {
                            if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_REQUEST_RT)) {

                                listener.serverResponseFailure
                                        (context.getResources().getString(R.string.result_code_description_unknown_error));
                            } else if (signUpParams.getRequestParam().equals(NEW_SIGN_UP_META_DATA_RT)) {
                                listener.serverMetaDataResponseHandler();
                            }
                        }
                        String msg = error.getMessage();
                        Log.e(CONNECTION_MANAGER_DEBUG_TAG, msg, error);
                    }) {

                @Override
                public byte[] getBody() {
                    // Returns null when there is no body for this request type.
                    byte[] mBytes = null;
                    try {
                        if (requestBodyForCall != null) {
                            // `String.getBytes()` with no charset uses the platform default, which
                            // on Android is UTF-8.
                            mBytes = requestBodyForCall.getBytes();
                        }
                        return mBytes;
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.serverResponseFailure
                                    (context.getResources().getString(R.string.result_code_description_unknown_error));
                        }
                        String msg = e.getMessage();
                        Log.e(CONNECTION_MANAGER_DEBUG_TAG, msg, e);
                        return null;

                    }
                }

                @Override
                protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Delegates unchanged, so the body is parsed by JsonObjectRequest as usual.
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Replaces Volley's default headers with a JSON content type and the device's
                    // current language.
                    Map<String, String> headers = new HashMap<>();
                    headers.put(CONTENT_TYPE, "application/json");
                    headers.put(PARAM_ACCEPT_LANGUAGE, LanguageUtil.getCurrentLanguageOnDevice());
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // A 30-second timeout with zero retries (NUM_TRY_SERVER_REQ) and Volley's default
            // backoff multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, NUM_TRY_SERVER_REQ,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);
        } catch (Exception ex) {
            // Catches failures while building or queueing the request, and reports them as an
            // unknown error.
            if (listener != null) {
                listener.serverResponseFailure
                        (context.getResources().getString(R.string.result_code_description_unknown_error));
            }
            Log.e(CONNECTION_MANAGER_DEBUG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Maps the server's field error flags to localized messages. Entries are checked in order, and
     * inside each entry the flags are tested in a fixed order, so the first true flag wins.
     * Example: an entry with nameMissing, nameInvalid and emailMissing false and emailInvalid true
     * returns the invalid-email message.
     */
    private String parseSignUpServerErrorData(JSONArray field, String description) {

        Map<String, String> errorDataHashTable = new Hashtable<>();
        errorDataHashTable.put("nameMissing", context.getString(R.string.name_empty_error));
        errorDataHashTable.put("nameInvalid", context.getString(R.string.invalid_name));
        errorDataHashTable.put("emailMissing", context.getString(R.string.email_empty_error));
        errorDataHashTable.put("emailInvalid", context.getString(R.string.email_invalid_error));
        errorDataHashTable.put("emailAlreadyInUse", context.getString(R.string.email_unique_error));
        errorDataHashTable.put("passwordInvalid", context.getString(R.string.password_complexity_error));
        // Both password flags map to the same complexity message.
        errorDataHashTable.put("passwordWeak", context.getString(R.string.password_complexity_error));

        for (int i = 0; i < field.length(); i++) {
            // `getBoolean` throws when a key is missing. The entry is then skipped, so each entry
            // must hold every flag up to the one that is true.
            try {
                JSONObject fieldObject = field.getJSONObject(i);
                if (fieldObject.getBoolean("nameMissing")) {
                    return errorDataHashTable.get("nameMissing");
                } else if (fieldObject.getBoolean("nameInvalid")) {
                    return errorDataHashTable.get("nameInvalid");
                } else if (fieldObject.getBoolean("emailMissing")) {
                    return errorDataHashTable.get("emailMissing");
                } else if (fieldObject.getBoolean("emailInvalid")) {
                    return errorDataHashTable.get("emailInvalid");
                } else if (fieldObject.getBoolean("emailAlreadyInUse")) {
                    return errorDataHashTable.get("emailAlreadyInUse");
                } else if (fieldObject.getBoolean("passwordInvalid")) {
                    return errorDataHashTable.get("passwordInvalid");
                } else if (fieldObject.getBoolean("passwordWeak")) {
                    return errorDataHashTable.get("passwordWeak");
                }
            } catch (JSONException e) {
                Log.e(CONNECTION_MANAGER_DEBUG_TAG, e.getMessage(), e);
            }
        }
        // Used when no entry has a true flag, or when every entry failed to parse.
        return description;
    }

    /**
     * Older sign-up flow that posts an XML request string and never errors to its subscriber: a
     * network error produces a response marked offline instead.
     */
    public Single<SignUpResponse> sendSignUpRequest(SignUpData signUpData) {

        return Single.create(emitter -> {

            // The OS type, app version and request body are computed only when the Single is
            // subscribed.
            String deviceOSType = DeviceUtil.isTablet(this.context) ? "ANDROID" : "ANDROIDPHONE";
            String appVersionName = ConfigManager.getAppVersionName(this.context);
            SignUpResponse signUpResponse = new SignUpResponse();
            String requestString = new SignUpRequest().getRequestForResponse(signUpData);

            // Everything except the body goes in the query string: `rt` (the REQUEST_SIGNUP
            // ordinal, 9), `ver`, `osType` and `signupSource`.
            Rx2ANRequest request = Rx2AndroidNetworking.post(getSyncUrl())
                    .setPriority(Priority.HIGH)
                    .addQueryParameter(PARAM_REQUESTTYPE,
                            String.valueOf(RequestType.REQUEST_SIGNUP.ordinal()))
                    .addQueryParameter(PARAM_VERSION, appVersionName)
                    .addQueryParameter(PARAM_OS_TYPE, deviceOSType)
                    .addQueryParameter(PARAM_SIGNUP_SOURCE, String.valueOf(signUpData.getSignUpSource()))
                    .addStringBody(requestString)
                    .build();
            // The inner request is subscribed separately and the result is handed to the Single's
            // emitter, so disposing the Single does not cancel this subscription.
            request.getStringObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe((Consumer<String>) s -> {

                        signUpResponse.parseXmlData(new ByteArrayInputStream(s.getBytes("UTF-8")));
                        emitter.onSuccess(signUpResponse);
                    }, error -> {

                        // Any request error is turned into an offline result and delivered as
                        // success.
                        signUpResponse.setResultOffline();
                        emitter.onSuccess(signUpResponse);
                    });
        });
    }

    /**
     * Uploads all feedback items in one JSON array. It completes only when the server's reply
     * contains `"resultCode":19`, and any other reply or network failure becomes an error.
     */
    public Completable sendFeedback(List<Feedback> feedbackList) {

        return Completable.create(
                emitter -> {
                    // A null or empty list completes at once with no network call, which also
                    // keeps the comma stripping below from running on an empty string.
                    if (feedbackList == null || feedbackList.isEmpty()) {
                        emitter.onComplete();
                    } else {
                        // Each item's JSON is followed by a comma; two items A and B give "A,B,",
                        // and the trailing comma is cut below to give "[A,B]".
                        String json = "";
                        for (Feedback f : feedbackList) {
                            json = json + (f.toJSON() + ",");
                        }
                        json = "[" + json.substring(0, json.length() - 1) + "]";
                        Log.e(TAG, "JSON FEEDBACK -----> " + json);
                        // Adds `rt` (the REQUEST_FEEDBACK ordinal, 10), `ver` and `type=json` to
                        // the query string, and sends the array as the string body.
                        Rx2ANRequest rx2ANRequest = Rx2AndroidNetworking.post(this.getSyncUrl())
                                .setPriority(Priority.MEDIUM)
                                .addHeaders(CONTENT_TYPE, "application/json")
                                .addHeaders(CHAR_SET, "charset=utf-8")
                                .addQueryParameter(PARAM_REQUESTTYPE, String.valueOf(RequestType.REQUEST_FEEDBACK.ordinal()))
                                .addQueryParameter(PARAM_VERSION, ConfigManager.getAppVersionName(this.context))
                                .addQueryParameter(PARAM_CONTENT_TYPE, PARAM_CONTENT_TYPE_JSON)
                                .addStringBody(json)
                                .build();
                        rx2ANRequest.getStringObservable()
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .subscribe(res ->
                                {
                                    Log.e(TAG, "JSON FEEDBACK RESULT -----> " + res);
                                    // A plain substring test on the raw reply, so spacing has to
                                    // match exactly, e.g. `"resultCode":19` with no space after
                                    // the colon.
                                    if (res.contains("\"resultCode\":19"))
                                        emitter.onComplete();
                                    else
                                        emitter.onError(new Throwable("Fail to send feedback"));
                                }, error -> emitter.onError(new Throwable("Fail to send feedback")));
                    }
                });
    }

    /**
     * Uploads one survey response, with the same retry, repeat and re-login handling as
     * `rxGetSurveyList`. It emits the first authenticated parsed reply.
     */
    public Observable<SurveyResponseResponse> sendResponse(SurveyResponse r) {
        String requestString;
        try {
            requestString = SurveyResponseRequest.getRequestForResponse(r, this.context);
            // A "re-run" result causes exactly one rebuild, and whatever the second call returns
            // is sent.
            if (requestString.equalsIgnoreCase("re-run")) {
                requestString = SurveyResponseRequest.getRequestForResponse(r, this.context);
            }
        } catch (RuntimeException ex) {
            // Not sent, and not counted as offline: the response stays unsent and the others go on.
            Log.e(TAG, "Fail to build survey response request", ex);
            return Observable.just(new SurveyResponseResponse());
        }
        // Sets Accept-Language to the survey's own language when the response and its survey are
        // present, otherwise to the device's current language.
        Map<String, String> headers = new Hashtable<>();
        if (r != null && r.getSurvey() != null) {
            headers.put(ConnectionManager.PARAM_ACCEPT_LANGUAGE, r.getSurvey().getSurveyLanguage()
            );
        } else {
            headers.put(ConnectionManager.PARAM_ACCEPT_LANGUAGE, LanguageUtil.getCurrentLanguageOnDevice());
        }

        // The body is the built request string, sent as "text/html", with `rt` (the
        // REQUEST_SURVEYRESPONSE ordinal, 4) and `ver` in the query string.
        Rx2ANRequest request = Rx2AndroidNetworking.post(this.getSyncUrl())
                .setPriority(Priority.HIGH)
                .setContentType("text/html")
                .addQueryParameter(
                        PARAM_REQUESTTYPE,
                        String.valueOf(RequestType.REQUEST_SURVEYRESPONSE.ordinal()))
                .addQueryParameter(PARAM_VERSION, ConfigManager.getAppVersionName(context))
                .addHeaders(headers)
                .addStringBody(requestString).build();

        // Same chain as in `rxGetSurveyList`, without `subscribeOn`. Errors are retried up to
        // three times with a 0, 30 or 60 ms wait. After an unauthenticated reply, `loginBlocking`
        // runs and the upload is repeated, and the 30-second timeout covers the gap between items.
        return request.getStringObservable()
                .retryWhen(observable -> observable.compose(ConnectionManager.this.<Throwable>retryWithDelay()))
                .repeatWhen(observable -> observable.compose(ConnectionManager.this.<Object>retryWithDelay()))
                .timeout(30L, TimeUnit.SECONDS)
                .<SurveyResponseResponse>flatMap((Function<String, Observable<SurveyResponseResponse>>) s -> {
                    SurveyResponseResponse so = new SurveyResponseResponse();
                    so.parseXmlData(new ByteArrayInputStream(s.getBytes("UTF-8")));
                    return Observable.just(so);
                })
                .takeUntil(res -> {
                    // result code 11: not authenticated
                    boolean authenticated = res.getResultcode() != ResponseHandler.USER_UNAUTHENTICATED;
                    // Blocks the thread evaluating the predicate until the re-login finishes.
                    if (!authenticated)
                        this.loginBlocking();
                    return authenticated;
                })
                .filter(response -> response.getResultcode() != ResponseHandler.USER_UNAUTHENTICATED);
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPlan() {
        return plan;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    /**
     * Builds "syncUrl?key=value&…" with each value URL-encoded as UTF-8. HashMap gives no fixed
     * key order, so {rt=12, surveyId=5} may come out as "?surveyId=5&rt=12". Every value must be
     * non-null, since `URLEncoder.encode` is given it directly.
     */
    private String getRequestUrlWithParams(HashMap<String, String> hashMap) {
        StringBuilder postData = new StringBuilder();

        for (String key : hashMap.keySet()) {
            String data = null;
            try {
                data = URLEncoder.encode(hashMap.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                final String msg = "Problem parsing URL param data";
                Log.d(CONNECTION_MANAGER_DEBUG_TAG, msg, e);
            }

            // The "&" separator goes before every pair except the first, so the query has no
            // leading or trailing separator.
            if (postData.length() > 0) postData.append("&");
            postData.append(key + "=" + data);
        }
        // Depends on `getSyncUrl`; if that resolves to "", the result is only "?…".
        return (getSyncUrl() + "?" + postData.toString());
    }

}
