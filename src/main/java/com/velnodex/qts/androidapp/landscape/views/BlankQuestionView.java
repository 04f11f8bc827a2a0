/*
 * Shows a fixed blank page layout as a survey step: refresh adds nothing to it, and initController
 * supplies no controller, so the page has no input of its own and reports no selections.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.controller.GenericController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;

/**
 * Blank question view
 */
public class BlankQuestionView extends BaseView<GenericController> {
    public BlankQuestionView(Context context) {
        super(context);
    }

    @Override
    protected void refresh()
    {

    }
    @Override
    protected int getViewID() {
        return R.layout.landscape_blank_page;
    }

    @Override
    protected GenericController initController() {
        return null;
    }

}
