/*
 * Builds the tickets screen: a three-tab host for favourite cinemas, the cinema list and a locate
 * screen, plus a logout button and a black action bar. onCreateView inflates the layout, registers
 * the parent container with the shared state manager, then calls initView to add the tabs and
 * their change listener. onViewCreated then styles the status bar and action bar. Logout asks for
 * confirmation, clears the logged-in flag and swaps in the login screen through the container
 * registered in onCreateView, so that registration has to come first.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

/**
 * The fragment must live inside a BaseContainerFragment, because onCreateView casts
 * getParentFragment to that type and stores it in the state manager.
 */
public class TicketsFragment extends Fragment {

    private MyStateManager stateManager;
    private View rootView;
    private ActionBar actionBar;
    private TextView title;
    private ImageView logout;
    private boolean loaded = false;
    private FragmentTabHost mTabHost;
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";
    /**
     * Filled from the optional "cinema" argument; it stays null when the arguments or that key are
     * missing.
     */
    private String toCinema = null;


    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public TicketsFragment(){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_tickets, container, false);

        setHasOptionsMenu(false);
        // Makes the activity rebuild its options menu now that this fragment has turned off its
        // own menu items.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        // Arguments are optional, so both the bundle and the key are checked before reading.
        if(getArguments() != null){
            if(getArguments().containsKey("cinema")){
                this.toCinema = getArguments().getString("cinema");
            }
        }

        // The application context must be a DataManager; any other type makes this cast throw.
        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
        // The logout dialog later calls getCurFragment().replaceFragment, so the parent container
        // has to be registered here before the user can press logout.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        logout = (ImageView)rootView.findViewById(R.id.logout);
        Drawable icon = getResources().getDrawable(R.drawable.logout);
        // The logout icon is tinted with the app's primary colour by the state manager before it
        // is shown.
        logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), icon));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // initView must run before the check below, because it is what assigns mTabHost.
        initView();
        // If the saved favourites list exists but is empty, the screen opens on index 1, the
        // cinema tab, instead of an empty favourites tab. A null list leaves the host on index 0.
        if(stateManager != null && stateManager.getPreferiti(getActivity()) != null && stateManager.getPreferiti(getActivity()).size() == 0){
            mTabHost.setCurrentTab(1);
        }

        return rootView;
    }

    /**
     * Tab indices follow the order of the addTab calls (0 favourites, 1 cinema, 2 locate). Both
     * the change listener and setCurrentTab(1) depend on that order.
     */
    private void initView(){
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Tab fragments are managed by the child fragment manager, so they nest inside this
        // fragment and are drawn into realtabcontent.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Each tab view holds a tabSelected and a tabUnselected layout. Each branch shows
                // tabSelected on the chosen index and tabUnselected on the other two. For example,
                // picking tab3 shows the selected layout at index 2 and the unselected layouts at
                // 0 and 1.
                if(tabId.equals(TAG_1)){
                    RelativeLayout t0 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(0);
                    // getChildTabViewAt can return null for an index with no tab view, so each
                    // index is checked before its layouts are touched.
                    if(t0 != null){
                        RelativeLayout tSelected = (RelativeLayout)t0.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t0.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.VISIBLE);
                        tUnselected.setVisibility(View.GONE);
                    }
                    RelativeLayout t1 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(1);
                    if(t1 != null){
                        RelativeLayout tSelected = (RelativeLayout)t1.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t1.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.GONE);
                        tUnselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout t2 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(2);
                    if(t2 != null){
                        RelativeLayout tSelected = (RelativeLayout)t2.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t2.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.GONE);
                        tUnselected.setVisibility(View.VISIBLE);
                    }
                } else if(tabId == TAG_2){
                    RelativeLayout t0 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(0);
                    if(t0 != null){
                        RelativeLayout tSelected = (RelativeLayout)t0.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t0.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.GONE);
                        tUnselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout t1 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(1);
                    if(t1 != null){
                        RelativeLayout tSelected = (RelativeLayout)t1.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t1.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.VISIBLE);
                        tUnselected.setVisibility(View.GONE);
                    }
                    RelativeLayout t2 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(2);
                    if(t2 != null){
                        RelativeLayout tSelected = (RelativeLayout)t2.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t2.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.GONE);
                        tUnselected.setVisibility(View.VISIBLE);
                    }
                } else if(tabId == TAG_3){
                    RelativeLayout t0 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(0);
                    if(t0 != null){
                        RelativeLayout tSelected = (RelativeLayout)t0.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t0.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.GONE);
                        tUnselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout t1 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(1);
                    if(t1 != null){
                        RelativeLayout tSelected = (RelativeLayout)t1.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t1.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.GONE);
                        tUnselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout t2 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(2);
                    if(t2 != null){
                        RelativeLayout tSelected = (RelativeLayout)t2.findViewById(R.id.tabSelected);
                        RelativeLayout tUnselected = (RelativeLayout)t2.findViewById(R.id.tabUnselected);
                        tSelected.setVisibility(View.VISIBLE);
                        tUnselected.setVisibility(View.GONE);
                    }
                }
            }
        });

        // A single bundle is shared by all three tabs and marks each of them as opened from the
        // tickets screen.
        Bundle args = new Bundle();
        args.putBoolean("fromTickets", true);

        mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())),
                CinemaPreferitiFragment.class,
                args);

        // Constants.HaveProvinces chooses an expandable, grouped cinema list or a flat list. The
        // tab keeps TAG_2 and index 1 either way.
        if(Constants.HaveProvinces){
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
                    CinemaExpandableFragment.class,
                    args);
        } else {
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
                    CinemaListFragment.class,
                    args);
        }

        mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())),
                CinemaLocalizzaFragment.class,
                args);
    }

    /**
     * The indicator is inflated against the tab widget for layout parameters, but not attached,
     * because addTab attaches it. Both title views receive the same text.
     */
    private View createTabIndicator(String title) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        TextView tv = (TextView)v.findViewById(R.id.text_view_tab_title1);
        tv.setText(title);
        tv = (TextView)v.findViewById(R.id.text_view_tab_title2);
        tv.setText(title);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // setStatusBarColor exists only from API 21, and the colour takes effect only once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
        }

        // The action bar is switched to the logo layout with no up arrow, no title and a
        // transparent icon.
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            // With HaveHome set, the custom view's home image is tinted white, made visible and
            // wired to MainActivity.showHome. This depends on stateManager, which onCreateView
            // assigns before this callback runs.
            if(Constants.HaveHome){
                ImageView i = (ImageView)actionBar.getCustomView().findViewById(R.id.actionBarHome);
                stateManager.setDrawableColor(getActivity(), i.getDrawable(), getActivity().getResources().getColor(R.color.white));
                i.setVisibility(View.VISIBLE);
                i.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showHome();
                    }
                });
            }
        }
    }

    private void logout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed by tapping outside it, so the user must press one of its
        // two buttons.
        builder.setMessage(getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(getString(R.string.Logout))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The login flag is cleared first. Then the registered container's content
                        // is replaced with a LoginFragment carrying fromTickets=true.
                        stateManager.setIsLogged(false);
                        LoginFragment f2 = new LoginFragment();
                        Bundle b = new Bundle();
                        b.putBoolean("fromTickets", true);
                        f2.setArguments(b);
                        stateManager.getCurFragment().replaceFragment(f2, false);
                    }
                })
                .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    // This button only closes the dialog and leaves the login state unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
