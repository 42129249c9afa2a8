/*
 * Drives the purchase screen against the stub server. open puts a film, cinema, show, two seats
 * and a user into MyStateManager, pushes AcquistaFragment and waits until it has started the
 * payment page. The tests then check the summary, the seat lock seen by another session, the card
 * pickers, the refusal of missing data, declined and approved payments, promo codes and coupons,
 * the back key, and a seat already held elsewhere. Bookings and locks are read back through
 * server.answer, which throws IllegalStateException when the server refuses.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gardalio.helper.SeatMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AcquistaFragmentTest extends AppTest {

    private AcquistaFragment screen;

    /** Sets the state as the seat screen does, opens the purchase screen and waits for its lock. */
    private void open() throws Exception {
        // start builds MainActivity, and with it the state object that the lines below fill.
        start();
        state.setCurFilm(map("TitoloFilm", "Dune"));
        state.setCurCinema(map("id_cinema", "1", "cinema", "Cinema Ariston"));
        state.setCurCinemaInfo(map("circuito_di_pagamento", "CARTASI"));
        state.setCurEvento(map("iCodEvento", "77", "sDataSolare", "12/12/2026", "sOraInizio", "21:00"));
        state.setCurPrezzo(12.5f);
        ArrayList<SeatMap> seats = new ArrayList<SeatMap>();
        // Two seats at 6.25 each add up to the 12.5 set as the current price.
        seats.add(new SeatMap(map("idposto", "A1"), 6.25f, "3"));
        seats.add(new SeatMap(map("idposto", "A2"), 6.25f, "4"));
        state.setCurPosti(seats);
        state.setUsername("mario@example.com");
        state.getCurFragment().replaceFragment(new AcquistaFragment(), true);
        idle();
        screen = (AcquistaFragment) screen();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // Opening the screen starts WebActivity on the "payment" placement; the URL begins with
        // server.url() because AppTest points Constants.SERVER at the stub.
        assertEquals(server.url() + "mobile/payment", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    private TextView view(int id) {
        return (TextView) screen.getView().findViewById(id);
    }

    private void click(int id) {
        screen.getView().findViewById(id).performClick();
        idle();
    }

    /** Whether another session finds the seats locked. */
    private boolean lockedForOthers() throws Exception {
        // Tries the same seats as session "other"; a refusal means this screen holds them.
        HashMap<String, String> other = map("idcinema", "1", "iCodEvento", "77", "posti", "A1,A2", "sSessionId", "other");
        try {
            server.answer("setBloccoPosti", other);
        } catch (IllegalStateException e) {
            return true;
        }
        // A lock that succeeds is released at once, so the probe leaves nothing behind for later
        // checks.
        server.answer("setSbloccoPosti", other);
        return false;
    }

    private void fillCard() {
        click(R.id.type);
        // Item 0 of the card-type list, which cardTypeAndExpiryComeFromPickers shows to be VISA.
        shadowOf(dialog()).clickOnItem(0);
        click(R.id.expire);
        // Accepts the expiry picker's preset date.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        view(R.id.numero).setText("4111111111111111");
        view(R.id.titolare).setText("Mario Rossi");
        view(R.id.cvv2).setText("123");
    }

    private void applyPromo(String code) throws Exception {
        view(R.id.promocode_txt).setText(code);
        click(R.id.promocode_btn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a dialog that has a positive button, since the callers go on to press
                // it.
                return dialog() != null && dialog().isShowing() && dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null;
            }
        });
    }

    /**
     * Payments are refused unless server.approvePayments is set, so a full card still fails here.
     */
    private void declinedPayment() throws Exception {
        fillCard();
        click(R.id.acquista);
        waitForDialog(activity.getString(R.string.PaymentCCError));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Closing the error should free the seats, which happens through a server call, so the
        // check is polled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !lockedForOthers();
            }
        });
    }

    private List<HashMap<String, String>> bookings() throws Exception {
        // Bookings of the test user at cinema 1, as the stub stores them.
        return (List<HashMap<String, String>>) server.answer("getPrenotazioni", map("sEmail", "mario@example.com", "idcinema", "1"));
    }

    @Test
    public void openingShowsSummaryLocksSeatsAndLoadsCards() throws Exception {
        open();
        assertEquals("DUNE", view(R.id.titolo_value).getText().toString());
        assertEquals("12/12/2026 - 21:00", view(R.id.data_value).getText().toString());
        // 12.5 shown with a comma decimal and the euro sign.
        assertEquals("12,50 €", view(R.id.prezzo_value).getText().toString());
        // Seat ids joined with " - ".
        assertEquals("A1 - A2", view(R.id.posti_value).getText().toString());
        assertTrue(lockedForOthers());
        click(R.id.type);
        // The card-type picker lists the two types the stub returns.
        assertEquals(2, shadowOf(dialog()).getItems().length);
        assertEquals("MASTERCARD", shadowOf(dialog()).getItems()[1].toString());
    }

    @Test
    public void cardTypeAndExpiryComeFromPickers() throws Exception {
        open();
        fillCard();
        assertEquals("VISA", view(R.id.type).getText().toString());
        // Expiry as two-digit month, a space and a four-digit year, such as "05 2027".
        assertTrue(view(R.id.expire).getText().toString().matches("\\d\\d 20\\d\\d"));
    }

    @Test
    public void missingCardDataIsRefused() throws Exception {
        open();
        click(R.id.acquista);
        waitForDialog(activity.getString(R.string.ErrorCCMissing));
    }

    @Test
    public void declinedPaymentFreesTheSeats() throws Exception {
        open();
        declinedPayment();
        assertTrue(bookings().isEmpty());
    }

    @Test
    public void approvedPaymentBooksSeatsAndOpensTickets() throws Exception {
        // Must be set before open, as the payment goes to the stub that is already running.
        server.approvePayments = true;
        open();
        fillCard();
        click(R.id.acquista);
        waitForDialog(activity.getString(R.string.PaymentOk));
        assertEquals(server.url() + "mobile/confirm", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Closing the success dialog switches to tab 3, the tickets tab.
        assertEquals(3, activity.mTabHost.getCurrentTab());
        assertTrue(screen() instanceof TicketsFragment);
        assertEquals("A1 - A2", bookings().get(0).get("posti"));
        // A card booking's idTrans is its idOrdine with "T" in front.
        assertEquals("T" + bookings().get(0).get("idOrdine"), bookings().get(0).get("idTrans"));
    }

    @Test
    public void promoCodeRules() throws Exception {
        open();
        // Pressing the button with no code asks for one with InsPrezzoPromozionale.
        click(R.id.promocode_btn);
        assertEquals(activity.getString(R.string.InsPrezzoPromozionale), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        applyPromo("SCONTO5");
        assertEquals("Biglietto a 5 euro", shadowOf(dialog()).getTitle().toString());
        // Cancelling the code's dialog clears the field.
        dialog().cancel();
        idle();
        assertEquals("", view(R.id.promocode_txt).getText().toString());

        applyPromo("SCONTO5");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        CharSequence price = view(R.id.prezzo_value).getText();
        // Discounted price, two spaces, then the struck-out full price; the span starts at 9, the
        // length of "11,25 €" (7) plus the two spaces.
        assertEquals("11,25 €  12,50 €", price.toString());
        assertEquals(9, ((Spanned) price).getSpanStart(((Spanned) price).getSpans(0, price.length(), StrikethroughSpan.class)[0]));
        // The card form stays visible while something is left to pay.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.ccpay).getVisibility());

        // A second press removes the code: the full price returns and the button reads Verifica
        // again.
        click(R.id.promocode_btn);
        assertEquals("12,50 €", view(R.id.prezzo_value).getText().toString());
        assertEquals(activity.getString(R.string.Verifica), view(R.id.promocode_btn).getText().toString());
    }

    @Test
    public void promoCoveringAllBooksWithCouponAndUsesItUp() throws Exception {
        open();
        declinedPayment();
        applyPromo("OMAGGIO2");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OMAGGIO2 covers the whole price, so the card form is hidden.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.ccpay).getVisibility());
        click(R.id.acquista);
        waitForDialog(activity.getString(R.string.PaymentOk));
        Map<String, String> booking = bookings().get(0);
        // OMAGGIO2 is coupon 501, as the lock in the next test shows, and the booking records it
        // in sCodCC.
        assertEquals("TICKETO501", booking.get("sCodCC"));
        // Unlike a card booking, a coupon booking has idTrans equal to idOrdine.
        assertEquals(booking.get("idOrdine"), booking.get("idTrans"));
        try {
            // Spending the same code again must fail with the stub's "Codice non valido".
            server.answer("checkOutCartTicketo", map("code", "OMAGGIO2", "posti", "A1"));
            assertTrue("coupon still usable", false);
        } catch (IllegalStateException e) {
            assertEquals("Codice non valido", e.getMessage());
        }
    }

    @Test
    public void couponHeldByAnotherSessionShowsServerMessage() throws Exception {
        open();
        declinedPayment();
        // Coupon 501 is locked by another session before this one applies it.
        server.answer("lockCouponTicketo", map("CouponId", "501", "sSessionId", "other"));
        applyPromo("OMAGGIO2");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.acquista);
        waitForDialog("Il codice è in uso in un'altra sessione");
        // The failed purchase leaves the seats free.
        assertFalse(lockedForOthers());
    }

    @Test
    public void backFreesLockedSeatsAndLeaves() throws Exception {
        open();
        // The back key goes to the screen's view; the test then waits for the tab's home
        // WebFragment and checks the seats are unlocked.
        screen.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen() instanceof WebFragment;
            }
        });
        assertFalse(lockedForOthers());
    }

    @Test
    public void seatLockedByAnotherSessionIsRefused() throws Exception {
        // A2 is locked for another session before the app even starts.
        server.answer("setBloccoPosti", map("idcinema", "1", "iCodEvento", "77", "posti", "A2", "sSessionId", "other"));
        start();
        // Only the cinema, show and seat are set, which the lock request needs.
        state.setCurCinema(map("id_cinema", "1"));
        state.setCurEvento(map("iCodEvento", "77"));
        ArrayList<SeatMap> seats = new ArrayList<SeatMap>();
        seats.add(new SeatMap(map("idposto", "A2"), 6.25f, "3"));
        state.setCurPosti(seats);
        state.getCurFragment().replaceFragment(new AcquistaFragment(), true);
        idle();
        waitForDialog(activity.getString(R.string.BloccoError));
    }
}
