/*
 * Shows survey answers as rows in a RecyclerView and tracks a single selection by answer id rather
 * than by position, so the highlight follows the answer when rows are recycled. Tapping a row
 * stores its id in selectedId and emits that id through a subject, which callers observe via
 * getSelectedEvent. Each bind compares the row's id with selectedId to show or clear the highlight
 * and check mark. setSelectedId and clearSelectedItemId only change the stored id, so their effect
 * shows on rows as they are next bound.
 */
package com.velnodex.qts.androidapp.landscape.views.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    private List<SurveyElementAnswer> data;
    /**
     * Subject behind getSelectedEvent; it emits only to observers subscribed before the tap.
     */
    private final PublishSubject<Integer> onItemClick = PublishSubject.create();
    private int selectedId = -1;

    /**
     * Gets the holder from the view tag set in onBindViewHolder and stores the id before emitting,
     * so a rebind triggered by a subscriber already sees the new selection.
     */
    private View.OnClickListener onClicked = v -> {
       if(v == null) {
           return;
       }
       ViewHolder viewHolder = (ViewHolder) v.getTag();
       selectedId = viewHolder.id;
       onItemClick.onNext(viewHolder.id);
    };

    private final int type;

    public ListAdapter(final int type) {
        this.type = type;
    }

    public void setData(final List<SurveyElementAnswer> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public Observable<Integer> getSelectedEvent() {
        return onItemClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.landscape_list_item, parent, false);
        // Clears the highlight when a row leaves the window; if the row is shown again,
        // onBindViewHolder re-highlights it when its id still equals selectedId.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.deselect();
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        // A holder still highlighted from its previous binding is cleared, so its old id does not
        // override the stored selection before that id is replaced below.
        if (holder.isSelected) {
            holder.deselect();
        }
        holder.pos = pos;
        holder.setId(data.get(pos).getSurveyElementAnswerId());
        holder.setText(data.get(pos).getValue());
        // Both the click listener and the detach listener recover the holder from this tag.
        holder.view.setTag(holder);
        holder.view.setOnClickListener(onClicked);
        // With the default of -1, no row is highlighted unless an answer actually has id -1.
        if(holder.id == selectedId) {
            holder.selected();
        } else {
            holder.deselect();
        }
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public void clearSelectedItemId() {
        if (this.selectedId == -1) {
            return;
        }
        this.selectedId = -1;
    }

    /**
     * Linear scan that returns the index of the first answer with the given id, or -1 if there is
     * none; it expects setData to have been called.
     */
    public int getItemPositionById(int surveyElementAnswerId) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getSurveyElementAnswerId() == surveyElementAnswerId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // Before setData is called the list shows no rows.
        if(this.data == null) {
            return 0;
        }
        return this.data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public int id;
        public int pos;
        /**
         * Parsed with Color.parseColor each time the row is selected, so it must stay a valid
         * color string.
         */
        public String buttonColor = "#DADADA";
        public boolean isSelected = false;
        public View view;
        public ImageView checker;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            // The check mark may be absent from the layout, so selected and deselect null-check
            // it.
            checker = (ImageView) this.view.findViewById(R.id.landscape_list_item_checker);
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setText(final String data) {
            // A null value returns without touching the TextView.
            if (data == null) {
                return;
            }
            final TextView myText = (TextView) this.view.findViewById(R.id.landscape_list_view_text);
            myText.setTextColor(Color.parseColor("#404040"));
            myText.setText(data);
        }

        public void selected() {
            isSelected = true;
            view.setBackgroundColor(Color.parseColor(buttonColor));
            if (checker != null) {
                checker.setVisibility(View.VISIBLE);
            }
        }

        public void deselect() {
            isSelected = false;
            view.setBackgroundColor(Color.TRANSPARENT);
            if (checker != null) {
                checker.setVisibility(View.INVISIBLE);
            }
        }
    }
}
