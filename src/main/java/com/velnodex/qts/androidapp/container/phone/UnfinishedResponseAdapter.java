/*
 * Binds unfinished survey responses to list rows, showing each saved name, or a stock label when
 * there is none, and its start time. The public showCheckbox flag switches every row between an
 * options button and a checkbox whose state is restored from the OnItemInteraction callback. Each
 * row holder also gets that callback for check, rename and delete events.
 */
package com.velnodex.qts.androidapp.container.phone;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class UnfinishedResponseAdapter extends BaseAdapter {



    /**
     * Held by reference, so the owner can remove entries from its own list and then call
     * setDataSet to redraw.
     */
    private List<SurveyResponse> data;
    private LayoutInflater mInflater;
    private OnItemInteraction itemInteraction;
    /**
     * Starts as a default-locale formatter; getView replaces it with an English one once the
     * device language is outside supportedLanguages, and the replacement stays for later rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy 'at' HH:mm:ss Z");
    /**
     * Read on every bind; the owner sets it and then invalidates the adapter.
     */
    public boolean showCheckbox = false;
    private static final String[] supportedLanguages = new String[]{"en", "fr", "es", "pt"};

    public UnfinishedResponseAdapter(Context context, List<SurveyResponse> data, OnItemInteraction itemInteraction) {
        this.data = data;
        this.itemInteraction = itemInteraction;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDataSet(List<SurveyResponse> data){
        this.data = data;
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        return data == null ? 0 : data.size();
    }

    @Override
    public SurveyResponse getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return data == null ? 0 : data.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SurveyResponse response = getItem(position);
        UnfinishedResponseItemHolder holder;
        // Only new rows inflate and wire a holder; recycled rows reuse the holder kept in their
        // tag.
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.unfinish_response_item, parent, false);
            holder = new UnfinishedResponseItemHolder(itemInteraction);
            holder.name = convertView.findViewById(R.id.survey_response_name);
            holder.datetime = convertView.findViewById(R.id.survey_datetime);
            holder.setCheckBox(convertView.findViewById(R.id.select_checkbox));
            holder.setOption(convertView.findViewById(R.id.item_options));
            convertView.setTag(holder);
        }
        else{
            holder = (UnfinishedResponseItemHolder) convertView.getTag();
        }

        // Set before the check is restored, so the check listener reports this row's response.
        holder.response = response;
        holder.id = response.getId();
        holder.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        if (showCheckbox && itemInteraction != null){
            // setChecked fires the holder's listener only when the state changes, and the CHECK
            // event it sends matches isItemSelected.
            holder.checkBox.setChecked(itemInteraction.isItemSelected(response));
        }
        holder.options.setVisibility(showCheckbox ? View.GONE : View.VISIBLE);

        // A null or empty saved name falls back to the auto-saved label.
        if(TextUtils.isEmpty(response.getSavedName())){
            holder.name.setText(parent.getContext().getResources().getString(R.string.auto_saved_response));
        }
        else{
            holder.name.setText(response.getSavedName());
        }
        
        if(!isSupportedLanguage()){
            dateFormat = new SimpleDateFormat("MMM d, yyyy 'at' HH:mm:ss Z", Locale.ENGLISH);
        }

        String datestr = dateFormat.format(response.getDateStarted());
        holder.datetime.setText(datestr);
        return  convertView;
    }

    /**
     * Matches the system locale's language, not the app's, against the four codes without regard
     * to case; for example "fr" matches and "de" does not.
     */
    private static boolean isSupportedLanguage() {
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        boolean found = false;
        for(String s :supportedLanguages){
            if (language.equalsIgnoreCase(s)){
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * For CHECK, isSelected is the new checked state; RENAME and DELETE always carry true.
     */
    public interface OnItemInteraction{
        void onItemInteract(Action action, SurveyResponse response, boolean isSelected);
        boolean isItemSelected(SurveyResponse response);
        enum Action{
            CHECK, RENAME, DELETE
        }
    }
}
