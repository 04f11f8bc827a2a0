package com.velnodex.qts.androidapp.common.helper;

import android.content.Context;

/**
 * Help topic rows for the phone help list, which opens each topic on its own screen and so keeps
 * no chosen row.
 */
public class PhoneHelpListRowAdapter extends HelpListRowAdapter {

    public PhoneHelpListRowAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
