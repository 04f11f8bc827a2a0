/*
 * Callback for a finished task; implementers also supply a FragmentManager.
 */
package com.velnodex.qts.androidapp.utils;

import android.app.FragmentManager;

public interface OnTaskCompleted
{
    void onTaskCompleted();
    FragmentManager getFragmentManager();
}
