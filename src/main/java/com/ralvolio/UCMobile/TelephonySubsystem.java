package com.ralvolio.UCMobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.esna.log.UcLog;

// The device's own phone: its number, its call state (passed to the listener), dialing a number
// directly and answering a ringing call.
public class TelephonySubsystem {
	private static final String strIdentity = "UC.Tel";

	// Told of the device's calls: callState when a call starts or ends, callIncoming when one rings.
	public interface ICallListener {
		public void callState(boolean inCall);
		public void callIncoming(String number);
	}

	private final Context context;
	private final ICallListener listener;
	private final TelephonyManager tm;
	private volatile boolean inCall = false;

	// Built on a thread with a looper (the service's main thread): the state listener runs there.
	public TelephonySubsystem(Context context, ICallListener listener) {
		this.context = context;
		this.listener = listener;
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return;
		try {
			tm.listen(new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String number) {
					onState(state, number);
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			UcLog.w(strIdentity, "Call state not available: " + e.toString());
		}
	}

	// "In call" means a call is active (off hook); a ringing call is reported by callIncoming.
	private void onState(int state, String number) {
		if (state == TelephonyManager.CALL_STATE_RINGING)
			listener.callIncoming(number == null ? "" : number);
		boolean now = (state == TelephonyManager.CALL_STATE_OFFHOOK);
		if (now != inCall) {
			inCall = now;
			listener.callState(now);
		}
	}

	public boolean isInCall() {
		return inCall;
	}

	// The number of the device's line, or null when unknown or not permitted.
	public String getDevicePhoneNumber() {
		if (tm == null)
			return null;
		try {
			return tm.getLine1Number();
		} catch (Exception e) {
			UcLog.w(strIdentity, "getDevicePhoneNumber() " + e.toString());
			return null;
		}
	}

	// True when the device has a phone radio.
	public boolean canPlaceAndReceiveCalls() {
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Calls the number from the device; without the call permission the dialer opens with it.
	public void placeCall(String number) {
		boolean direct = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		Intent intent = new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			UcLog.e(strIdentity, "placeCall() " + e.toString());
		}
	}

	// Answering from an app takes Android 8 and the permission to answer calls.
	public boolean canAutoAnswer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			&& ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED;
	}

	// Answers the ringing call; false when it cannot.
	public boolean autoAnswer() {
		if (!canAutoAnswer())
			return false;
		try {
			TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			telecom.acceptRingingCall();
			return true;
		} catch (Exception e) {
			UcLog.e(strIdentity, "autoAnswer() " + e.toString());
			return false;
		}
	}
}
