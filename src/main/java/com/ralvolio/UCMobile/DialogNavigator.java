/*
 * Builds a dialog with a number picker over pages 1 to pagesTotal and an OK button. Pressing OK
 * closes the dialog and hands the picked page to the target; other ways of closing it report
 * nothing.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

// Dialog to pick a page number from 1 to pagesTotal; the pick goes to the IPageNavigation.
public class DialogNavigator extends Dialog {
	public DialogNavigator(Context context, String title, int pageNo, int pagesTotal, final IPageNavigation target) {
		super(context);
		setTitle(title);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(20, 8, 20, 8);

		final NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(1);
		// Math.max keeps the range valid when pagesTotal is 0 or negative, so the picker then
		// offers only page 1.
		picker.setMaxValue(Math.max(1, pagesTotal));
		picker.setValue(pageNo);
		// Without wrapping, scrolling stops at the first and last page instead of cycling from the
		// last page back to 1.
		picker.setWrapSelectorWheel(false);
		content.addView(picker);

		ButtonExt buttonGo = new ButtonExt(context);
		buttonGo.setText(android.R.string.ok);
		buttonGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				target.pageNavigationSelected(picker.getValue());
			}
		});
		content.addView(buttonGo);
		setContentView(content);
	}
}
