/*
 * Connects a service to the server and, when asked, moves the link to a secured one.
 * completeConnectUmstServer builds a new Umst over the current threadSocket and starts that
 * socket. Before that, runSso and runSsoNetwork can fetch an SSO token and exchange it over HTTPS
 * for an access token, which is kept in cfg.tmpUcTokenNonPersistent, and then connect. While
 * runningSslTest is set, isSslTestCommand consumes the server replies of the SSL exchange and ends
 * with onSslStagePassed. Failures are reported through ThreadSocketDisconnected with code 15 and a
 * resource string.
 */
package com.ralvolio.UCMobile;

import android.app.Service;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.umst.IUmstLink;
import com.ralvolio.UCMobile.umst.Umst;

import util.StringUtil;
import util.UCHTTPRequest;

// Implements the logic of connecting to the server and negotiating the security parameters, including SSL/TLS.
public abstract class UCBaseService extends Service implements ThreadSocket.ThreadSocketEvents, IUmstLink
{
	protected volatile int connectTrySeed;
	public volatile Cfg cfg = null;
	public volatile UCMobileRC rc = null;

	public volatile ThreadSocket threadSocket = null;
	public volatile Umst umst = null;

	protected boolean runningSslTest = false;
	protected abstract void onSslStagePassed();

	/**
	 * Starts the SSL exchange, whose reply is expected back through isSslTestCommand as
	 * INSTALLPATH, so runningSslTest is set before the request goes out; umst must already exist.
	 */
	protected final void doSslTest()
	{
		UcLog.i(toString(), "SSL test...");
		runningSslTest = true;
		umst.UCGetInstallPath();
	}

	/**
	 * Returns true when the command belonged to the SSL exchange and was handled here, so the
	 * caller should not process it further; while no test runs it returns false.
	 */
	protected final boolean isSslTestCommand(String command, Map data)
	{
		if (!runningSslTest)
			return false;
		if (command.equals("STARTTLSOK"))
		{
			// After STARTTLSOK the secured link is attempted, and onSslStagePassed runs whether or
			// not that succeeded; only the log shows the outcome.
			boolean rv = umst.TransformToSecured();
			UcLog.i(toString(), "SSL confirmed, starting secure connection: " + (rv ? "success" : "failure"));
			runningSslTest = false;
			onSslStagePassed();
			return true;
		}
		else if (command.equals("INSTALLPATH"))
		{
			// Only the exact value "1" counts as available; a missing STARTTLS field reads as ""
			// and means no SSL.
			boolean sslAvailable = "1".equals(data.TryGet("STARTTLS", ""));
			UcLog.i(toString(), "SSL capability: " + sslAvailable);
			onSslTestResult(sslAvailable);
			return true;
		}
		return false;
	}

	/**
	 * With SSL the test stays running until STARTTLSOK arrives; without it the stage ends at once.
	 */
	private void onSslTestResult(boolean sslAvailable)
	{
		if (sslAvailable)
			umst.UCRequestSend("<CMD>STARTTLS</CMD>", true);
		else
		{
			runningSslTest = false;
			onSslStagePassed();
		}
	}

	public UCBaseService()
	{
		super();
		connectTrySeed = 0;
	}

	/**
	 * Because && binds tighter than ||, this needs a non-empty server and a positive port, plus
	 * either a non-empty mailbox and password or SSO enabled; for example, a set server with port
	 * 0 and useSso true still gives false.
	 */
	protected boolean canAutoconnect()
	{
		return cfg.umstServer != null && cfg.umstServer.length() > 0 && cfg.umstPort > 0 &&
				(cfg.userMailbox != null && cfg.userMailbox.length() > 0 && cfg.userPassword != null && cfg.userPassword.length() > 0 || cfg.useSso);
	}

	/**
	 * connectUmstServer checks this hook; returning false stops the connect there, and a later
	 * connectChangePasswordFinish call runs the check again.
	 */
	protected boolean preConnectUmstServer()
	{
		return true;
	}

	protected void connectUmstServer()
	{
		UcLog.i(toString(), "connectUmstServer()");
		if (preConnectUmstServer())
			completeConnectUmstServer();
	}

	// Connects as a part of a complex logic (such as when SSO needs to fetch a token first and then connect)
	protected void connectChangePasswordFinish()
	{
		UcLog.i(toString(), "connectChangePasswordFinish() Connecting...");
		connectUmstServer();
	}

	// Invalidates the current connect attempt and the cached SSO token
	protected void resetAfterDisconnect()
	{
		connectTrySeed++;
		cfg.tmpUcTokenNonPersistent = null;
	}

	// Invalidates the current connect attempt and resets the SSO cache too
	protected void resetBeforeConnect()
	{
		connectTrySeed++;
		cfg.tmpUcTokenNonPersistent = null;
	}

	protected void runSso()
	{
		runSso(null);
	}

	/**
	 * The callback passes canInvalidate as true only when no invalid token was given, which limits
	 * retries to one. A first failing exchange calls runSso(ssoToken); the second exchange then
	 * runs with canInvalidate false and reports message 905 instead of asking again.
	 */
	protected void runSso(String invalidTokenIfAny)
	{
		ActivityAuthSso.get(invalidTokenIfAny, this, rc, new ActivityAuthSso.Result()
		{
			@Override
			public void accountTokenResult(String token, String errorId, String errorDetails, Object tag1, Object tag2)
			{
				if (token != null)
					runSsoNetwork(token, invalidTokenIfAny == null);
				else
				{
					String msg = ActivityAuthSso.describeError(errorId, errorDetails, rc);
					ThreadSocketDisconnected(threadSocket, 15, msg);
				}
			}
		}, null, null);
	}

	protected void runSsoNetwork(String ssoToken, boolean canInvalidate)
	{
		UcLog.d(toString(), "Get UC token");
		String url = "https://" + cfg.umstServer + "/ucsso/sso.asmx/RefreshToken?out=json&nontlm=1&clientId=UCCM&scope=UCALL&tokenType=access&refreshToken=" + StringUtil.urlEncode(ssoToken);
		UCHTTPRequest httpRequest = UCHTTPRequest.create(url);
		httpRequest.callback = new UCHTTPRequest.UCHTTPRequestCallback()
		{
			@Override
			public void onHttpResult(UCHTTPRequest httpRequest)
			{
				try
				{
					// A status of zero or less is treated as no response and reported with message
					// 906.
					if (httpRequest.responseHttpStatusCode > 0)
					{
						int statusCode = httpRequest.responseHttpStatusCode;
						UcLog.d(toString(), "Get UC token: HTTP status " + statusCode);
						boolean err = statusCode < 200 || statusCode >= 300;
						String ucAccessToken = null, resp = null;
						boolean errInvalidTokenCandidate = false, errSsoDenied = false;
						try
						{
							resp = httpRequest.getResponse();
							if (err)
								UcLog.e(toString(), "Get UC token error: " + resp);
						}
						catch (Exception ex)
						{
							err = true;
						}
						if (resp == null)
						{
							UcLog.e(toString(), "Get UC token error (no data)");
							err = true;
						}
						if (!err)
						{
							String success = extractTagged(resp, "<Success>", "</Success>");
							if (success != null)
							{
								// An explicit non-true Success is a denial: it reports message 904
								// and returns without the token retry.
								if (!success.equalsIgnoreCase("true"))
								{
									errSsoDenied = true;
								}
								else
								{
									ucAccessToken = extractTagged(resp, "<AccessToken>", "</AccessToken>");
									if (ucAccessToken == null)
										errInvalidTokenCandidate = true;
								}
							}
							else
							{
								errInvalidTokenCandidate = true;
							}
							if (errInvalidTokenCandidate)
							{
								UcLog.e(toString(), "Get UC token error (no valid data)");
								err = true;
							}
							else if (errSsoDenied)
							{
								String msg = rc.str(904);
								ThreadSocketDisconnected(threadSocket, 15, msg);
								return;
							}
						}
						// Reached for HTTP errors, unreadable or empty bodies, and a missing
						// Success or AccessToken.
						if (err)
						{
							if (canInvalidate)
								runSso(ssoToken);
							else
							{
								String msg = rc.str(905).replace("%1", "7");
								ThreadSocketDisconnected(threadSocket, 15, msg);
							}
							return;
						}
						// The access token is kept only in memory, and connectChangePasswordFinish
						// then takes the normal connect path.
						cfg.tmpUcTokenNonPersistent = ucAccessToken;
						connectChangePasswordFinish();
					}
					else
					{
						UcLog.e(toString(), "Get UC token: response object is null");
						String msg = rc.str(906);
						ThreadSocketDisconnected(threadSocket, 15, msg);
					}
				}
				catch (Exception ex)
				{
					UcLog.e(toString(), "runSsoNetwork() Failed: " + ex);
					String msg = rc.str(906);
					ThreadSocketDisconnected(threadSocket, 15, msg);
				}
			}
		};
		httpRequest.start();
	}

	/**
	 * Uses the first match of each tag and returns null if either is missing or the end tag comes
	 * first; for example, "<Success>true</Success>" with these tags gives "true".
	 */
	private String extractTagged(String resp, String tag, String tagEnd)
	{
		int p1 = resp.indexOf(tag);
		int p2 = resp.indexOf(tagEnd);
		if (p1 < 0 || p2 < p1)
			return null;
		return resp.substring(p1 + tag.length(), p2);
	}

	@Override
	public String toString()
	{
		// Serves as the log tag throughout, giving the class name plus the hash in hex, so log
		// lines from separate instances can be told apart.
		return this.getClass().getSimpleName() + ":" + Integer.toHexString(hashCode());
	}

	protected void completeConnectUmstServer()
	{
		UcLog.i(toString(), "completeConnectUmstServer()");
		// A fresh Umst is built for each connect and bound to the current threadSocket, which must
		// be assigned before the socket thread is started.
		umst = new Umst(this, rc, cfg);
		umst.setThreadSocket(threadSocket);
		threadSocket.start();
	}

	@Override
	public void onLowMemory()
	{
		UcLog.w(toString(), "MEMORY LOW!!!");
		UcLog.flush();
		super.onLowMemory();
	}
}
