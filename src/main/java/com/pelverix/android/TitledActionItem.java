/*
 * A PlayerProfile that also carries a title and subtitle, always built with the constant 5 as the
 * parent's first argument.
 */
package com.pelverix.android;

import android.graphics.drawable.Drawable;

final class TitledActionItem extends PlayerProfile {

	public final String title;

	public final String subtitle;

	public TitledActionItem(final String name, final Drawable icon,
			final String title, final String subtitle) {
		super(5, name, icon);
		this.title = title;
		this.subtitle = subtitle;
	}
}
