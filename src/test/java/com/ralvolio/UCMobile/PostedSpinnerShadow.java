package com.ralvolio.UCMobile;

import android.os.Handler;
import android.os.Looper;
import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAbsSpinner;

/**
 * Host behaviour as on a device: a spinner tells its listener of a new selection after the call
 * that set it returns (at the next layout), not inside setSelection as Robolectric's shadow does.
 */
@Implements(AbsSpinner.class)
public class PostedSpinnerShadow extends ShadowAbsSpinner
{
	@RealObject
	private AbsSpinner spinner;

	// This replaces the real setSelection, so the posted call runs it before the listener.
	@Implementation
	@Override
	protected void setSelection(int position)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			Shadow.directlyOn(spinner, AbsSpinner.class, "setSelection", ClassParameter.from(int.class, position));
			super.setSelection(position);
		});
	}
}
