/*
 * Shows a survey's end screen, which is either plain text or a locally stored image. setSurvey
 * must be called before the view is created. Without a survey or end screen, the layout is
 * returned untouched. A text screen strips HTML from title and description with Jsoup and hides
 * the image. An image screen loads the file from the survey's image directory, scaled to fit the
 * screen, and hides both text views. Any other type leaves the layout as inflated.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.enums.EndScreenType;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;

import java.io.File;

import org.jsoup.Jsoup;

public class PhoneEndScreenFragment extends Fragment{
    /**
     * Supplied through setSurvey; read only in onCreateView.
     */
    private Survey survey;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_end_screen, container, false);
        TextView endScreenTitle = (TextView) view.findViewById(R.id.title_text_view_end_screen);
        TextView endScreenDescription = (TextView) view.findViewById(R.id.description_text_view_end_screen);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_view_end_screen);
        // Returns the inflated layout with its default contents when there is nothing to show.
        if (survey == null || survey.getSurveyEndScreen() == null) return view;

        if (survey.getSurveyEndScreen().getType() == EndScreenType.TEXT.getValue()) {
            // Jsoup.parse(...).text() keeps only the text content, with tags removed and
            // whitespace collapsed.
            String parsedTitle = Jsoup.parse(survey.getSurveyEndScreen().getTitle()).text();
            String parsedDescription = Jsoup.parse(survey.getSurveyEndScreen().getDescription()).text();

            endScreenTitle.setText(parsedTitle);
            endScreenDescription.setText(parsedDescription);
            imageView.setVisibility(View.GONE);

        } else if (survey.getSurveyEndScreen().getType() == EndScreenType.IMAGE.getValue()) {
            // The image is expected on disk under the survey's image directory, named by the last
            // path component of its URL.
            String endScreenImage = FileUtil.getSurveyImagesDirectory(survey, QuickTapSurvey.getAppContext())
                    + "/" + FileUtil.getLastPathComponent(survey.getSurveyEndScreen().getImageURL());

            Point screenSize = DeviceUtil.getScreenInformation(QuickTapSurvey.getAppContext());
            int width = screenSize.x;
            int height = screenSize.y;

            // Picasso shrinks images larger than the screen but never enlarges smaller ones, and
            // centerInside keeps the aspect ratio.
            Picasso.with(getContext()).load(new File(endScreenImage)).resize(width, height).onlyScaleDown().centerInside().into(imageView);
            endScreenTitle.setVisibility(View.GONE);
            endScreenDescription.setVisibility(View.GONE);

        }

        return view;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }
}
