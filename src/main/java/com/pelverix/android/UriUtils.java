/*
 * Appends every bundle entry to the URL as a query parameter, using String.valueOf, so a null
 * value becomes the text "null".
 */
package com.pelverix.android;

import android.net.Uri;
import android.os.Bundle;

/**
 * Builds page URLs: each entry of the bundle becomes a query parameter.
 */
final class UriUtils {

	static Uri buildUri(final String url, final Bundle params) {
		final Uri.Builder builder = Uri.parse(url).buildUpon();
		for (final String key : params.keySet()) {
			builder.appendQueryParameter(key, String.valueOf(params.get(key)));
		}
		return builder.build();
	}
}
