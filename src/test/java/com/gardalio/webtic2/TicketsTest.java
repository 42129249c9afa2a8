/*
 * Drives the tickets area of the app through Robolectric against the stub server: signing in, the
 * inner tab host and its cinema lists, favourites, ordering by location, logout confirmation and
 * the bookings shown for a cinema. Most tests go through login, which starts the app, opens main
 * tab 3 and signs in. They then work on the FragmentTabHost that the tickets fragment holds. Every
 * list check waits until the list has an adapter before reading its items.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.gardalio.helper.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class TicketsTest extends AppTest {

    /** Opens the tickets tab and signs in there. */
    private TicketsFragment login() throws Exception {
        start();
        // Index 3 of the activity's tab host is the tickets tab, and the screen it shows first is
        // the sign-in form.
        activity.mTabHost.setCurrentTab(3);
        View login = screen().getView();
        ((TextView) login.findViewById(R.id.email)).setText("mario@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("segreta");
        login.findViewById(R.id.login).performClick();
        // The cast on the return line would throw ClassCastException while the sign-in screen is
        // still showing, so wait until the screen is a TicketsFragment.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen() instanceof TicketsFragment;
            }
        });
        return (TicketsFragment) screen();
    }

    private static FragmentTabHost tabs(Fragment tickets) {
        // The tickets fragment carries its own FragmentTabHost under android.R.id.tabhost,
        // separate from activity.mTabHost, which switches the app's main tabs.
        return (FragmentTabHost) tickets.getView().findViewById(android.R.id.tabhost);
    }

    /** The list of the tickets area's current tab, once the server's cinemas are in. */
    private ListView cinemaList() throws Exception {
        // Each inner tab's fragment sits in the screen's child fragment manager under its tab tag,
        // so the current tag finds the fragment now shown.
        final Fragment tab = screen().getChildFragmentManager().findFragmentByTag(tabs(screen()).getCurrentTabTag());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) tab.getView().findViewById(R.id.list)).getAdapter() != null;
            }
        });
        return (ListView) tab.getView().findViewById(R.id.list);
    }

    @Test
    public void loginNeedsBothFields() throws Exception {
        start();
        activity.mTabHost.setCurrentTab(3);
        // Both fields are still empty here, so the click must raise the LoginMissing dialog
        // instead of signing in.
        screen().getView().findViewById(R.id.login).performClick();
        assertEquals(activity.getString(R.string.LoginMissing), shadowOf(dialog()).getMessage().toString());
        // login() calls start() again and then fills both fields, so the sign-in that refused
        // empty fields now succeeds.
        login();
        assertTrue(state.getIsLogged());
        assertEquals("mario@example.com", state.getUsername());
        assertNotNull(state.getSession());
    }

    @Test
    public void opensOnCinemaUntilAFavouriteIsAdded() throws Exception {
        TicketsFragment tickets = login();
        // With no favourite yet, the inner tab host opens on index 1.
        assertEquals(1, tabs(tickets).getCurrentTab());
        ListView list = cinemaList();
        assertEquals(3, list.getAdapter().getCount());
        // A long press on row 0 marks that cinema as a favourite, and the list then shows the name
        // with ★ appended.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Cinema Ariston ★", list.getAdapter().getItem(0));

        // A fresh TicketsFragment now finds a favourite, so it opens on tab 0 with the starred
        // cinema in its list.
        state.getCurFragment().replaceFragment(new TicketsFragment(), false);
        idle();
        assertEquals(0, tabs(screen()).getCurrentTab());
        assertEquals("Cinema Ariston ★", cinemaList().getAdapter().getItem(0));
    }

    @Test
    public void provincesPutGroupedCinemasOnSecondTab() throws Exception {
        // This static switch is set before login so that it is already on when the tickets tabs
        // are built, turning tab2 into the grouped list.
        Constants.HaveProvinces = true;
        TicketsFragment tickets = login();
        assertTrue(tickets.getChildFragmentManager().findFragmentByTag("tab2") instanceof CinemaExpandableFragment);
    }

    @Test
    public void chosenTabShowsSelectedIndicatorAndHomeGoesHome() throws Exception {
        TicketsFragment tickets = login();
        tabs(tickets).setCurrentTab(2);
        idle();
        for (int i = 0; i < 3; i++) {
            View tab = tabs(tickets).getTabWidget().getChildTabViewAt(i);
            // Only the chosen tab shows tabSelected and hides tabUnselected; the other tabs show
            // the opposite.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, tab.findViewById(R.id.tabSelected).getVisibility());
            assertEquals(i == 2 ? View.GONE : View.VISIBLE, tab.findViewById(R.id.tabUnselected).getVisibility());
        }
        // The action bar's home button must take the main tab host back to tab 0, out of the
        // tickets area.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionBarHome).performClick();
        idle();
        assertEquals(0, activity.mTabHost.getCurrentTab());
    }

    @Test
    public void localizzaListsNearestFirst() throws Exception {
        // The permission and a last known GPS fix must both be in place before login, so that tab
        // 2 can sort by distance from this point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location milano = new Location(LocationManager.GPS_PROVIDER);
        milano.setLatitude(45.47);
        milano.setLongitude(9.2);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, milano);
        TicketsFragment tickets = login();
        tabs(tickets).setCurrentTab(2);
        idle();
        ListView list = cinemaList();
        assertEquals("Cinema Corso", list.getAdapter().getItem(0));
        assertEquals("Cinema Ariston", list.getAdapter().getItem(2));
    }

    @Test
    public void logoutAsksFirst() throws Exception {
        TicketsFragment tickets = login();
        tickets.getView().findViewById(R.id.logout).performClick();
        // The neutral button dismisses the question and leaves the user signed in on the tickets
        // screen.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(screen() instanceof TicketsFragment);
        assertTrue(state.getIsLogged());

        tickets.getView().findViewById(R.id.logout).performClick();
        // The negative button confirms the logout: the user is signed out and the sign-in screen
        // returns.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(state.getIsLogged());
    }

    @Test
    public void cinemaTappedShowsBookingsMadeThere() throws Exception {
        // Order matters: the stub accepts setAcquistoPostiTkt only for seats locked by the same
        // session, so A1 and A2 are first locked for session s1 in cinema 1, show 77.
        server.answer("setBloccoPosti", map("idcinema", "1", "iCodEvento", "77", "posti", "A1,A2", "sSessionId", "s1"));
        // The purchase drops the bracketed part of each item, so A1[3];A2[4] is stored as seats A1
        // - A2 under order 9. getPrenotazioni returns this booking only when both the e-mail and
        // the cinema id 1 match.
        server.answer("setAcquistoPostiTkt", map("idcinema", "1", "iCodEvento", "77", "sSessionId", "s1",
                "elencoPosti", "A1[3];A2[4]", "idOrdine", "9", "sEmail", "mario@example.com"));
        login();
        ListView list = cinemaList();
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(screen() instanceof MyPrenotazioniFragment);
        final ListView bookings = (ListView) screen().getView().findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bookings.getAdapter() != null;
            }
        });
        // Order, show and seats come from the stored booking: idOrdine 9, iCodEvento 77 and posti
        // A1 - A2.
        assertEquals("Ordine 9 - Spettacolo 77 - Posti A1 - A2", bookings.getAdapter().getItem(0));
    }
}
