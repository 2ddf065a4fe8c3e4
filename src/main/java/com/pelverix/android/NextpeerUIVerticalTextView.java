/*
 * Lets TextView measure and lay out the text as if it were horizontal, then swaps width and height
 * and rotates the canvas when drawing.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text reads bottom to top (the "new" badge of the current matches rows).
 */
public final class NextpeerUIVerticalTextView extends TextView {

	public NextpeerUIVerticalTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The specs are passed swapped, so the text is measured as if horizontal. For example,
		// text measured 120 wide and 30 tall gives a view 30 wide and 120 tall after the next
		// line.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// TextView.onDraw is bypassed, so the text colour and drawable state are set on the paint
		// here.
		getPaint().setColor(getCurrentTextColor());
		getPaint().drawableState = getDrawableState();
		canvas.save();
		// Moving to the bottom edge and turning by -90 degrees makes the text's baseline run
		// upward.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
