package com.ralvolio.UCMobile;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host behaviour as on a device: a spinner tells its listener of a new selection after the call
 * that set it returns (at the next layout), not inside setSelection as Robolectric's shadow does;
 * and the selection sticks (Robolectric's shadow leaves getSelectedItemPosition unchanged).
 */
@Implements(AbsSpinner.class)
public class PostedSpinnerShadow extends ShadowAbsSpinner
{
	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position)
	{
		reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface AbsSpinnerReflector
	{
		@Direct
		void setSelection(int position);
	}
}
