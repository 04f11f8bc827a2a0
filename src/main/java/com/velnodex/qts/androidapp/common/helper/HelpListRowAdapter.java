package com.velnodex.qts.androidapp.common.helper;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.widget.ArrayAdapter;

import com.velnodex.qts.androidapp.R;

/**
 * Rows of the help screen: one per help topic title (string array help_list_content), in the
 * order of the articles. The tablet list shows the chosen row as activated.
 */
public class HelpListRowAdapter extends ArrayAdapter<String> {

    public HelpListRowAdapter(Context context) {
        this(context, android.R.layout.simple_list_item_activated_1);
    }

    protected HelpListRowAdapter(Context context, @LayoutRes int rowLayout) {
        super(context, rowLayout, context.getResources().getStringArray(R.array.help_list_content));
    }
}
