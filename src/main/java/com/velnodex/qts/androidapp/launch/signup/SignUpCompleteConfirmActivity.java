/*
 * Shows the instructions that follow sign-up: three localized headers and a confirm button, with
 * the third header hidden unless the launching intent says a step-three use case was picked. On
 * tablets the image is resized to a third of the shorter screen side. Back is ignored, and the
 * confirm handler simply finishes the activity.
 */
package com.velnodex.qts.androidapp.launch.signup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

public class SignUpCompleteConfirmActivity extends AppCompatActivity {

    public boolean landscape = false;
    private static final float IMAGE_SCALE_RATIO = 0.33f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.updateSystemResourceWithCurrentLanguage();
        setContentView(R.layout.sign_up_complete_confirm_activity);
        ((TextView) findViewById(R.id.tvHeader1)).setText(QuickTapSurvey.getAppContext().getString(R.string.go_to_our_website_to_build_your_first_survey));
        ((TextView) findViewById(R.id.tvHeader2)).setText(QuickTapSurvey.getAppContext().getString(R.string.check_your_email_for_a_full_getting_started_guide_and_video));
        ((TextView) findViewById(R.id.tvHeader3)).setText(QuickTapSurvey.getAppContext().getString(R.string.we_have_also_automatically_pre_loaded_a_sample_survey_into_your_account_based_on_the_information_you_provided_you_can_customize_this_survey_through_our_website));
        ((Button) findViewById(R.id.btnConfirm)).setText(QuickTapSurvey.getAppContext().getString(R.string.i_ve_built_my_first_survey));

        // The extra defaults to false, so an intent without it also hides the third header.
        // INVISIBLE keeps the header's space in the layout.
        if (!getIntent().getBooleanExtra(NewSignUpActivity.KEY_SIGN_UP_STEP_3_STATE, false)) {
            // hiding step three, if it is not configured.
            findViewById(R.id.tvHeader3).setVisibility(View.INVISIBLE);
        }

        if (DeviceUtil.isTablet(this))
            scaleView();
    }

    private void scaleView() {

        int width = (DeviceUtil.getScreenInformation(this)).x;
        int height = DeviceUtil.getScreenInformation(this).y;

        // Uses the shorter side so the square image fits in either orientation. On a 1000x1600
        // screen, 1000 * 0.33 = 330 pixels.
        int screenSideLength = width < height ? width : height;
        int cardSize = (int) (screenSideLength * IMAGE_SCALE_RATIO);

        ImageView card = (ImageView) findViewById(R.id.ivImg);
        card.getLayoutParams().width = cardSize;
        card.getLayoutParams().height = cardSize;
    }

    /**
     * This empty override turns off back navigation on this screen.
     */
    @Override
    public void onBackPressed() {
        /*Do nothing here */
    }

    public void onConfirmButtonPressed(View view) {
        finish();
    }

}
