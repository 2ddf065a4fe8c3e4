/*
 * Wraps a PopupWindow whose touch interceptor dismisses it on touches outside. setContentView
 * records the root view, and subclasses call preShow before showing the popup to apply the
 * background, size and focus settings it needs.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups: a PopupWindow that closes on a touch outside its content.
 */
class BasePopupWindow {

	protected final PopupWindow popupWindow;

	protected final WindowManager windowManager;

	private View rootView;

	public BasePopupWindow(final Context context) {
		popupWindow = new PopupWindow(context);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// An outside touch is consumed and closes the popup; other touches pass on to the
				// content.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Must run before show: a background is needed for the outside touches to arrive.
	 */
	protected void preShow() {
		if (rootView == null) {
			// Fails fast when no content view has been set.
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Outside touchability is what lets the interceptor receive ACTION_OUTSIDE.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(rootView);
	}

	public void setContentView(final View root) {
		// Kept so that preShow can check it and set it again.
		rootView = root;
		popupWindow.setContentView(root);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
