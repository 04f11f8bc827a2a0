/*
 * Displays a select-type question as a vertical RecyclerView list of answers and keeps the
 * on-screen selection in step with a radio-style controller. refresh builds the list from the
 * element's answers and routes the adapter's selection events, debounced, to the controller. The
 * controller calls back into selectElement, deselectElement and deselectAll. These record the
 * choice in the adapter and update whichever row holders are currently attached. A row that is not
 * on screen is scrolled into view and looked up again after a short delay.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.ABaseInputController;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseRadioController;
import com.velnodex.qts.androidapp.landscape.views.adapters.ListAdapter;
import com.velnodex.qts.androidapp.landscape.views.base.BaseSelectTypeInputView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ListQuestionView extends BaseSelectTypeInputView {
    private RecyclerView listView;
    private RecyclerView.LayoutManager layoutManager;
    private ListAdapter adapter;

    /**
     * Milliseconds to wait after scrolling a row into view before looking up its holder again,
     * which gives the RecyclerView time to lay out and bind the row.
     */
    private final int POST_DELAY = 30;

    public ListQuestionView(Context context) {
        super(context);
    }

    @Override
    public void deselectElement(int id) {
        ListAdapter.ViewHolder viewHolder = getHolderFromId(id);
        // The adapter is cleared even when the row is off screen and no holder is found.
        adapter.clearSelectedItemId();

        if (viewHolder != null) {
            viewHolder.deselect();
        }
    }

    @Override
    public void selectElement(final int id) {
        ListAdapter.ViewHolder viewHolder = getHolderFromId(id);
        // The id is stored in the adapter before any holder lookup, so the adapter holds it
        // whether or not the row is attached.
        adapter.setSelectedId(id);

        if (viewHolder != null) {
            viewHolder.selected();
        } else {
            // The row is not bound. For example, if id 42 sits at adapter position 30 below the
            // visible rows, the list scrolls to 30 and retries the lookup on the main thread after
            // POST_DELAY. A position of -1 means the adapter has no such id, and nothing more is
            // done.
            int itemPosition = adapter.getItemPositionById(id);

            if (itemPosition != -1) {
                listView.scrollToPosition(itemPosition);
                Completable
                        .timer(POST_DELAY, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {

                            // The lookup is repeated because the holder found before the scroll
                            // was null. If the row still isn't bound after the delay, it is left
                            // unmarked.
                            ListAdapter.ViewHolder loopAgainViewHolder = getHolderFromId(id);
                            if (loopAgainViewHolder != null) {
                                loopAgainViewHolder.selected();
                            }
                        });
            }
        }
    }

    @Override
    public void deselectAll() {
        if (adapter != null) {
            // -1 stands for no selection in the adapter.
            adapter.setSelectedId(-1);
        }

        // Only attached children are reached here. Rows outside the visible window are covered
        // only by the adapter reset above.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child.getTag() instanceof ListAdapter.ViewHolder) {
                ((ListAdapter.ViewHolder) child.getTag()).deselect();
            }
        }
    }

    @Nullable
    private ListAdapter.ViewHolder getHolderFromId(int id) {
        if (listView == null) {
            return null;
        }

        // Linear scan of the attached children. A child whose tag is null or isn't a
        // ListAdapter.ViewHolder throws inside the try and is skipped, so null means the id is not
        // on screen or the list hasn't been built.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            try {
                ListAdapter.ViewHolder viewHolder = (ListAdapter.ViewHolder) child.getTag();
                if (viewHolder.id == id) {
                    return viewHolder;
                }
            } catch (Exception ignore) { }
        }

        return null;
    }

    @Override
    protected void refresh() {
        // Tracked views are cleared before the list layout is inflated again, so a second refresh
        // starts from an empty state.
        viewElement.clear();

        addSurveyView(R.layout.landscape_list_layout);

        listView = bottomView.findViewById(R.id.landscape_list_view);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);

        adapter = new ListAdapter(element.getSubType());
        // The answers are copied into a new ArrayList, so the adapter doesn't hold the element's
        // own list object.
        adapter.setData(new ArrayList<>(element.getSurveyElementAnswerList()));
        listView.setAdapter(adapter);

        // Selection events less than 150 ms apart collapse to the last one. Taps at 0 ms and 100
        // ms forward only the second, 150 ms after it, on the main thread.
        adapter.getSelectedEvent()
                .debounce(150, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    if (controller != null) {
                        controller.onItemSelect(integer);
                    }
                });

        viewDidRender = true;
    }

    @Override
    protected ABaseInputController initController() {
        return new BaseRadioController();
    }
}
