/*
 * Base for dialog fragments: the constructor gives every instance the same default dialogTag, and
 * onCreate applies a title-less style with the library dialog theme.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
    public int dialogTag;

    public BaseDialogFragment()
    {
        dialogTag = -731983;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.NP___Theme_Dialog);
    }
}
