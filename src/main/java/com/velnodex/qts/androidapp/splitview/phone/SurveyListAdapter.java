/*
 * Backs a list with one row per Survey. Each row shows an icon chosen by state and orientation,
 * response counts for published surveys, the last-modified date, and a button that opens
 * PhoneSurveySummaryFragment for that survey. Rows are recycled through a view holder stored as
 * the view's tag. While a row is attached to a window, its holder subscribes to
 * UploadResponseManager.updateNotify and updates its sent and unsent text in place, with no
 * rebind. The adapter can also subscribe itself through listenForSurveyUpdate to copy those counts
 * into its backing list, so later rebinds show the same numbers; removeSurveyUpdate ends that
 * subscription.
 */
package com.velnodex.qts.androidapp.splitview.phone;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.UploadResponseManager;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.List;

public class SurveyListAdapter extends BaseAdapter {

    private static String TAG = SurveyListAdapter.class.getSimpleName();
    private Activity mActivity;
    private static LayoutInflater inflater = null;
    /**
     * May be null, in which case getCount returns 0; the list is held by reference and its entries
     * are changed in place by the update subscription.
     */
    private List<Survey> mSurveyArray;
    private Disposable disposable;

    public SurveyListAdapter(Activity activity, List<Survey> surveys) {
        mActivity = activity;
        mSurveyArray = surveys;
    }

    /**
     * Copies only the unsent and sent counts into the first entry whose id matches, on the main
     * thread. It does not call notifyDataSetChanged, so visible rows rely on their holders' own
     * subscriptions. Example: an update for survey 7 with sent 3 and unsent 0 sets those two
     * fields on the list entry with id 7.
     */
    public void listenForSurveyUpdate() {
        this.disposable = UploadResponseManager.updateNotify
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(survey -> {
                    if (mSurveyArray != null && survey != null) {
                        for (int i = 0; i < mSurveyArray.size(); i++) {
                            if (mSurveyArray.get(i).getSurveyId() == survey.getSurveyId()) {
                                mSurveyArray.get(i).setUnsent(survey.getUnsent());
                                mSurveyArray.get(i).setSent(survey.getSent());
                                break;
                            }
                        }
                    }
                });
    }

    public void removeSurveyUpdate() {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }

    public void updateData(List<Survey> surveyData) {
        // Swaps the reference only; rows redraw only when the adapter is next notified or rebound.
        mSurveyArray = surveyData;
    }

    @Override
    public int getCount() {
        return mSurveyArray == null ? 0 : mSurveyArray.size();
    }

    @Override
    public Survey getItem(int position) {
        // Expects a non-null list and a position within it.
        return mSurveyArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row, not the survey, when the list changes.
        return position;
    }

    /**
     * Caches a row's child views plus the id of the survey last bound to it, which the update
     * subscription uses to filter events.
     */
    static class SurveyListItemViewHolder {
        ImageView surveyStateImageView;
        TextView titleTextView;
        TextView completedTextView;
        TextView sentTextView;
        TextView unsentTextView;
        TextView dateTextView;
        TextView unfinishedTextView;
        ImageButton surveySummaryButton;
        /**
         * Rewritten on every bind, so a recycled row starts listening for its new survey's
         * updates.
         */
        int id;
        private Disposable disposable;

        /**
         * Observes on the main thread so the setters can touch views; updates for other survey ids
         * are ignored.
         */
        public void viewActive() {
            disposable = UploadResponseManager.updateNotify
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(survey -> {
                        if (survey != null && survey.getSurveyId() == id) {
                            setSent(survey.getSent());
                            setUnsent(survey.getUnsent());
                        }
                    });
        }

        /**
         * The field is cleared after disposing, so the next attach starts a new subscription.
         */
        public void viewDestroy() {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
                disposable = null;
            }
        }

        /**
         * Also makes the view visible, because draft rows hide it.
         */
        public void setSent(int sentCount) {
            String sent = String.format(sentTextView.getContext().getResources().getString(R.string.menu_sent_count), sentCount);
            sentTextView.setText(sent);
            sentTextView.setVisibility(View.VISIBLE);
        }

        /**
         * A positive count gets the highlighted drawable with white text; zero or less gets a
         * transparent background and dark gray text. Both branches set their styling, so a
         * recycled row does not keep its previous look.
         */
        public void setUnsent(int unsentCount) {
            String unsent = String.format(unsentTextView.getContext().getResources().getString(R.string.menu_unsent_count), unsentCount);
            unsentTextView.setText(unsent);
            if (unsentCount > 0) {
                unsentTextView.setBackground(unsentTextView.getContext().getResources().getDrawable(R.drawable.unsent_response_background));
                unsentTextView.setTextColor(Color.WHITE);
            } else {
                unsentTextView.setBackgroundColor(Color.TRANSPARENT);
                unsentTextView.setTextColor(unsentTextView.getContext().getResources().getColor(R.color.qts_dark_gray));
            }
        }
    }

    /**
     * One listener is shared by every row; it finds the holder through the view tag, so each
     * subscription exists only while its row is on screen.
     */
    private View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            if (v != null && v.getTag() != null && v.getTag() instanceof SurveyListItemViewHolder) {
                ((SurveyListItemViewHolder) v.getTag()).viewActive();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (v != null && v.getTag() != null && v.getTag() instanceof SurveyListItemViewHolder) {
                ((SurveyListItemViewHolder) v.getTag()).viewDestroy();
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Shared by all adapter instances because the field is static, so it is recreated
        // whenever the parent's context differs from the one it was built with.
        if (inflater == null || inflater.getContext() != parent.getContext())
            inflater = LayoutInflater.from(parent.getContext());

        SurveyListItemViewHolder holder;
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.survey_list_item, parent, false);
            // Added once when the view is inflated, not on each rebind, so recycling does not
            // stack listeners.
            vi.addOnAttachStateChangeListener(attachStateListener);
            holder = new SurveyListItemViewHolder();
            holder.surveyStateImageView = (ImageView) vi.findViewById(R.id.survey_state_image);
            holder.titleTextView = (TextView) vi.findViewById(R.id.survey_title);
            holder.completedTextView = (TextView) vi.findViewById(R.id.completed);
            holder.sentTextView = (TextView) vi.findViewById(R.id.sent);
            holder.unsentTextView = (TextView) vi.findViewById(R.id.unsent);
            holder.dateTextView = (TextView) vi.findViewById(R.id.date);
            holder.unfinishedTextView = (TextView) vi.findViewById(R.id.unfinished);
            holder.surveySummaryButton = (ImageButton) vi.findViewById(R.id.survey_summary_button);
            vi.setTag(holder);
        } else
            holder = (SurveyListItemViewHolder) vi.getTag();

        final Survey survey = mSurveyArray.get(position);

        // Set before any text, so an update that arrives after this bind targets the new survey.
        holder.id = survey.getSurveyId();
        holder.titleTextView.setText(survey.getName());
        // State 0 is draft, 1 is published; orientation 0 landscape, 1 portrait, 2 kiosk, otherwise web survey
        if (survey.getState() == SurveyConstants.SURVEYSTATE_DRAFT) {
            // Orientation picks the draft icon; any value other than 0, 1 or 2 falls to the
            // default icon.
            switch (survey.getOrientation()) {
                case 0:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_landscape_draft_icn));
                    break;
                case 1:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_portrait_draft_icn));
                    break;
                case 2:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_kiosk_draft_icn));
                    break;
                default:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_websurvey_draft_icn));
                    break;
            }

            // Drafts hide all four count views, so a recycled published row does not carry its
            // counts over.
            holder.completedTextView.setVisibility(View.GONE);
            holder.sentTextView.setVisibility(View.GONE);
            holder.unsentTextView.setVisibility(View.GONE);
            holder.unfinishedTextView.setVisibility(View.GONE);
        } else if (survey.getState() == SurveyConstants.SURVEYSTATE_PUBLISHED) {
            // The same orientation mapping as for drafts, but with the published icons.
            switch (survey.getOrientation()) {
                case 0:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_landscape_published_icn));
                    break;
                case 1:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_portrait_published_icn));
                    break;
                case 2:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_kiosk_published_icn));
                    break;
                default:
                    holder.surveyStateImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.v8_websurvey_published_icn));
                    break;
            }

            String complete = String.format(mActivity.getResources().getString(R.string.menu_completed_count), survey.getCompleted());
            holder.completedTextView.setText(complete);
            holder.completedTextView.setVisibility(View.VISIBLE);

            holder.setSent(survey.getSent());
            // setUnsent leaves visibility alone, so the view is made visible here.
            holder.unsentTextView.setVisibility(View.VISIBLE);

            Log.d(survey.getSurveyId() + ": ", survey.getUnsent() + " unsent");
            holder.setUnsent(survey.getUnsent());

            // Only a positive unfinished count is shown, for example 4 yields the title followed
            // by ": 4".
            if (survey.getUnfinish() > 0) {
                holder.unfinishedTextView.setVisibility(View.VISIBLE);
                String unfinished = mActivity.getString(R.string.unfinished_responses_title) + ": " + survey.getUnfinish();
                holder.unfinishedTextView.setText(unfinished);
            } else holder.unfinishedTextView.setVisibility(View.GONE);
        }
        // Built on each bind in the device's current locale and the default time zone; format
        // receives getLastModified directly.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy 'at' HH:mm:ss Z", LanguageUtil.getCurrentLocaleOnDevice());
        String surveyDate = dateFormat.format(survey.getLastModified());
        holder.dateTextView.setText(surveyDate);
        // A new listener replaces the old one on each bind, so the click always opens the survey
        // currently in this row.
        holder.surveySummaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                // The key must match the one PhoneSurveySummaryFragment reads in onCreate.
                args.putInt("com.velnodex.qts.androidapp.survey_id", survey.getSurveyId());

                PhoneSurveySummaryFragment phoneSurveySummaryFragment = new PhoneSurveySummaryFragment();
                phoneSurveySummaryFragment.setArguments(args);
                // add, not replace, keeps the list fragment underneath, and the "SummaryFrag"
                // back-stack entry is what the summary's up button pops.
                FragmentManager fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm
                        .beginTransaction()
                        .add(R.id.main_container,
                                phoneSurveySummaryFragment,
                                "SummaryFrag");
                fragmentTransaction
                        .addToBackStack("SummaryFrag")
                        .commit();
            }
        });
        return vi;
    }
}
