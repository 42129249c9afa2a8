/*
 * Checks MainActivity's tabs, WebActivity's loading and the back button inside a tab, all against
 * the stub server. startsWithFourTabsAndTicketsTabOnLogin covers the tab setup for a user who is
 * not logged in, and the return to the home tab. The webActivity helper builds a WebActivity from
 * a url and html pair and checks its status bar colour on the way. The remaining tests cover what
 * a WebActivity loads, popping a pushed page, and opening a mobile page.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithFourTabsAndTicketsTabOnLogin() {
        start();
        assertEquals(4, activity.mTabHost.getTabWidget().getTabCount());
        // The home tab's WebFragment loads the Home URL built from the stub's address.
        assertEquals(server.url() + "page/home", shadowOf(((WebFragment) screen()).browser).getLastLoadedUrl());
        activity.mTabHost.setCurrentTab(3);
        // Tab 3 holds LoginFragment because no login is stored.
        assertTrue(screen() instanceof LoginFragment);
        // The fromTickets flag reaches the root screen through the container's rootArgs.
        assertTrue(screen().getArguments().getBoolean("fromTickets"));
        activity.showHome();
        assertTrue(screen() instanceof WebFragment);
    }

    private WebFragment webActivity(String url, String html) {
        Intent intent = new Intent().putExtra("url", url).putExtra("html", html);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // Also checks that a hex colour string reaches the window's status bar.
        web.updateStatusBarColor("#112233");
        assertEquals(Color.parseColor("#112233"), web.getWindow().getStatusBarColor());
        // The page fragment sits in web_container.
        return (WebFragment) web.getSupportFragmentManager().findFragmentById(R.id.web_container);
    }

    @Test
    public void webActivityLoadsUrlBeforeHtml() {
        WebFragment both = webActivity(server.url() + "page/x", "<p>x</p>");
        // With both extras the URL is loaded, and the header stays hidden.
        assertEquals(server.url() + "page/x", shadowOf(both.browser).getLastLoadedUrl());
        assertEquals(View.GONE, both.getView().findViewById(R.id.header).getVisibility());
        WebFragment html = webActivity(null, "<p>x</p>");
        // With no URL the html is loaded as data.
        assertEquals("<p>x</p>", shadowOf(html.browser).getLastLoadData().data);
    }

    @Test
    public void backInTabPopsItsStack() {
        start();
        WebFragment page = new WebFragment();
        Bundle args = new Bundle();
        args.putString("title", "Pagina");
        args.putString("url", server.url() + "page/altra");
        page.setArguments(args);
        // Pushes a titled page on top of the home tab's stack.
        state.getCurFragment().replaceFragment(page, true);
        idle();
        // A page with a title shows the header that carries the back button.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.header).getVisibility());
        page.getView().findViewById(R.id.backBtn).performClick();
        idle();
        assertTrue(screen() instanceof WebFragment);
        // Back pops to the home page, which still shows its first URL.
        assertEquals(server.url() + "page/home", shadowOf(((WebFragment) screen()).browser).getLastLoadedUrl());
    }

    @Test
    public void mobilePageOpensWebActivity() {
        start();
        activity.showMobilePage("payment");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The page name is appended to the server's "mobile/" path.
        assertEquals(server.url() + "mobile/payment", next.getStringExtra("url"));
    }
}
