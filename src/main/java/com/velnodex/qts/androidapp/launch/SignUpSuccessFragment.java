/*
 * Shows the confirmation screen after a successful sign-up, with an animated notification icon and
 * the email that SignUpFragment stored in ConnectionManager. The verify button logs in with the
 * credentials also stored there. An unverified account gets an alert and the user stays on this
 * screen; otherwise the user is saved through UserUtil and the menu replaces every fragment. The
 * close button clears the stored user and returns to the launch screen, and onDestroy disposes the
 * pending login subscription.
 */
package com.velnodex.qts.androidapp.launch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.splitview.phone.MenuFragment;
import com.velnodex.qts.androidapp.utils.UserUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SignUpSuccessFragment extends Fragment {
    private ConnectionManager mConnectionManager;
    private ProgressDialog verifyProgress;
    /**
     * Holds only the most recent login subscription, so onDestroy can dispose it.
     */
    private Disposable verifyDisposable;
    private String TAG = SignUpSuccessFragment.class.getName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View signUpSuccessView = inflater.inflate(R.layout.sign_up_success_fragment, container, false);

        ImageView notificationIcon = signUpSuccessView.findViewById(R.id.sign_up_success_notification_icon);

        Animation animation;
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.grow_notification_icon);
        notificationIcon.startAnimation(animation);

        Button verifyButton = signUpSuccessView.findViewById(R.id.sign_up_success_verify_button);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerification();
            }
        });

        ImageView closeButton = signUpSuccessView.findViewById(R.id.sign_up_success_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the user data saved at sign-up before leaving, so the launch screen
                // starts without a current user.
                UserUtil.clearCurrentUser(getActivity());
                goToLaunchScreen();
            }
        });

        TextView emailDisplay = signUpSuccessView.findViewById(R.id.sign_up_success_user_email);
        String email = ConnectionManager.getInstance(getContext()).getEmail();
        // With no stored email, the view keeps the text it has from the layout.
        if (email != null) {
            emailDisplay.setText(email);
        }

        return signUpSuccessView;
    }


    private void goToLaunchScreen() {
        popFragments();
        ((MainActivity) getActivity()).startLaunchScreen();
    }

    /**
     * logs in to check whether the new account has been verified
     */
    private void checkVerification() {
        // A new dialog is created on each press and stays non-cancelable until the login result or
        // error arrives.
        verifyProgress = new ProgressDialog(getActivity());
        verifyProgress.setCancelable(false);
        String message = this.getResources().getString(R.string.verify_progress_dialog_msg);
        verifyProgress.setMessage(message);

        verifyProgress.show();

        mConnectionManager = ConnectionManager.getInstance(getContext());

        // Relies on ConnectionManager already holding the username and password, which
        // SignUpFragment.success sets. The login runs on an io thread, and its result is handled
        // on the main thread.
        verifyDisposable = mConnectionManager.login()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(

            loginResponse -> {
                verifyProgress.dismiss();

                // An unverified account only sees a notice; OK closes it, and the user can press
                // verify again.
                if (loginResponse.isUnverified()) {
                    AlertDialog.Builder alert_box_dialog = new AlertDialog.Builder(getActivity());
                    alert_box_dialog.setMessage(getString(R.string.button_verify_button_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alert_box_dialog.create();
                    alert.show();

                } else {
                    // Once verified, the user is created or updated with the username, password
                    // and plan that ConnectionManager holds.
                    UserUtil.updateOrCreateCurrentUser(getActivity(), mConnectionManager.getUsername(), mConnectionManager.getPassword(), mConnectionManager.getPlan());
                    goToMenuView();
                }
            },
            error -> verifyProgress.dismiss(),
            () -> {}
        );
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when verify was never pressed.
        if (verifyDisposable != null) {
            verifyDisposable.dispose();
        }
    }

    private void goToMenuView() {
        // Removes all earlier fragments before the menu fragment is added to main_container.
        popFragments();

        MenuFragment mf = new MenuFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, mf, "MenuFrag")
                .commit();

    }


    /**
     * clears the back stack and removes all added fragments
     */
    private void popFragments() {
        // First queues one pop for each back stack entry present at the start. It then removes
        // every non-null fragment the manager lists, each in its own transaction, and that
        // includes this fragment.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        List<Fragment> listFrags = fragmentManager.getFragments();

        for (Fragment frag : listFrags) {
            if (frag != null) {
                fragmentManager.beginTransaction().remove(frag).commit();
            }
        }
    }


}
