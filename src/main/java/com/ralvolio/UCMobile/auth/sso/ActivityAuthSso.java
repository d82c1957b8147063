/*
 * Obtains an SSO refresh token, either from private preferences or through a browser sign-in run
 * by this activity. The static get returns a stored token at once. Otherwise it records a
 * TokenRequest with a random state id in a static field and starts this activity with the sign-in
 * URI. The activity opens that URI in a Custom Tab, and the sign-in page redirects to a "uccm" URI
 * that reaches handleIntent through onCreate or onNewIntent. handleAuth then matches the state,
 * stores the token, answers the Result and finishes the activity. The pending request and the
 * cached preferences are static state shared between the static calls and the activity instance.
 * signOut clears the stored token so that the next get goes through sign-in again.
 */
package com.ralvolio.UCMobile.auth.sso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCMobileRC;

import java.util.UUID;
import java.util.Vector;

import util.StringUtil;

// SSO authentification. Application starts this activity, user is reqested to
// authorize, all steps applications see a single entry point, the method "get".
//
public class ActivityAuthSso extends AppCompatActivity {
    /**
     * The hashCode keeps log lines from separate activity instances apart.
     */
    private final String ID = "UC.ActAuthSso{" + hashCode() + "}";
    private static final String TAG = "UC.ActAuthSso";

    /**
     * These error codes are matched by equals in describeError and mapped to localized text.
     */
    public static final String ERR_EXCEPTION = "Error occured";
    public static final String ERR_ACQUIRE_TOKEN = "Cannot acquire authorization token";
    public static final String ERR_ACC_NOT_FOUND = "Account not found";
    public static final String ERR_CANCEL = "User break";
    public static final String ERR_NOT_CONFIGURED = "Not configured";

    // Provides result. Called from UI thread.
    public interface Result {
        public void accountTokenResult(String token, String error, String errorDetails, Object tag1, Object tag2);
    }

    // For managing asynch request
    private static class TokenRequest {
        public Context context;
        public Object tag1, tag2;
        public String requestId;
        public Result callback;
        public UCMobileRC rc;
    }

    private boolean authReceived = false;
    /**
     * Remembers the last sign-in URI so that the restart button can relaunch it with
     * startAuth(null).
     */
    private Uri uriAuthPrev = null;
    /**
     * Only one request can be pending at a time: a second get replaces the first, and only the
     * latest callback is answered.
     */
    private static TokenRequest _lastTokenRequest;
    private static Vector<String> _tokenInvalidations = new Vector<String>(5);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UcLog.i(ID, "Activity created");
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.layout_sso);
        TextView authText = (TextView) findViewById(R.id.auth_text);
        authText.setText(Rt.rt.rc.str(1096));
        Button startAuthAgain = (Button) findViewById(R.id.restart_auth);
        startAuthAgain.setText(Rt.rt.rc.str(1095));
        startAuthAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAuth(null);
            }
        });
        // The starting intent carries either the https sign-in URI from get or a uccm redirect.
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        UcLog.i(ID, "New intent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    @Override
    protected void onPause() {
        UcLog.i(ID, "Pause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        UcLog.i(ID, "Destroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        UcLog.i(ID, "Stop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        UcLog.i(ID, "Start");
        super.onStart();
    }

    @Override
    protected void onResume() {
        UcLog.i(ID, "Resume");
        super.onResume();
    }


    /**
     * Back is swallowed, so the activity does not close through the back button before handleAuth
     * has answered and scheduled finish.
     */
    @Override
    public void onBackPressed() {
        // Disable back button
    }

    private void startAuth(Uri uri) {
        if (uri == null)
            uri = uriAuthPrev;
        UcLog.i(ID, "Start auth: " + uri);
        uriAuthPrev = uri;

        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setStartAnimations(this, 0, 0)
                .setExitAnimations(this, 0, 0)
                .build();
        // FLAG_ACTIVITY_NO_HISTORY keeps the Custom Tab from staying in the back stack once the
        // user navigates away.
        intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.launchUrl(this, uri);
    }


    private void handleAuth(Uri uriRet) {
        TokenRequest request = _lastTokenRequest;
        // The request is cleared before use so that a repeated redirect intent finds nothing and
        // only logs.
        _lastTokenRequest = null;
        if (request != null) {
            UcLog.i(ID, "Handle auth");
            String token = null;
            String state = uriRet.getQueryParameter("state");
            // A missing or mismatched state leaves token null and yields ERR_ACQUIRE_TOKEN.
            if (request.requestId != null && request.requestId.equals(state)) {
                token = uriRet.getQueryParameter("token");
                // A non-empty "token" parameter marks success, but the value stored and returned
                // is the "refreshToken" parameter. If that parameter is absent, the result becomes
                // null and is treated as a failure.
                if (token != null && token.length() > 0) {
                    UcLog.i(ID, "Parsing refresh token");
                    token = uriRet.getQueryParameter("refreshToken");
                }
            }
            else
                UcLog.i(ID, "State does not match request");
            String error = null;
            // An empty token parameter counts as none.
            if (token == null || token.length() == 0) {
                UcLog.i(ID, "No token");
                token = null;
                error = ERR_ACQUIRE_TOKEN;
            }
            else
                prefs(request.context).edit().putString(KEY_REFRESH_TOKEN, token).commit();
            // On success, error is null and describeError returns null, which is the success
            // signal that UcProfile checks.
            request.callback.accountTokenResult(token, error, describeError(error, null, request.rc), request.tag1, request.tag2);
        }
        else
            UcLog.i(ID, "Handle auth: no request info");
        findViewById(R.id.restart_auth).setVisibility(View.INVISIBLE);

        // finish is delayed by 900 ms after the restart button is hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UcLog.i(ID, "Do finish");
                finish();
            }
        }, 900);
    }


    private void handleIntent() {
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            UcLog.i(ID, "Handle intent: null intent");
            return;
        }
        Uri uri = intent.getData();

        if (uri == null) {
            UcLog.i(ID, "Handle intent: null data");
            return;
        }

        String scheme = uri.getScheme();
        // "uccm" is the scheme of the redirect_uri that buildSSOUri sends, so a URI with that
        // scheme is the sign-in result; any other data URI is treated as a new sign-in request.
        if ("uccm".equals(scheme)) {
            UcLog.i(ID, "Handle intent: result");
            handleAuth(uri);
        }
        else {
            UcLog.i(ID, "Handle intent: request");
            startAuth(uri);
        }
    }


    /**
     * A null error returns null, and an unrecognized error is returned unchanged. The known codes
     * are looked up through rc, so rc must be non-null for them; ERR_EXCEPTION and
     * ERR_NOT_CONFIGURED share one string.
     */
    public static final String describeError(String error, String errorDetails, UCMobileRC rc) {
        if (error == null)
            return null;

        if (error.equals(ERR_ACC_NOT_FOUND))
            return rc.str(1048);

        if (error.equals(ERR_EXCEPTION))
            return rc.str(1049);

        if (error.equals(ERR_ACQUIRE_TOKEN))
            return rc.str(1050);

        if (error.equals(ERR_CANCEL))
            return rc.str(1051);

        if (error.equals(ERR_NOT_CONFIGURED))
            return rc.str(1049);

        return error;
    }



    //       ~~~// STATIC //~~~


    private static SharedPreferences _prefs = null;
    private static final String KEY_REFRESH_TOKEN = "rtoken";

    /**
     * The server argument is unused. An empty string is stored instead of removing the key, and
     * get treats any token of length 1 or less as absent.
     */
    public static void signOut(String server, Context context) {
        UcLog.i(TAG, "Sign out");
        SharedPreferences.Editor ed = prefs(context).edit();
        ed.putString(KEY_REFRESH_TOKEN, "");
        ed.commit();
    }


    // Application calls this when finds that token was sent in reply from server,
    // and that token should be acquired in a fair way
    //
    public static void invalidate(String invalidToken, Context context) {
    }

    /**
     * The instance comes from the first caller's context and is reused afterwards for the private
     * "uc-sso" file.
     */
    private static SharedPreferences prefs(Context context) {
        if (_prefs == null)
            _prefs = context.getSharedPreferences("uc-sso", Context.MODE_PRIVATE);
        return _prefs;
    }


    // Protect sensetive data: do not reveal full host
    private static String safeServerAddress(String server) {
        // TODO: implement
        return server;
    }


    /**
     * The security argument becomes the state parameter that handleAuth later compares with
     * requestId.
     */
    private static String buildSSOUri(String ssoServer, String security) {
        return ssoServer + "/ucsso/signin.aspx?redirect_uri=" + StringUtil.urlEncode("uccm://sso") +
                "&state=" + security + "&offlineAccess=1" + "&clientId=" + "UCCM" + "&scope=" + "UCALL";
    }



    // Server argument is not used: the server is read from config
    public static void get(String server, Context context, UCMobileRC rc, Result callback, Object tag1, Object tag2) {
        UcLog.i(TAG, "Get");
        // The application context is stored in the static request and used for starting the
        // activity, so the caller's context is not kept.
        Context app = context.getApplicationContext();

        // A stored refresh token is returned directly
        String token = prefs(app).getString(KEY_REFRESH_TOKEN, null);
        // Any stored token longer than one character is returned synchronously, before get
        // returns. For example, the "" left by signOut fails this check and leads to sign-in.
        if (token != null && token.length() > 1) {
            callback.accountTokenResult(token, null, null, tag1, tag2);
        }
        else {
            // If the app runtime or its config is missing, or umstServer is empty,
            // ERR_NOT_CONFIGURED is reported at once.
            String ssoServer = Rt.rt != null && Rt.rt.cfg != null ? Rt.rt.cfg.umstServer : null;
            if (ssoServer == null || ssoServer.length() == 0) {
                callback.accountTokenResult(null, ERR_NOT_CONFIGURED, describeError(ERR_NOT_CONFIGURED, null, rc), tag1, tag2);
            }
            else {
                TokenRequest request = new TokenRequest();
                request.callback = callback;
                request.requestId = UUID.randomUUID().toString();
                request.rc = rc;
                request.tag1 = tag1;
                request.tag2 = tag2;
                request.context = app;
                _lastTokenRequest = request;

                String authUri = buildSSOUri("https://" + safeServerAddress(ssoServer), request.requestId);
                Intent intent = new Intent(app, ActivityAuthSso.class);
                // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
                // non-activity context such as the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(authUri));
                app.startActivity(intent);
            }
        }
    }
}
