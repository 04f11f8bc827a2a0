/*
 * Shows the unfinished responses of one survey, whose id comes from the fragment arguments. The
 * user can open a response, start a new one, rename or delete a single response, or switch to a
 * multi-select mode and delete several. The unfinisheds list is shared with the adapter, while
 * selected, isSelectState and the adapter's showCheckbox flag together describe select mode.
 * Leaving the screen tells the hosting activity what to load (a row id, 0 or -1) and removes this
 * fragment. Database deletes and renames run on an IO thread; deletes then refresh the count title
 * on the main thread.
 */
package com.velnodex.qts.androidapp.container.phone;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.container.PhoneSurveyContainerActivity;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElementResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UnfinishedResponseListing extends Fragment implements UnfinishedResponseAdapter.OnItemInteraction{

    private static final String UNFINISH_RESPONSELISTING_DEBUG_TAG = "UnfinishedResponseList";
    private TextView titleView;
    private ListView listView;
    private List<SurveyResponse> unfinisheds;
    private UnfinishedResponseAdapter adapter;
    private DatabaseHelper db;
    private Button starNewButton;
    private EditText renameInput;
    private AlertDialog askNameDialog;
    /**
     * Kept from onCreateOptionsMenu; item 0 is hidden on entering select mode and shown again on
     * leaving it, so that callback must have run first.
     */
    private Menu menu;
    private ActionBar actionBar;
    private ImageView deleteSelectedBtn;
    private AlertDialog deleteDialog;
    /**
     * True while rows show checkboxes; it changes what row taps, the bottom button and the other
     * toolbar items do.
     */
    private boolean isSelectState = false;
    /**
     * Responses ticked in select mode; replaced by a new list on entering and leaving the mode.
     */
    private List<SurveyResponse> selected = new ArrayList<>();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.unfinished_response_toolbar_menu, menu);
        this.menu = menu;
    }

    /**
     * List.contains matches by SurveyResponse.equals.
     */
    @Override
    public boolean isItemSelected(SurveyResponse response) {
        if (selected == null)
            return false;
        return selected.contains(response);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Entering select mode turns on checkboxes and rebinds rows, starts an empty selection,
        // relabels the bottom button as select all and swaps the up arrow for a close icon. The
        // delete-selected button stays hidden until a box is checked.
        if (item.getItemId() == R.id.unfinished_select_option){
            isSelectState = true;
            if (adapter != null){
                adapter.showCheckbox = true;
                adapter.notifyDataSetInvalidated();
            }

            menu.getItem(0).setVisible(false);
            selected = new ArrayList<>();
            starNewButton.setText(R.string.button_select_all);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_32);

        }
        else {
            // Any other item, including home, leaves select mode if it is on; otherwise it tells
            // the activity to load no response (-1) and removes this fragment.
            if (isSelectState){
                exitMultiSelect();
            }
            else {
                ((PhoneSurveyContainerActivity) getActivity()).setUnfinishedResponse2Load(-1); //load no unfinished response
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }

        }

        return true;
    }

    /**
     * Reverses what entering select mode set, and also clears the selection and hides the
     * delete-selected button.
     */
    private void exitMultiSelect(){
        isSelectState = false;
        selected = new ArrayList<>();
        menu.getItem(0).setVisible(true);
        deleteSelectedBtn.setVisibility(View.GONE);
        starNewButton.setVisibility(View.VISIBLE);
        starNewButton.setText(R.string.button_start_new_response);
        actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        if (adapter != null){
            adapter.showCheckbox = false;
            adapter.notifyDataSetInvalidated();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // All setup sits in one try; if a step throws, the error is logged and the view is still
        // returned, possibly partly wired or null.
        try{
            setHasOptionsMenu(true);

            view = inflater.inflate(R.layout.portrait_unfinished_response_view, container, false);
            // The toolbar comes first so that actionBar and deleteSelectedBtn exist before any
            // listener uses them.
            initToolbarInSurveyContainerView(view);
            listView = view.findViewById(R.id.unfinished_list);
            titleView = view.findViewById(R.id.unfinished_response_list_title);
            listView.setOnItemClickListener((parent, clickedView, position, id) -> {
                // In select mode a tap toggles that row's checkbox, whose listener updates the
                // selection; otherwise the row id from getItemId is cast to int and passed as the
                // response to load.
                if (isSelectState){
                    if (clickedView != null && clickedView.getTag() instanceof UnfinishedResponseItemHolder){
                        ((UnfinishedResponseItemHolder) clickedView.getTag()).toogleCheckbox();
                    }
                }
                else{
                    Log.e("*****", "---------------------------------> : " + id);
                    ((PhoneSurveyContainerActivity) getActivity()).setUnfinishedResponse2Load((int)id);
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                }
            });
            starNewButton = view.findViewById(R.id.start_new_response);
            view.findViewById(R.id.start_new_response).setOnClickListener(clickedView -> {
                // In select mode this button selects all. Every response is copied into the
                // selection and rows rebind, so isItemSelected checks each box, and each box that
                // changes sends CHECK, which shows the delete-selected button. Otherwise the
                // button passes 0 to the activity and removes the fragment.
                if (isSelectState){
                    selected =  new ArrayList<>( unfinisheds);
                    adapter.notifyDataSetChanged();

                }
                else {
                    ((PhoneSurveyContainerActivity) getActivity()).setUnfinishedResponse2Load(0);
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                }
            });
            // Runs after the views and listeners exist, because it sets the adapter on listView
            // and writes the title.
            getUnfinishedList();
        }catch (Exception e){
            Log.d(UNFINISH_RESPONSELISTING_DEBUG_TAG, e.getMessage(), e);
        }
        return view;
    }

    private void initToolbarInSurveyContainerView(View view){

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // Without a toolbar in the layout, actionBar and deleteSelectedBtn stay null.
        if (toolbar != null){
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            // Get the ActionBar here to configure the way it behaves.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setTitle(R.string.unfinished_response_title);

            deleteSelectedBtn = toolbar.findViewById(R.id.trash_bin_all_selected);
            // The background delete gets a copy of the selection, because exitMultiSelect replaces
            // the selection right after. Rows and title update at once from the in-memory list,
            // and the title refreshes again when the background work ends.
            deleteSelectedBtn.setOnClickListener(clickedView -> {
                deleteGroupUnfinished(new ArrayList<>(selected));
                unfinisheds.removeAll(selected);
                adapter.setDataSet(unfinisheds);
                updateCountDisplay();
                exitMultiSelect();
            });

        }

    }

    private void updateCountDisplay(){
        // Skips the update once the fragment is detached or its activity is finishing, since
        // delete callbacks arrive later.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
            return;
        int count = unfinisheds== null? 0: unfinisheds.size();
        // For example, 1 gives "1 " plus the singular string and 3 gives "3 " plus the plural one;
        // a null list counts as 0.
        titleView.setText(String.valueOf(count) + " " + getString(count == 1 ? R.string.saved_response : R.string.saved_responses));
    }

    private void getUnfinishedList() {
        // Bundle.getInt returns 0 when the key is missing.
        int surveyId = getArguments().getInt("com.velnodex.qts.androidapp.survey_id");
        try {
            // The helper is fetched once and reused by later deletes and renames.
            if (db == null)
                db = DatabaseHelper.getInstance(getContext());
            unfinisheds = db.getUnfinishedSurveyResponseBySurveyID(surveyId);
            // The adapter gets this same list object, so later removals from unfinisheds followed
            // by setDataSet show up in the rows.
            adapter = new UnfinishedResponseAdapter(getContext(), unfinisheds, this);
            listView.setAdapter(adapter);
            updateCountDisplay();

        } catch (Exception e) {
            Log.e(UNFINISH_RESPONSELISTING_DEBUG_TAG, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onItemInteract(Action action, SurveyResponse response, boolean isSelected) {
        switch (action) {

            case RENAME:
                rename(response);
                break;
            case DELETE:
                delete(response);
                break;
            case CHECK:
                // CHECK adds the response at most once or removes it; the delete-selected button
                // is shown only while the selection is not empty.
                if (isSelected){
                    if (!selected.contains(response))
                        selected.add(response);
                }
                else{
                    selected.remove(response);
                }
                deleteSelectedBtn.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
                break;
        }
    }

    private void rename(SurveyResponse response){
        // Each call builds a new dialog and input field; the fields keep only the latest pair, for
        // the button callbacks.
        askNameDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle).create();
        askNameDialog.setTitle(R.string.saved_response_rename_ask);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(600, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(30, 30, 30, 30);
        renameInput = new EditText(getContext());
        renameInput.setTextColor(Color.BLACK);
        renameInput.setHintTextColor(Color.LTGRAY);
        renameInput.setSingleLine();
        askNameDialog.setView(renameInput, 40, 30, 50, 40);
        renameInput.setWidth(800);
        renameInput.setLayoutParams(lp);
        askNameDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.saved_response_rename), (dialog, which) -> {
            String text = renameInput.getText().toString();
            // Writes only when the text differs from the saved name; empty text is stored as is
            // and then shown by the adapter as the auto-saved label.
            if (!text.equals(response.getSavedName())){
                response.setSavedName(text);
                updateResponseName(response);
                // The object in memory is already renamed, so the redraw does not wait for the
                // background save.
                adapter.notifyDataSetChanged();
            }
            KeyboardUtil.hideKeyboard(getContext(), renameInput);
            askNameDialog.dismiss();
        });
        askNameDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), (dialog, which) -> {
            KeyboardUtil.hideKeyboard(getContext(), renameInput);
            askNameDialog.dismiss();
        });
        // Prefills the current name and places the cursor at its end.
        renameInput.setText(response.getSavedName());
        renameInput.setSelection(renameInput.getText().length());
        askNameDialog.show();
        KeyboardUtil.showKeyboard(getContext(), renameInput);
    }

    private void delete(SurveyResponse response){
        deleteDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle).create();
        deleteDialog.setTitle(R.string.delete_confirmation_title);
        deleteDialog.setMessage(getString(R.string.delete_confirmation_message));
        // Setting OK Button
        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.saved_response_delete), (dialog, which) -> {
            // On confirm the database delete starts in the background, while the row leaves the
            // shared list and the rows refresh at once.
            deleteUnfinished(response);
            unfinisheds.remove(response);
            adapter.setDataSet(unfinisheds);
            deleteDialog.dismiss();
        });
        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), (dialog, which) -> {
            deleteDialog.dismiss();
        });
        deleteDialog.show();
    }

    // delete un-finished response and all un-finished survey element response
    @SuppressLint("CheckResult")
    private void deleteGroupUnfinished(List<SurveyResponse> list) {
        // Runs on an IO thread; each response's element responses are removed before the response
        // itself.
        Single.create((SingleOnSubscribe<Integer>) emitter -> {
            // With no helper or an empty list nothing is emitted, so the title refresh never runs.
            if (db != null && list != null && !list.isEmpty()) {
                for (SurveyResponse response : list){
                    Collection<SurveyElementResponse> seList = response.getSurveyElementResponseList();
                    for (SurveyElementResponse se : seList) {
                        db.remove(se);
                    }
                    db.remove(response);

                }

                // Update Survey data
                try {
                    // Only the first response's survey is looked up, and its unfinished count
                    // drops by the list size: with 5 unfinished and 2 deleted it becomes 3.
                    Survey survey = db.getSurvey(list.get(0).getSurvey().getSurveyId());
                    if (survey != null) {
                        int currentUnfinish = survey.getUnfinish() - list.size();
                        survey.setUnfinish(currentUnfinish);
                        db.update(survey);
                        // The subscriber ignores the emitted count and recomputes the title from
                        // the in-memory list; a missing survey emits nothing and an SQLException
                        // emits -1.
                        emitter.onSuccess(currentUnfinish);
                    }
                } catch (SQLException e) {
                    emitter.onSuccess(-1);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> updateCountDisplay());
    }

    // delete un-finished response and all un-finished survey element response
    private void deleteUnfinished(SurveyResponse response) {
        Single.create((SingleOnSubscribe<Integer>) emitter -> {
            // Same steps as the group delete for one response, so the count drops by 1, for
            // example from 4 to 3.
            if (db != null && response != null) {
                Collection<SurveyElementResponse> seList = response.getSurveyElementResponseList();
                for (SurveyElementResponse se : seList) {
                    db.remove(se);
                }

                db.remove(response);

                // Update Survey data
                try {
                    Survey survey = db.getSurvey(response.getSurvey().getSurveyId());
                    if (survey != null) {
                        int currentUnfinish = survey.getUnfinish() - 1;
                        survey.setUnfinish(currentUnfinish);
                        db.update(survey);
                        emitter.onSuccess(currentUnfinish);
                    }
                } catch (SQLException e) {
                    emitter.onSuccess(-1);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> updateCountDisplay());
    }

    //rename unfinished response
    private void updateResponseName(SurveyResponse response){
        // Saves the renamed response on an IO thread; nothing comes back to the main thread
        // because the rows were already redrawn.
        Completable.fromAction(() -> {
                if (db != null && response != null) {
                    db.update(response);
                }}
        ).subscribeOn(Schedulers.io()).subscribe();
    }

}
