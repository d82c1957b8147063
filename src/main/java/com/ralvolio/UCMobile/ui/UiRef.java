package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

// Soft keyboard helpers for the screens.
public class UiRef {
	public static void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	// Focuses the field and opens the keyboard for it.
	public static void startEdit(View v) {
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
}
