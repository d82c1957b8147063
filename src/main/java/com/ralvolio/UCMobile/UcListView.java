/*
 * List view that keeps adapter changes on the thread that created it and can clear a remembered
 * pressed row. The creating thread and its looper are captured at construction. A setAdapter call
 * from any other thread posts a reusable runnable back to that looper, and unpress runs when a
 * screen-shown message arrives.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageScreenShown;

class UcListView extends ListView
{
	protected View _itemPressed = null;
	protected Handler handler = null;
	protected Thread thread = Thread.currentThread();
	protected Looper looper = Looper.myLooper();
	protected Runnable runnableSetAdapter = null;
	protected ListAdapter adapterLastSet = null;

	public UcListView(Context context)
	{
		super(context);
		if (looper == null)
			handler = new Handler();
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void handleMessage(Message msg)
	{
		if (msg instanceof MessageScreenShown)
			unpress();
	}

	/**
	 * Only the latest adapter is applied when the posted runnable runs, so several calls from
	 * other threads before then end with the last one. The handler is made lazily on the captured
	 * looper, and if the thread check throws, the adapter is set directly.
	 */
	@Override
	public void setAdapter(final ListAdapter adapter)
	{
		adapterLastSet = adapter;
		try
		{
			// Adapter changes from other threads are posted to the thread that created the view
			if (Thread.currentThread() != thread)
			{
				if (runnableSetAdapter == null)
					runnableSetAdapter = new Runnable()
					{
						@Override
						public void run()
						{
							setAdapter(adapterLastSet);
						}
					};
				if (handler == null)
					handler = new Handler(looper);
				handler.post(runnableSetAdapter);
				return;
			}
		}
		catch (Exception ex)
		{
		}
		super.setAdapter(adapter);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Layout exceptions are logged under the "UC.UcListView" tag and swallowed instead of
		// propagating.
		try
		{
			super.onLayout(changed, l, t, r, b);
		}
		catch (Exception ex)
		{
			Log.d("UC.UcListView", "onLayout() " + ex.toString());
		}
	}

	public void unpress()
	{
		if (_itemPressed == null)
			return;
		// Turns the list's own pressed state on and off, then clears the remembered row, so a
		// second call returns at once.
		setPressed(true);
		setPressed(false);
		_itemPressed.setPressed(false);
		_itemPressed = null;
	}

	public void rememberPressed(View view)
	{
		_itemPressed = view;
	}
}
