/*
 * Runs the Beer Me ordering flow end to end against the test server, using event ev1 unless a test
 * says otherwise. The helpers build on each other: seat picks a seat, products loads the list and
 * may set a quantity, addCard and typeCard enter a card, submit hands the form's result back, and
 * order accepts the age question. Each helper waits on the looper or the server before the next
 * step. Two Stripe shadows replace token creation, so a test chooses whether the server gets a
 * chargeable token or an empty one. Without either shadow the order is expected to fail. Results
 * are checked through the fragment shown, toasts, the stored active-order preference and
 * savedPaymentMethods.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.ordering.AddCardActivity;
import com.daldalor.activities.ordering.BeerMeActivity;
import com.daldalor.fragments.ordering.BeerMeFragment;
import com.daldalor.fragments.ordering.OrderStatusFragment;
import com.daldalor.fragments.ordering.SeatSelectFragment;
import com.daldalor.managers.ProfileManager;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// card.io's classes carry no stack map frames (built for Android, not preverified); Robolectric's
// instrumentation gives them frames so the JVM verifies them.
@Config(instrumentedPackages = "io.card.payment")
public class BeerMeTest extends AppTest {

    /** Test only: Stripe answers paid with a token the server charges. */
    @Implements(Stripe.class)
    public static class PaidStripe {
        @Implementation
        public void createToken(Card card, TokenCallback callback) {
            // The callback runs synchronously inside createToken, so the order continues on the
            // same call.
            callback.onSuccess(new Token("tok_test_paid"));
        }
    }

    /** Test only: Stripe answers with an empty token, so the server cancels the transaction. */
    @Implements(Stripe.class)
    public static class EmptyTokenStripe {
        @Implementation
        public void createToken(Card card, TokenCallback callback) {
            callback.onSuccess(new Token(""));
        }
    }

    /** Taps Beer Me in the drawer (the header is row 0). */
    private static void tapBeerMe(Activity from) {
        ListView drawer = from.findViewById(R.id.navigationDrawerListView);
        // Row 5 must already be laid out for getChildAt to find it. The id passed is the position.
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
    }

    private static Fragment shown(BeerMeActivity beerMe) {
        // Idling runs any pending fragment transactions before the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return beerMe.getFragmentManager().findFragmentById(R.id.beer_me_frame_layout);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        // Also requires isShowing, because the latest dialog may be an earlier one that was
        // already dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static boolean checked(Activity activity, int id) {
        ImageView image = activity.findViewById(id);
        // A status step counts as done when its image was created from bluecheck_72.
        return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.bluecheck_72;
    }

    /** Beer Me with a seat picked, on the products screen. */
    private static BeerMeActivity seat(FanStreamActivity stream) {
        tapBeerMe(stream);
        BeerMeActivity beerMe = next(stream);
        assertTrue(shown(beerMe) instanceof SeatSelectFragment);
        ((Spinner) beerMe.findViewById(R.id.sectionSpinner)).setSelection(2);
        ((Spinner) beerMe.findViewById(R.id.rowSpinner)).setSelection(19);
        ((Spinner) beerMe.findViewById(R.id.seatSpinner)).setSelection(6);
        // Spinner positions 2, 19 and 6 give section 103, row WC and seat 7, as the first test
        // checks. Idling lets the selection callbacks run before Next reads them.
        shadowOf(Looper.getMainLooper()).idle();
        beerMe.findViewById(R.id.nextButton).performClick();
        assertTrue(shown(beerMe) instanceof BeerMeFragment);
        return beerMe;
    }

    /** Beer Me with a seat picked and the products loaded; quantity sets the first product's. */
    private static BeerMeActivity products(FanStreamActivity stream, int quantity) {
        BeerMeActivity beerMe = seat(stream);
        ListView products = beerMe.findViewById(R.id.productListView);
        // Child 0 is not a product row, so at least two children are needed before the first
        // product, at child 1, can be tapped.
        waitFor(() -> products.getAdapter() != null && products.getChildCount() > 1);
        if (quantity > 0) {
            products.getChildAt(1).findViewById(R.id.quantityLayout).performClick();
            ListView choices = dialog().findViewById(R.id.listView);
            // Row positions in the quantity dialog equal the quantity, so 3 taps row 3. Quantity 0
            // skips the dialog, leaving nothing selected.
            choices.performItemClick(choices.getChildAt(quantity), quantity, quantity);
        }
        return beerMe;
    }

    /** Opens the add card form from the products screen. */
    private static AddCardActivity addCard(BeerMeActivity beerMe) {
        beerMe.findViewById(R.id.addPaymentLayout).performClick();
        return next(beerMe);
    }

    /** Submits the form and hands its result back to Beer Me as the system would. */
    private static void submit(BeerMeActivity beerMe, AddCardActivity addCard) {
        addCard.findViewById(R.id.submitButton).performClick();
        // The form finishes itself only when it accepts the card, so this also checks that the
        // input was valid.
        assertTrue(addCard.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(beerMe).getNextStartedActivityForResult();
        // Robolectric only records startActivityForResult, so the form's code and Intent are
        // delivered to Beer Me's onActivityResult by hand, with the request that was recorded.
        shadowOf(beerMe).receiveResult(started.intent, shadowOf(addCard).getResultCode(), shadowOf(addCard).getResultIntent());
    }

    /** A typed card, its expiry through the month and year picker. */
    private static void typeCard(BeerMeActivity beerMe, String number) {
        AddCardActivity addCard = addCard(beerMe);
        ((EditText) addCard.findViewById(R.id.nameOnCardEditText)).setText("Sam Carter");
        ((EditText) addCard.findViewById(R.id.cardNumberEditText)).setText(number);
        ((EditText) addCard.findViewById(R.id.cvvEditText)).setText("123");
        addCard.findViewById(R.id.expirationDateEditText).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Months are 0-based here, so 4 is May, shown as 5/2030.
        picker.getDatePicker().updateDate(2030, 4, 1);
        // The positive button fires the date-set listener that fills the field.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5/2030", text(addCard, R.id.expirationDateEditText));
        submit(beerMe, addCard);
    }

    /** Says yes to the age question. */
    private static void order(BeerMeActivity beerMe) {
        // Beer Me shows the age dialog first. Only its accept button goes on to place the order.
        beerMe.findViewById(R.id.beerMeButton).performClick();
        dialog().findViewById(R.id.acceptButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the status screen poll, one interval at a time, until the condition holds. */
    private static void poll(BooleanSupplier condition) {
        // Up to 100 rounds, each moving the clock 10 s forward (1000 s of simulated time in all)
        // and settling the poll's request so its answer is shown.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            settle();
        }
        // Fails here if the condition never held within the 100 rounds.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    @Config(shadows = PaidStripe.class)
    public void paidOrderIsFollowedToTheSeat() {
        FanStreamActivity stream = openStream("ev1", true);
        BeerMeActivity beerMe = products(stream, 3);
        assertEquals("103", text(beerMe, R.id.sectionNumber));
        assertEquals("WC", text(beerMe, R.id.rowNumber));
        assertEquals("7", text(beerMe, R.id.seatNumber));
        // Three of the first product come to $24.00.
        assertEquals("$24.00", text(beerMe, R.id.priceTextView));
        typeCard(beerMe, "4242424242424242");
        // The chosen card is shown by its last four digits.
        assertEquals("Ending in 4242", text(beerMe, R.id.paymentMethodTextView));

        order(beerMe);
        // The status screen replaces the products once the server accepts the paid order, and the
        // first step is checked.
        waitFor(() -> shown(beerMe) instanceof OrderStatusFragment && checked(beerMe, R.id.orderReceivedImageView));
        assertEquals("WC", text(beerMe, R.id.rowNumber));

        // The stored order reopens its status on the next visit.
        tapBeerMe(stream);
        BeerMeActivity again = next(stream);
        assertTrue(shown(again) instanceof OrderStatusFragment);
        // The reopened screen loads the status again, so the row appears only once that request
        // returns.
        waitFor(() -> "WC".equals(text(again, R.id.rowNumber)));

        // The order moves on to en route, and then completes. Completion returns Beer Me to the
        // products, shows a toast and removes the stored order id.
        poll(() -> checked(beerMe, R.id.orderEnRouteImageView));
        poll(() -> shown(beerMe) instanceof BeerMeFragment);
        assertEquals("Your order has been completed", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(beerMe)
                .contains(beerMe.getString(R.string.preference_active_order_id)));
    }

    @Test
    public void unpaidOrderIsNotPlaced() {
        // No Stripe shadow here, so the order cannot be paid. The test expects the card error
        // toast and no stored order.
        BeerMeActivity beerMe = products(openStream("ev1", true), 2);
        typeCard(beerMe, "4242424242424242");
        order(beerMe);
        // The failure arrives through a request, so it is settled before the toast is read.
        settle();
        assertEquals("Could not place order. Please check your card and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(beerMe) instanceof BeerMeFragment);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(beerMe)
                .contains(beerMe.getString(R.string.preference_active_order_id)));
    }

    @Test
    @Config(shadows = EmptyTokenStripe.class)
    public void cancelledOrderReturnsToTheProducts() {
        BeerMeActivity beerMe = products(openStream("ev1", true), 1);
        typeCard(beerMe, "4242424242424242");
        order(beerMe);
        // The cancellation arrives later from the server, so the test waits for its toast.
        waitFor(() -> "Your order has been cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(beerMe) instanceof BeerMeFragment);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(beerMe)
                .contains(beerMe.getString(R.string.preference_active_order_id)));
    }

    @Test
    public void scannedCardIsSavedAndOfferedNextTime() {
        FanStreamActivity stream = openStream("ev1", true);
        BeerMeActivity beerMe = products(stream, 0);
        AddCardActivity addCard = addCard(beerMe);
        addCard.findViewById(R.id.scanCardButton).performClick();
        // The card.io scanner is recorded, not run. Its answer is faked below with
        // RESULT_CARD_INFO and a CreditCard whose expiry is month 7, year 2031.
        ShadowActivity.IntentForResult scan = shadowOf(addCard).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 7, 2031, "321", null, null));
        shadowOf(addCard).receiveResult(scan.intent, CardIOActivity.RESULT_CARD_INFO, result);
        // The scan fills the number, the expiry as month/year, and the CVV. The name must still be
        // typed.
        assertEquals("5555555555554444", text(addCard, R.id.cardNumberEditText));
        assertEquals("7/2031", text(addCard, R.id.expirationDateEditText));
        assertEquals("321", text(addCard, R.id.cvvEditText));
        ((EditText) addCard.findViewById(R.id.nameOnCardEditText)).setText("Sam Carter");
        // Save is tapped before submit. The next visit then finds the card in savedPaymentMethods.
        addCard.findViewById(R.id.saveCardButton).performClick();
        submit(beerMe, addCard);
        assertEquals("Ending in 4444", text(beerMe, R.id.paymentMethodTextView));

        // Next visit: the saved card is chosen, and Change offers it to switch to.
        tapBeerMe(stream);
        BeerMeActivity again = next(stream);
        // Called only to idle the looper, so the fragment and its payment text are in place.
        shown(again);
        assertEquals("Ending in 4444", text(again, R.id.paymentMethodTextView));
        again.findViewById(R.id.changePaymentMethodButton).performClick();
        AlertDialog choose = (AlertDialog) dialog();
        // Item 1 is the saved card. Item 0 is another choice.
        assertEquals("Card Ending in 4444", choose.getListView().getAdapter().getItem(1).toString());
        shadowOf(choose).clickOnItem(1);
        // Choosing the saved card opens the card form filled with its name and expiry.
        AddCardActivity edit = next(again);
        assertEquals("Sam Carter", text(edit, R.id.nameOnCardEditText));
        assertEquals("7/2031", text(edit, R.id.expirationDateEditText));

        // An edit that is refused leaves the saved card as it was.
        ((EditText) edit.findViewById(R.id.cardNumberEditText)).setText("5555555555554440");
        edit.findViewById(R.id.submitButton).performClick();
        // A refused form stays open, and the stored card keeps its earlier number.
        assertFalse(edit.isFinishing());
        assertEquals("5555555555554444", ProfileManager.getInstance().savedPaymentMethods.get(0).cardNumber);
    }

    @Test
    public void invalidCardIsRefused() {
        BeerMeActivity beerMe = products(openStream("ev1", true), 0);
        AddCardActivity addCard = addCard(beerMe);
        EditText cvv = addCard.findViewById(R.id.cvvEditText);
        // Submitting the empty form shows the check-again notice and turns the CVV hint red.
        addCard.findViewById(R.id.submitButton).performClick();
        assertEquals(View.VISIBLE, addCard.findViewById(R.id.checkAgainLayout).getVisibility());
        assertEquals(addCard.getResources().getColor(R.color.red), cvv.getCurrentHintTextColor());

        ((EditText) addCard.findViewById(R.id.nameOnCardEditText)).setText("Sam Carter");
        ((EditText) addCard.findViewById(R.id.cardNumberEditText)).setText("4242424242424241");
        ((EditText) addCard.findViewById(R.id.expirationDateEditText)).setText("5/2030");
        cvv.setText("123");
        addCard.findViewById(R.id.saveCardButton).performClick();
        // With every field filled, the bad number gives a toast instead of the notice, and nothing
        // is saved although save was tapped.
        addCard.findViewById(R.id.submitButton).performClick();
        assertEquals(View.GONE, addCard.findViewById(R.id.checkAgainLayout).getVisibility());
        assertEquals("Credit Card Invalid. Please check information and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(addCard.isFinishing());
        assertTrue(ProfileManager.getInstance().savedPaymentMethods.isEmpty());

        // Corrected, with the picker's current month, it is saved once.
        ((EditText) addCard.findViewById(R.id.cardNumberEditText)).setText("4242424242424242");
        addCard.findViewById(R.id.expirationDateEditText).performClick();
        ((DatePickerDialog) dialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        addCard.findViewById(R.id.submitButton).performClick();
        assertTrue(addCard.isFinishing());
        // Exactly one card is stored, although save was also tapped before the refused submit.
        assertEquals(1, ProfileManager.getInstance().savedPaymentMethods.size());
    }

    @Test
    public void ageRefusedOrNoProductsPlacesNothing() {
        BeerMeActivity beerMe = products(openStream("ev1", true), 0);
        typeCard(beerMe, "4242424242424242");
        beerMe.findViewById(R.id.beerMeButton).performClick();
        Dialog age = dialog();
        // Cancel only dismisses the dialog, so nothing is ordered, and the test can then accept
        // the age question on a second try.
        age.findViewById(R.id.cancelButton).performClick();
        assertFalse(age.isShowing());
        order(beerMe);
        // No quantity was set, so the accepted order is refused with this toast.
        assertEquals("You haven't selected any products.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(beerMe) instanceof BeerMeFragment);
    }

    @Test
    public void productsThatFailToLoadPlaceNothing() {
        FanStreamActivity stream = openStream("ev1", true);
        // The server stops after the stream is open, so the products request fails, while the card
        // form still works locally.
        server.stop();
        BeerMeActivity beerMe = seat(stream);
        settle();
        assertEquals("Could not retrieve products. Please try again later.", ShadowToast.getTextOfLatestToast());
        typeCard(beerMe, "4242424242424242");
        order(beerMe);
        assertEquals("You haven't selected any products.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beerMeNeedsAStoreAndASignedInFan() {
        // Signed out after picking a seat on an earlier visit.
        FanStreamActivity stream = openStream("ev1", false);
        // As if a seat had been picked earlier, so Beer Me itself must refuse the signed-out user.
        ProfileManager.getInstance().seat = "7";
        tapBeerMe(stream);
        BeerMeActivity beerMe = next(stream);
        // Idles so that Beer Me's start-up checks run before isFinishing is read.
        shown(beerMe);
        assertTrue(beerMe.isFinishing());
        assertEquals("You must be logged in to use Beer Me.", ShadowToast.getTextOfLatestToast());

        // ev2 has no store. A tap on Beer Me shows a toast and starts nothing.
        FanStreamActivity noStore = openStream("ev2", true);
        tapBeerMe(noStore);
        assertEquals("Beer Me is not available for this event", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(noStore).getNextStartedActivity());
    }
}
