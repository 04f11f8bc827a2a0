/*
 * Renders a MenuActionItem array as list rows of two view types: divider rows from
 * list_menu_section and item rows with an icon and label from the given layout. Item rows keep
 * their child views plus the original background and text colors in a holder stored as the view's
 * tag. Each bind restores those defaults before applying the item's icon and label, and for SYNC
 * and FEEDBACK a transparent background with white text, so a recycled row never keeps another
 * item's styling.
 */
package com.velnodex.qts.androidapp.splitview;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;

public class MenuListAdapter extends ArrayAdapter<MenuActionItem> {

    /**
     * View type ids must run from 0 to getViewTypeCount() minus 1, which these two values do.
     */
    private static final int MENU_SECTION = 0;
    private static final int MENU_ITEM = 1;

    /**
     * The same array given to super, indexed directly by position, so positions match the
     * adapter's own items.
     */
    MenuActionItem[] menuItems;
    private Activity activity;
    private int resource;

    public MenuListAdapter(Activity activity, int resource, MenuActionItem[] menuItems) {
        super(activity, resource, menuItems);
        this.activity = activity;
        this.resource = resource;
        this.menuItems = menuItems;
    }

    @Override
    public int getItemViewType(int position) {
        return menuItems[position].isSection() ? MENU_SECTION : MENU_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItemViewHolder holder;
        int type = getItemViewType(position);

        // ListView only passes back a convertView of the same type, so divider rows never receive
        // an item row, and a divider row needs no binding.
        if (type == MENU_SECTION) {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.list_menu_section, null);
            }
        } else {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(resource, null);
                holder = new MenuItemViewHolder();
                holder.menuItemImageView = (ImageView) convertView.findViewById(R.id.menu_item_image_view);
                holder.menuItemTextView = (TextView) convertView.findViewById(R.id.menu_item_text_view);
                // Defaults are captured from the freshly inflated row before any item styling
                // touches it.
                holder.defaultBackground = convertView.getBackground();
                holder.defaultTextColors = holder.menuItemTextView.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (MenuItemViewHolder) convertView.getTag();
            }
            // Resets the styling a SYNC or FEEDBACK row may have left on this recycled view.
            convertView.setBackgroundDrawable(holder.defaultBackground);
            holder.menuItemTextView.setTextColor(holder.defaultTextColors);

            if (menuItems[position] == MenuActionItem.SYNC) {
                holder.menuItemImageView.setImageResource(R.drawable.ic_sync_white_48dp);
                // Tint the sync icon green
                holder.menuItemImageView.getDrawable().setColorFilter(
                        activity.getResources().getColor(R.color.qts_green), PorterDuff.Mode.MULTIPLY);
                holder.menuItemTextView.setText(activity.getResources().getString(R.string.menu_send_receive));
                // Transparent background and white text
                convertView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                holder.menuItemTextView.setTextColor(Color.WHITE);
            } else if (menuItems[position] == MenuActionItem.SURVEYS) {
                holder.menuItemImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_survey));
                holder.menuItemTextView.setText(activity.getResources().getString(R.string.menu_section_surveys));
            } else if (menuItems[position] == MenuActionItem.SECTION_DIVIDER) {
                // Do nothing
            } else if (menuItems[position] == MenuActionItem.SETTINGS) {
                holder.menuItemImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_settings));
                holder.menuItemTextView.setText(activity.getResources().getString(R.string.menu_section_settings));
            } else if (menuItems[position] == MenuActionItem.HELP) {
                holder.menuItemImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_help));
                holder.menuItemTextView.setText(activity.getResources().getString(R.string.menu_section_help));
            } else if (menuItems[position] == MenuActionItem.FEEDBACK) {
                holder.menuItemImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_feedback_white_48dp));
                holder.menuItemTextView.setText(activity.getResources().getString(R.string.menu_section_feedback));
                // Transparent background and white text
                convertView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                holder.menuItemTextView.setTextColor(Color.WHITE);
            } else if (menuItems[position] == MenuActionItem.LOGIN) {
                holder.menuItemImageView.setImageResource(R.drawable.ic_account_circle_white_48dp);
                holder.menuItemTextView.setText(activity.getResources().getString(R.string.login));
            }
        }
        return convertView;
    }

    /**
     * Per-row cache of child views and the row's original background and text colors, stored in
     * the view's tag.
     */
    private static class MenuItemViewHolder {
        public ImageView menuItemImageView;
        public TextView menuItemTextView;
        public Drawable defaultBackground;
        public ColorStateList defaultTextColors;
    }
}
