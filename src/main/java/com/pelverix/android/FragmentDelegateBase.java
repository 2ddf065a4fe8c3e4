/*
 * Abstract hooks for filling a fragment's argument bundle and supplying its callback.
 */
package com.pelverix.android;

import android.os.Bundle;

public abstract class FragmentDelegateBase {

	public abstract Bundle buildArguments(final Bundle args);
	public abstract BaseFragment.Callback getDelegate();
}
