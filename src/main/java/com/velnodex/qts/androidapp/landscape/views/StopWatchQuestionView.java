package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.controller.StopWatchController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

public class StopWatchQuestionView extends BaseView<StopWatchController> {

    private TextView timeTxt;
    private ImageView resetBtn, actionBtn;
    private boolean isRunning = false;

    public StopWatchQuestionView(Context context) {
        super(context);
    }

    @Override protected void refresh() {
        // if view needs to be loaded from XML
        addSurveyView(R.layout.landscape_element_timer_view);

        // use findViewById() to get references to the newly added UI controls
        timeTxt = (TextView) bottomView.findViewById(R.id.landscape_timer_timer_text);
        resetBtn = (ImageView) bottomView.findViewById(R.id.landscape_timer_reset_button);
        actionBtn = (ImageView) bottomView.findViewById(R.id.landscape_timer_action_button);

        // STYLE THE CONTROLS
        int textColor = SurveyUtility.parseColor(currentSurvey.getTextColour());
        timeTxt.setTextColor(textColor);

        // START : SHOW ACTION BTN / RESET HIDDEN
        resetBtn.setVisibility(View.GONE);

        // reset click listener
        resetBtn.setOnClickListener(v -> {
            // Reset hides itself until the next stop.
            if (controller != null) controller.onItemSelect(0);
            resetBtn.setVisibility(View.GONE);
        });

        // send TOGGLE action, notify controller
        actionBtn.setOnClickListener(v -> {
            // The icon shows the next action: a running watch gets the start icon, a stopped one
            // gets pause.
            actionBtn.setImageResource(isRunning ? R.drawable.v8_start : R.drawable.v8_pause);
            // update the controller with the selected answer
            if (controller != null) controller.onItemSelect(isRunning ? 2 : 1);
            isRunning = !isRunning; // toggle
            // Reset appears only after the watch has been stopped.
            if (!isRunning) resetBtn.setVisibility(View.VISIBLE);
        });

        viewDidRender = true;
    }

    public void updateTime(String timeStr) {
        if (timeStr == null || timeTxt == null) return;

        // set the passed in time string
        timeTxt.setText(timeStr);
        // if stop watch is stopped and the final time is NOT 0 then show the reset button
        if (!timeStr.equals("00:00.0") && !isRunning) resetBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected StopWatchController initController() {
        return new StopWatchController();
    }

}
