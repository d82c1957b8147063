/*
 * Gets the user's server address from an account service through three chained asynchronous steps:
 * ActivityAuthSso.get supplies an SSO token, a POST exchanges that token for a JWT, and a GET with
 * the JWT reads the app profile setting "iLinkServer". Each step is started from the callback of
 * the step before it. The outcome reaches the caller through onUcProfile, either as a server with
 * null errors or as a null server with an error. A canRetry flag travels down the chain and allows
 * at most one retry: a 4xx from the JWT exchange restarts from the token step, and an unreadable
 * profile reply repeats only the profile request. Both retries pass canRetry false.
 */
package com.ralvolio.UCMobile.auth;

import android.content.Context;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import util.JSON;
import util.UCHTTPRequest;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class UcProfile {
    private static final String TAG = "UC.Profile";
    /**
     * Used as the parse error text when no UCMobileRC is supplied.
     */
    public static final String ERR_PARSE_EXCEPTION = "Cannot parse reply";


    // Provides UcProfile results. Called from UI thread.
    //
    public interface ProfileConusmer {
        /**
         * A success has a non-empty server and null errors. A failure has a null server and a
         * public error, which may be localized, plus internal details that may be null. tag1 and
         * tag2 come back exactly as the caller passed them.
         */
        public void onUcProfile(String server, String errorPublic, String errorInternal, Object tag1, Object tag2);
    }


    /**
     * The entry point starts the chain with one retry allowed.
     */
    public static void getProfile(final Context context, final ProfileConusmer callback, final UCMobileRC rc, final Object tag1, final Object tag2) {
        getProfileInt(true, context, callback, rc, tag1, tag2);
    }

    /**
     * This is the token step; on success it continues to the JWT exchange overload that takes the
     * token.
     */
    private static void getProfileInt(final boolean canRetry, final Context context, final ProfileConusmer callback, final UCMobileRC rc, final Object tag1, final Object tag2) {

        ActivityAuthSso.Result result = new ActivityAuthSso.Result() {
            @Override
            public void accountTokenResult(final String token, final String error, final String errorDetails, Object tag1, Object tag2) {
                if (error != null)
                    UcLog.d(TAG, "Token raw error: " + error + " / " + errorDetails);
                // describeError returns null only when error is null, so a null accountError here
                // means a token was obtained.
                String accountError = ActivityAuthSso.describeError(error, errorDetails, rc);

                if (accountError != null) {
                    UcLog.d(TAG, "Token error: " + accountError);
                    callback.onUcProfile(null, accountError, errorDetails, tag1, tag2);
                }
                else {
                    UcLog.d(TAG, "Got token");
                    getProfileInt(canRetry, context, token, callback, rc, tag1, tag2);
                }
            }
        };
        ActivityAuthSso.get(null, context, rc, result, tag1, tag2);
    }



    /**
     * Posts the SSO token as a Google OAuth2 credential for the product type in the body, and
     * expects a JSON reply with a "token" field holding the JWT.
     */
    protected static void getProfileInt(final boolean canRetry, final Context context, final String token, final ProfileConusmer callback, final UCMobileRC rc, final Object tag1, final Object tag2) {
        JSONObject jData = new JSONObject();
        try {
            jData.put("auth_provider", "google");
            jData.put("auth_type", "oauth2");
            jData.put("auth_token", token);
            jData.put("product_type", "ilinkpro");
        }
        catch (Exception e) {
        }
        String url = "https://accounts.example/api/1.0/jwt/get_jwt_token/";
        final UCHTTPRequest request = UCHTTPRequest.create(url);
        request.configureCallbackMainThread();
        request.addHeader("Content-Type", "application/json");
        request.requestMethod = "POST";
        request.requestBodyPrepared = JSON.toBytes(jData);

        request.callback = new UCHTTPRequest.UCHTTPRequestCallback() {
            @Override
            public void onHttpResult(UCHTTPRequest sender) {
                int httpStatus = sender.responseHttpStatusCode;
                String response = sender.getResponse();
                UcLog.d(TAG, "Jwt result: HTTP " + httpStatus + ", data is null: " + (response == null ? "true" : "false"));
                String error = null;
                // A 4xx on the first pass is taken as a rejected SSO token, and the chain restarts
                // from token acquisition. For example, a first 401 triggers the retry, and a
                // second 401 falls through to the error "HTTP 401". Because canRetry is false, the
                // profile step in that second pass will not retry either.
                if (httpStatus >= 400 && httpStatus < 500 && canRetry) {
                    UcLog.d(TAG, "Invalid token and rety");
                    // This means invalid account data
                    ActivityAuthSso.invalidate(token, context);
                    getProfileInt(false, context, callback, rc, tag1, tag2);
                    return;
                }
                if (httpStatus < 200 || httpStatus >= 300)
                    error = "HTTP " + httpStatus;
                // A 2xx reply with an empty body, or with JSON lacking a non-empty "token", leaves
                // error null and reaches the fallback below.
                if (error == null && response != null && response.length() > 0) {
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        JSONObject jResponse = new JSONObject(tokener);
                        String jwtToken = jResponse.optString("token", null);
                        if (jwtToken != null && jwtToken.length() > 0) {
                            UcLog.d(TAG, "Got JWT token");
                            getProfileWithJwtToken(canRetry, context, jwtToken, callback, rc, tag1, tag2);
                            return;
                        }
                    } catch (JSONException e) {
                        UcLog.ex(e);
                        if (rc == null)
                            error = ERR_PARSE_EXCEPTION;
                        else
                            error = rc.str(UCMobileRCBase.IDS_ERR_CANTPARSE);
                        // Fall to error
                    }
                }
                // Only a 2xx reply without a usable JWT gets here with a null error. It receives
                // the same string that describeError gives for ERR_ACQUIRE_TOKEN.
                if (error == null)
                    error = rc.str(1050);

                // The same text is passed as both the public and the internal error.
                callback.onUcProfile(null, error, error, tag1, tag2);
            }
        };
        request.start();
    }



    /**
     * The JWT goes in an "Authorization: jwt <token>" header on a GET. The server address is read
     * from the first company_settings entry's profile_setting.
     */
    protected static void getProfileWithJwtToken(final boolean canRetry, final Context context, final String jwtToken, final ProfileConusmer callback, final UCMobileRC rc, final Object tag1, final Object tag2) {
        String url = "https://accounts.example/api/1.0/users/self/products/ilinkpro/app_profile_setting/";
        final UCHTTPRequest request = UCHTTPRequest.create(url);
        request.configureCallbackMainThread();
        request.addHeader("Authorization", "jwt " + jwtToken);

        request.callback = new UCHTTPRequest.UCHTTPRequestCallback() {
            @Override
            public void onHttpResult(UCHTTPRequest sender) {
                int httpStatus = sender.responseHttpStatusCode;
                String response = sender.getResponse();
                String error = null;
                if (httpStatus < 200 || httpStatus >= 300)
                    error = "HTTP " + httpStatus;
                UcLog.d(TAG, "Profile result: HTTP " + httpStatus + ", data is null: " + (response == null ? "true" : "false"));

                JSONObject jroot = null;
                Exception parseException = null;

                if (httpStatus > 0 && httpStatus < 300 && error == null && response != null && response.length() > 0) {
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        jroot = new JSONObject(tokener);

                        // Only the first element of company_settings is read; any later companies
                        // are ignored.
                        JSONArray companies = jroot.optJSONArray("company_settings");
                        JSONObject company = companies != null ? companies.optJSONObject(0) : null;

                        Object attr = company != null ? company.opt("profile_setting") : null;
                        // profile_setting may be an embedded object or a string that holds JSON,
                        // so a string is parsed a second time. If that inner string is not valid
                        // JSON, jroot is already set, so the result is a parse error with no
                        // retry.
                        if (attr instanceof String) {
                            tokener = new JSONTokener(attr.toString());
                            attr = new JSONObject(tokener);
                        }

                        if (attr instanceof JSONObject) {
                            String server = ((JSONObject) attr).optString("iLinkServer", null);
                            if (server != null && server.length() > 0) {
                                // Notify consumer
                                callback.onUcProfile(server, null, null, tag1, tag2);
                                return;
                            }
                        }
                        // No need any retry for parsing, no profile info in reply means really
                        // broken server account
                    } catch (JSONException e) {
                        UcLog.ex(e);
                        parseException = e;
                        if (rc == null)
                            error = ERR_PARSE_EXCEPTION;
                        else
                            error = rc.str(UCMobileRCBase.IDS_ERR_CANTPARSE);
                        // Fall down to error
                    }
                }
                // jroot stays null when the status is not 2xx, the body is null or empty, or the
                // outer JSON fails to parse. For example, a first 500 repeats the request with the
                // same JWT, and a second 500 reports "HTTP 500".
                if (jroot == null && canRetry) {
                    // No readable JSON reply was received, try once more
                    getProfileWithJwtToken(false, context, jwtToken, callback, rc, tag1, tag2);
                    return;
                }

                // This is reached when the JSON parsed but held no non-empty iLinkServer.
                if (error == null)
                    error = rc.str(1082);

                // Internal details hold the exception text only after a parse failure; otherwise
                // they are null.
                callback.onUcProfile(null, error, parseException != null ? parseException.toString() : null, tag1, tag2);
            }
        };
        request.start();
    }
}
