package com.gardalio.webtic2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;

import hotchemi.android.rate.AppRate;

/**
 * The launcher: four tabs, each a BaseContainerFragment holding a stack of screens. Tabs 0-2 show
 * pages of the site, tab 3 is the tickets area (TicketsFragment when logged in, else LoginFragment).
 */
public class MainActivity extends AppCompatActivity {

    public FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Counts launches and days, so that a purchase can ask for a rating once they are met.
        AppRate.with(this).monitor();

        // setup() must come before any addTab(); realtabcontent holds the tab contents.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Every tab is a BaseContainerFragment told which root screen to build and with which
        // arguments.
        addTab(R.string.Home, WebFragment.class, webPage(R.string.Home, "page/home"));
        addTab(R.string.Film, WebFragment.class, webPage(R.string.Film, "page/film"));
        addTab(R.string.Info, WebFragment.class, webPage(R.string.Info, "page/info"));
        Bundle tickets = new Bundle();
        // Passed to the tickets tab's root; CinemaListFragment reads it so that a tap opens the
        // bookings.
        tickets.putBoolean("fromTickets", true);
        // Read once, at creation: the tickets tab's root is chosen here and never again.
        boolean logged = ((DataManager) getApplicationContext()).getStateManager().getIsLogged();
        addTab(R.string.Biglietti, logged ? TicketsFragment.class : LoginFragment.class, tickets);

        // The new tab's container is resumed at once, and so becomes the current fragment before
        // the code that changed the tab goes on.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                getSupportFragmentManager().executePendingTransactions();
            }
        });
    }

    private void addTab(int title, Class<?> root, Bundle rootArgs) {
        Bundle args = new Bundle();
        // Given by class name, because a Bundle cannot hold the class itself.
        args.putString("root", root.getName());
        args.putBundle("rootArgs", rootArgs);
        // Tags follow the count before adding: "tab0" to "tab3", in the order added.
        String tag = "tab" + mTabHost.getTabWidget().getTabCount();
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(title)), BaseContainerFragment.class, args);
    }

    private Bundle webPage(int title, String page) {
        Bundle args = new Bundle();
        args.putString("title", getString(title));
        // SERVER is joined with no separator, so it has to end with one, e.g. SERVER +
        // "page/home".
        args.putString("url", Constants.SERVER + page);
        return args;
    }

    public void showHome() {
        // Tab 0 is the home page.
        mTabHost.setCurrentTab(0);
    }

    /**
     * Opens the server's page for an advertising placement ("payment", "confirm").
     */
    public void showMobilePage(String page) {
        Intent intent = new Intent(this, WebActivity.class);
        // E.g. "payment" opens SERVER + "mobile/payment".
        intent.putExtra("url", Constants.SERVER + "mobile/" + page);
        startActivity(intent);
    }
}
