/*
 * Shows the launch screen: create-account, log-in and view-demo buttons above a swipeable image
 * carousel that stays in step with a row of radio buttons. Each button click first records a page
 * state on the main presenter, so setMainPresenter must be called before the user can tap
 * anything. The demo flow goes to LaunchFragmentPresenter, which calls back into setDemoUserId,
 * showDemoCategoryFragment and showDemoSurveyPageWithButtonFragment. The carousel position lives
 * in static fields shared by every instance, and it is also written to and read back from the
 * saved-instance bundle.
 */
package com.velnodex.qts.androidapp.launch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.adapters.LaunchScreenImageSwipeAdapter;
import com.velnodex.qts.androidapp.config.ConfigManager;
import com.velnodex.qts.androidapp.interfaces.ILaunchFragmentPresenter;
import com.velnodex.qts.androidapp.interfaces.IMainPresenter;
import com.velnodex.qts.androidapp.interfaces.LaunchFragmentView;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivity;
import com.velnodex.qts.androidapp.presenters.LaunchFragmentPresenter;
import com.velnodex.qts.androidapp.presenters.MainPresenter;
import com.velnodex.qts.androidapp.splitview.demos.DemoSurveyCategoryFragment;
import com.velnodex.qts.androidapp.splitview.demos.DemoSurveyPageWithButtonFragment;
import com.velnodex.qts.androidapp.splitview.phone.MenuFragment;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;
import com.velnodex.qts.androidapp.utils.helpers.DemoUserNameSaver;

import java.lang.ref.WeakReference;

public class LaunchFragment extends Fragment implements View.OnClickListener, LaunchFragmentView {

    /**
     * Static, so the page index and the checked radio id survive view and fragment recreation even
     * without a bundle. They start at page 0 with rb0 checked.
     */
    private static int currentSlideImagePageIndex = 0;
    private static int currentSlideImageState = R.id.rb0;

    /**
     * Both cached views are set to null in onCreateView so that initSlidingImagesView looks them
     * up again in the newly inflated layout.
     */
    private ViewPager launchScreenImageViewPager = null;
    private RadioGroup radioGroup = null;

    private ILaunchFragmentPresenter launchFragmentPresenter;

    private View mLaunchView;

    /**
     * Passed straight to getString in createDemoUser, so it must hold a string resource id by the
     * time showMenuFragment runs.
     */
    private int demoUserId;

    /**
     * Dereferenced without a null check in onClick and in the demo callbacks.
     */
    private IMainPresenter mainPresenter;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the fragment's view from XML
        mLaunchView = inflater.inflate(R.layout.launch_screen_fragment, container, false);
        // Clears views cached from an earlier inflation, which otherwise would be reused against
        // the old layout.
        radioGroup = null;
        launchScreenImageViewPager = null;

        // Applies the app's current language before the button labels below are read from
        // resources.
        LanguageUtil.updateSystemResourceWithCurrentLanguage();
        Button signUpButton = mLaunchView.findViewById(R.id.sign_up_button);
        signUpButton.setText(QuickTapSurvey.getAppContext().getString(R.string.button_create_account));
        Button loginButton = mLaunchView.findViewById(R.id.login_button);
        loginButton.setText(QuickTapSurvey.getAppContext().getString(R.string.login));
        Button viewDemoButton = mLaunchView.findViewById(R.id.view_demo_button);
        viewDemoButton.setText((QuickTapSurvey.getAppContext().getString(R.string.view_demo_surveys)));
        signUpButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        viewDemoButton.setOnClickListener(this);

        // Organize this to make sure the handler isn't sent until all views are set
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Posted to the main looper, so it runs after onCreateView returns and the view is in
        // place. A bundle overrides the static carousel values; on a first launch with no bundle
        // the static values are kept as they are.
        uiHandler.post(() -> {
            if (savedInstanceState != null) {
                currentSlideImageState = savedInstanceState.getInt("currentSlideImageState");
                currentSlideImagePageIndex = savedInstanceState.getInt("currentSlideImagePageIndex");
            }
            initSlidingImagesView();
        });

        // A new presenter is created for each inflated view.
        launchFragmentPresenter = new LaunchFragmentPresenter(this);

        return mLaunchView;
    }


    @Override
    public void onStart(){
       super.onStart();
       // Hides any soft keyboard still tied to the activity's focused view when the launch screen
       // becomes visible.
       KeyboardUtil.hideKeyboard(getActivity(),getActivity().getCurrentFocus());
    }
    /**
     * Handle each button click: sign up, view the demo surveys or open the login screen.
     *
     * @param v The {@link View} that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_up_button:
                mainPresenter.setPageState(R.id.sign_up_button);
                mainPresenter.openNewSignUpActvity(NewSignUpActivity.SIGN_UP_FROM_LAUNCH_SCREEN);
                break;
            case R.id.view_demo_button:
                mainPresenter.setPageState(R.id.view_demo_button);
                // The demo-name saver is initialised with the activity before the presenter runs,
                // because createDemoUser later saves the demo name through it.
                DemoUserNameSaver.getInstance().init(getActivity());
                launchFragmentPresenter.demoButtonClick();
                break;
            case R.id.login_button:
                mainPresenter.setPageState(R.id.login_button);
                LoginFragment loginFragment = new LoginFragment();
                // Uses add rather than replace, so the launch view stays underneath, and the
                // back-stack entry lets Back return to it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_container, loginFragment, "LoginFrag")
                        .addToBackStack("LoginFrag").
                        commit();
                break;

            default:
                break;
        }
    }

    private void createDemoUser(){

        String demoUserName = getString(demoUserId);
        DemoUserNameSaver.getInstance().saveDemoUserName(demoUserName);
        FragmentActivity activity = getActivity();
        // The demo user's password is the config value under "default.password", converted with
        // toString.
        UserUtil.updateCurrentUser(activity, demoUserName, ConfigManager.getInstance().get("default.password").toString());

    }

    @Override
    public void showMenuFragment(WeakReference<MenuFragment> menuFragment){

        // The demo user is recorded before the menu appears, so the menu starts with that user
        // already current.
        createDemoUser();

        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.main_container,
                        menuFragment.get(), "MenuFrag")
                .addToBackStack("MenuFrag")
                .commit();

    }

    @Override
    public void showDemoCategoryFragment(WeakReference<DemoSurveyCategoryFragment> demoCategorySelection){
        //here we load in the demo survey categories

        if(demoCategorySelection.get() != null){
            // Runs only while the weakly held fragment still exists; the demo frame is shown and
            // the state set before the fragment goes into demoPageContainer.
            mainPresenter.showDemoFrameLayout();
            mainPresenter.setDemoPageState(MainPresenter.SHOWING_DEMO_SURVEY_CATEGORY);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.demoPageContainer,
                            demoCategorySelection.get(), "DemoSurveyCategoryFrag")
                    .addToBackStack("DemoSurveyCategoryFrag")
                    .commit();
        }
    }

    @Override
    public void showDemoSurveyPageWithButtonFragment(WeakReference<DemoSurveyPageWithButtonFragment> demoSurveyPageFragment){
        if(demoSurveyPageFragment.get() != null){

            // Back is disabled and the loading state set before the page fragment is shown. A
            // MenuFragment linked to the same page fragment then goes into main_container through
            // showMenuFragment, which also creates the demo user.
            mainPresenter.disableBackButton();
            mainPresenter.setDemoPageState(MainPresenter.SHOWING_DEMO_SURVEY_LOADING_PROGRESS);
            DemoSurveyPageWithButtonFragment pageWithButtonFragment = demoSurveyPageFragment.get();
            pageWithButtonFragment.setMainPresenter(mainPresenter);

            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.demoPageContainer,
                            pageWithButtonFragment, "DemoSurveyPageWithButton")
                    .addToBackStack("DemoSurveyPageWithButton")
                    .commit();

            MenuFragment menuFragment = new MenuFragment();
            menuFragment.setMainPresnter(mainPresenter);
            menuFragment.setDemoSurveyPageWithButtonFragment(demoSurveyPageFragment.get());
            showMenuFragment(new WeakReference<>(menuFragment));
        }

    }

    @Override
    public void setDemoUserId(int selectedDemoUserIndex) {
        // The value is used as a string resource id, not as a position.
        demoUserId = selectedDemoUserIndex;
    }

    /**
     * Views are looked up once per inflated view, but both listeners are attached on every call.
     */
    private void initSlidingImagesView() {

        // Lookups, adapter set-up and state restoration happen only when a cached view is missing,
        // which is the first call after onCreateView.
        if(radioGroup == null || launchScreenImageViewPager == null) {
            radioGroup = mLaunchView.findViewById(R.id.radioGroup);
            // The saved selection is checked before the change listener is attached, so restoring
            // it does not trigger that listener.
            radioGroup.check(currentSlideImageState);

            LaunchScreenImageSwipeAdapter adapter = new LaunchScreenImageSwipeAdapter(getActivity());
            launchScreenImageViewPager = mLaunchView.findViewById(R.id.vpViewPager);
            launchScreenImageViewPager.setAdapter(adapter);
            launchScreenImageViewPager.setCurrentItem(currentSlideImagePageIndex);
        }

        launchScreenImageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Maps pages 0 to 2 to rb0 to rb2. For example, swiping to page 1 checks rb1,
                // whose listener sets page 1, which is already current. Any other page updates
                // only the index.
                currentSlideImagePageIndex = i;
                switch (i) {
                    case 0:   radioGroup.check(R.id.rb0);
                              currentSlideImageState = R.id.rb0;
                              break;
                    case 1: radioGroup.check(R.id.rb1);
                            currentSlideImageState = R.id.rb1;
                            break;
                    case 2:  radioGroup.check(R.id.rb2);
                             currentSlideImageState = R.id.rb2;
                              break;
                    default:                     break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked radio id back to a page. An unknown id leaves the index as it was,
            // and the pager is then set to that same page.
            switch (checkedId) {
                case R.id.rb0:
                    currentSlideImagePageIndex = 0;
                    currentSlideImageState = R.id.rb0;
                    break;
                case R.id.rb1:
                    currentSlideImagePageIndex = 1;
                    currentSlideImageState = R.id.rb1;
                    break;
                case R.id.rb2:
                    currentSlideImagePageIndex = 2;
                    currentSlideImageState = R.id.rb2;
                    break;
                default:   break;
            }
            launchScreenImageViewPager.setCurrentItem(currentSlideImagePageIndex);
        });
    }

    /**
     * Must be called before the user can interact with the view.
     */
    public void setMainPresenter(IMainPresenter mainPresenter) {
        this.mainPresenter = mainPresenter;
    }

    /**
     *
     * @param outState bundle that keeps the current slide image state and page index
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //Read current state of image sliding then write to bundle

        outState.putInt("currentSlideImageState", currentSlideImageState);
        // Uses the same keys that the posted task in onCreateView reads back.
        outState.putInt("currentSlideImagePageIndex", currentSlideImagePageIndex);

        super.onSaveInstanceState(outState);
    }

}
