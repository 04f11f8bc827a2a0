/*
 * Supplies a pager with three swipeable pages, each built from one layout that shows a drawable
 * and a title string taken from two parallel arrays by page index. The pager calls instantiateItem
 * to inflate and attach a page and destroyItem to detach it again. isViewFromObject works by
 * identity because the inflated view itself is returned as the page's key object.
 */
package com.velnodex.qts.androidapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

public class LaunchScreenImageSwipeAdapter extends PagerAdapter {

    // Declare Variables
    private final Context context;
    /**
     * Read by page position together with titleResources, so both arrays must keep the same
     * length; getCount looks only at this one.
     */
    private final int[] imagesResources = new int[]{
            R.drawable.launch_screen_swap_img_1,
            R.drawable.launch_screen_swap_img_2,
            R.drawable.launch_screen_swap_img_3
    };

    private final int[] titleResources = new int[]{
            R.string.launch_screen_sliding_image_title_1,
            R.string.launch_screen_sliding_image_title_2,
            R.string.launch_screen_sliding_image_title_3
    };

    public LaunchScreenImageSwipeAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        return imagesResources.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // Runs before the title string is resolved below, so whatever it changes in the resources
        // applies to this page's title.
        LanguageUtil.updateSystemResourceWithCurrentLanguage();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // Inflated with attachToRoot false and added to the container by hand below, so the
        // returned view is the page itself rather than the container.
        View swipeView = inflater.inflate(R.layout.launch_screen_image_swipe_adater, container, false);
        ImageView imageView = swipeView.findViewById(R.id.ivImageView);
        imageView.setImageResource(imagesResources[position]);

        TextView tvImageTitle = swipeView.findViewById(R.id.tvTitle);
        tvImageTitle.setText(QuickTapSurvey.getAppContext().getString(titleResources[position]));

        container.addView(swipeView);

        return swipeView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // The cast expects the layout's root to be a RelativeLayout; any other root type throws
        // ClassCastException here.
        container.removeView((RelativeLayout) object);
    }
}
