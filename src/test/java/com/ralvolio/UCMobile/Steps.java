package com.ralvolio.UCMobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Looks for a text under a view, shown or not (widgets' RemoteViews, toasts). */
final class Steps
{
	/** True when a text view under v shows the text. */
	static boolean holds(View v, String text)
	{
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (holds(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
