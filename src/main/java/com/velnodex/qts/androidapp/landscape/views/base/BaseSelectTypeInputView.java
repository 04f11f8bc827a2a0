/*
 * Base for survey views where the user picks among fixed child views of bottomView. A subclass
 * calls setOnClick for each child layout id, which tags the view with a choice id, keeps it in
 * viewElement and attaches the shared listener. A tap forwards the tagged id to the controller's
 * onItemSelect. Subclasses implement how a choice looks when selected or cleared.
 */
package com.velnodex.qts.androidapp.landscape.views.base;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSelectTypeInputView extends BaseView {

    protected List<View> viewElement = new ArrayList<>();

    public BaseSelectTypeInputView(Context context) {
        super(context);
    }

    /**
     * The tag is unboxed to an int, so only views tagged through setOnClick may use this listener;
     * taps before renderElement creates a controller are dropped.
     */
    protected OnClickListener onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
             int id = (int) v.getTag();
            Log.e("[BASE INPUT VIEW]", "Select id: " + id) ;
            if (controller != null) {
                controller.onItemSelect(id);
            }
        }
    };

    /**
     * bottomView must already be inflated and contain viewID; viewElement keeps the views in
     * registration order for subclasses.
     */
    protected void setOnClick(int viewID, final int id) {
        View view = bottomView.findViewById(viewID);

        viewElement.add(view);
        view.setTag(id);
        view.setOnClickListener(onClick);
    }

    public abstract void selectElement(int id);
    public abstract void deselectElement(int id);
    public abstract void deselectAll();

    @Override
    public void onPause() {
        super.onPause();
        Log.e("SELECT INPUT VIEW", "ON PAUSE");
    }
}
