package com.ralvolio.UCMobile;

import android.app.Activity;
import android.view.View;

import com.ralvolio.UCMobile.messages.Message;

// Screen that creates its view on demand
public abstract class UCScreen
{
	private static int idSeed = 123456;

	// Default: false.
	public boolean autoremove = false;

	protected Rt rt = null;
	protected UCMobileRC rc = null;
	protected IView screenView = null;

	public UCScreen(Rt rt)
	{
		this.rt = rt;
		this.rc = rt.rc;
	}

	protected int genId()
	{
		return idSeed++;
	}

	public String title()
	{
		return rt.appName();
	}

	public String boundButtonStripped()
	{
		String s = boundButton();
		if (s == null)
			return null;
		if (s.length() == 0)
			return null;
		return s;
	}

	public String boundButton()
	{
		return "";
	}

	protected void onShow()
	{
	}

	protected void onRemove()
	{
	}

	protected boolean persistentView()
	{
		return true;
	}

	// UI object encapsulating the content view (though usually implementing android.view.View as well at the same time)
	public interface IView
	{
		public Activity getActivity();

		public View asView();

		public void onReleaseView();

		public void onMessage(Message msg);
	}

	public abstract static class Ui implements IView
	{
		protected ActivityMain activity = null;

		protected Ui(ActivityMain activity)
		{
			this.activity = activity;
		}

		@Override
		public Activity getActivity()
		{
			return activity;
		}

		@Override
		public void onReleaseView()
		{
		}
	}

	// (Re)creates an internal instance of IView.
	protected abstract IView createView(ActivityMain activity);

	// Transitions the internal version of IView to onReleaseView() state if necessary.
	public void releaseView()
	{
		if (screenView != null)
		{
			screenView.onReleaseView();
			screenView = null;
		}
	}

	// Returns a current internal instance of IView, or creates one first if necessary.
	public final IView getView(ActivityMain activity)
	{
		if (screenView != null && screenView.getActivity() != activity)
		{
			releaseView();
			screenView = null;
		}
		if (screenView != null)
			return screenView;
		screenView = createView(activity);
		return screenView;
	}

	public interface IViewXml
	{
		public void setView(ActivityMain activity);
	}

	public interface ISearchMatch<T extends UCScreen>
	{
		public boolean ucScreenMatch(T screen);
	}

	protected void onMessage(Message msg)
	{
		if (screenView != null)
			screenView.onMessage(msg);
	}
}
