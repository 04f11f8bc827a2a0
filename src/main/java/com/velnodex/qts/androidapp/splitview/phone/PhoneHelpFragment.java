/*
 * Supplies the shared help screen with a phone-specific help list adapter, built from the hosting
 * activity, through createHelpListAdapter.
 */
package com.velnodex.qts.androidapp.splitview.phone;

import com.velnodex.qts.androidapp.common.helper.HelpListRowAdapter;
import com.velnodex.qts.androidapp.common.helper.PhoneHelpListRowAdapter;
import com.velnodex.qts.androidapp.splitview.BaseHelpFragment;

public class PhoneHelpFragment extends BaseHelpFragment {

    @Override
    public HelpListRowAdapter createHelpListAdapter() {
        return new PhoneHelpListRowAdapter(getActivity());
    }

}
