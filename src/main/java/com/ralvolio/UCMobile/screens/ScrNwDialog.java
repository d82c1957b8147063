package com.ralvolio.UCMobile.screens;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageScreenHidden;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.UCMobileRCBase;

/**
 * Dialog shown as a screen of its own on the UI stack: a title and a content view built by the
 * caller. dismiss() pops it. createButtons builds the common message-and-buttons dialog.
 */
public class ScrNwDialog extends UCScreen
{
	/** A dialog button: its text and the action run after the dialog closes (none by default). */
	public static class Task implements Runnable
	{
		public final String title;

		public Task(String title)
		{
			this.title = title;
		}

		@Override
		public void run()
		{
		}
	}

	private String title = null;
	private View content = null;
	private View focus = null;
	private View keyboard = null;

	public ScrNwDialog(Rt rt)
	{
		super(rt);
	}

	/** A dialog with message text and one button per task, in order. */
	public static ScrNwDialog createButtons(Rt rt, ActivityMain activity, String title, String message, Task[] tasks)
	{
		final ScrNwDialog dialog = new ScrNwDialog(rt);
		dialog.setTitle(title);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
		TextView text = new TextView(activity);
		text.setText(message);
		text.setPadding(0, 8, 0, 16);
		layout.addView(text);
		for (final Task task : tasks)
		{
			Button button = new Button(activity);
			button.setText(task.title);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.dismiss();
					task.run();
				}
			});
			layout.addView(button);
		}
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(layout);
		dialog.setContentView(scroll);
		return dialog;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public String title()
	{
		return title;
	}

	// Shown alone, without the section bar.
	@Override
	public String boundButton()
	{
		return null;
	}

	public void setContentView(View content)
	{
		this.content = content;
	}

	/** The view that gets the focus when the dialog shows. */
	public void setFocus(View view)
	{
		focus = view;
	}

	/** The field the soft keyboard opens for while the dialog shows. */
	public void attachKeyboard(View view)
	{
		keyboard = view;
	}

	public void dismiss()
	{
		rt.uiStackPop(this);
	}

	public Button createCancelButton(Context context)
	{
		Button button = new Button(context);
		button.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL));
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dismiss();
			}
		});
		return button;
	}

	@Override
	protected void onMessage(Message msg)
	{
		super.onMessage(msg);
		final View f = focus;
		final View k = keyboard;
		if (msg instanceof MessageScreenShown)
		{
			if (f != null)
				f.post(new Runnable()
				{
					public void run()
					{
						f.requestFocus();
					}
				});
			if (k != null)
				k.post(new Runnable()
				{
					public void run()
					{
						UiRef.startEdit(k);
					}
				});
		}
		else if ((msg instanceof MessageScreenHidden || msg instanceof MessageUiStackPop) && k != null)
		{
			k.post(new Runnable()
			{
				public void run()
				{
					UiRef.hideKeyboard(k);
				}
			});
		}
	}

	@Override
	protected IView createView(ActivityMain activity)
	{
		return new UCScreen.Ui(activity)
		{
			public View asView()
			{
				return content;
			}

			public void onMessage(Message msg)
			{
			}
		};
	}
}
