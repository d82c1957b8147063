package com.ralvolio.UCMobile;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.esna.log.UcLog;

// Shown while the server calls the user back on the own phone. It registers itself as
// Rt.callbackBanner; Rt closes it (doFinish) when the call comes in or the server reports HANGUP.
public class ActivityBanner extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Rt rt = Rt.rt;
		if (rt == null) {
			finish();
			return;
		}
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		text.setText(rt.rc.str(UCMobileRCBase.IDS_CALLBACK_BANNER_TEXT));
		setContentView(text);
		rt.callbackBanner = this;
		UcLog.d("UC.Banner", "Callback banner shown");
	}

	public void doFinish() {
		finish();
	}

	@Override
	protected void onDestroy() {
		Rt rt = Rt.rt;
		if (rt != null && rt.callbackBanner == this)
			rt.callbackBanner = null;
		super.onDestroy();
	}
}
