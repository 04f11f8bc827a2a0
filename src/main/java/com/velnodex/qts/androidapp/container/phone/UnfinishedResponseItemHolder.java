/*
 * Holds one row's views and the response currently bound to it, and turns checkbox changes and
 * options-menu picks into OnItemInteraction events. Listeners are attached once, when the adapter
 * hands over the views. They read the response field when they fire, so a recycled row reports
 * whatever the adapter bound last.
 */
package com.velnodex.qts.androidapp.container.phone;

import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

public class UnfinishedResponseItemHolder {
    public int id;
    /**
     * Set on each bind; every event carries this response.
     */
    public SurveyResponse response;
    public TextView name, datetime;
    public ImageButton options;
    public CheckBox checkBox;
    private final UnfinishedResponseAdapter.OnItemInteraction itemInteraction;

    public UnfinishedResponseItemHolder(UnfinishedResponseAdapter.OnItemInteraction itemInteraction){
        this.itemInteraction = itemInteraction;
    }

    /**
     * Shows the checkbox when true and the options button otherwise; absent views are skipped.
     */
    public void setSelectOption(boolean isSelected){
        if (checkBox != null){
            checkBox.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
        if (options != null){
            options.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Toggling fires the checked-change listener, which sends CHECK; returns the new state, or
     * false when there is no checkbox.
     */
    public boolean toogleCheckbox(){
        if (checkBox != null){
            checkBox.toggle();
            return checkBox.isChecked();
        }
        return false;
    }

    public void setCheckBox(CheckBox checkBox){
        this.checkBox = checkBox;

        if (this.checkBox != null){
            // Fires for taps and for programmatic setChecked or toggle alike.
            this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (itemInteraction != null){
                    itemInteraction.onItemInteract(UnfinishedResponseAdapter.OnItemInteraction.Action.CHECK, response, isChecked);
                }
            });
        }
    }

    /**
     * Expects a non-null button, since the listener is attached directly.
     */
    public void setOption(ImageButton options){
        this.options = options;
        this.options.setOnClickListener(view -> {
            // A fresh popup anchored to the button is built on each tap.
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.unfinished_response_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(menuItem -> {
                // Only rename and delete send events, both with true; other items are consumed by
                // the true return.
                switch (menuItem.getItemId()) {
                    case R.id.rename:
                        if (itemInteraction != null)
                            itemInteraction.onItemInteract(UnfinishedResponseAdapter.OnItemInteraction.Action.RENAME, response, true);
                        break;
                    case R.id.delete:
                        if (itemInteraction != null)
                            itemInteraction.onItemInteract(UnfinishedResponseAdapter.OnItemInteraction.Action.DELETE, response, true);
                        break;
                }
                Log.e("+++++++", "Menu item id: " + menuItem.getItemId());
                return true ;
            });
            popup.show();

        });
    }
}
