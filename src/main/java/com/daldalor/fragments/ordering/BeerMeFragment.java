/*
 * Runs the in-seat ordering screen. It shows the seat and payment choice held by the host
 * BeerMeActivity, loads the event's products into a list whose rows report quantity changes here,
 * and turns the chosen quantities into an order. Placing an order runs in sequence: an age
 * confirmation, collecting items with a quantity above zero, a Stripe card token, then
 * OrderClient.createOrder. On success, the returned order replaces the activity's order, its id is
 * saved to the default shared preferences, and the screen switches to OrderStatusFragment. The
 * order button stays disabled until a payment method is set.
 */
package com.daldalor.fragments.ordering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.ordering.AddCardActivity;
import com.daldalor.activities.ordering.BeerMeActivity;
import com.daldalor.adapters.ProductsArrayAdapter;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.OrderClient;
import com.daldalor.clients.ProductsClient;
import com.daldalor.fragments.BaseFragment;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.ProfileManager;
import com.daldalor.models.ordering.Order;
import com.daldalor.models.ordering.OrderItem;
import com.daldalor.models.ordering.PaymentMethod;
import com.daldalor.models.ordering.Product;
import com.daldalor.utilities.Utils;
import com.daldalor.views.CertifyAgeDialog;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for Beer Me screen.
 */
public class BeerMeFragment extends BaseFragment implements ProductsArrayAdapter.ProductCell.QuantityChangedListener {

    /**
     * Host activity, cast in onCreateView. It owns the order, the selected payment method, the
     * progress dialog and fragment switching, so this fragment only works inside a BeerMeActivity.
     */
    private BeerMeActivity activity;
    private TextView sectionNumberTextView;
    private TextView rowNumberTextView;
    private TextView seatNumberTextView;
    private RelativeLayout beerMeButton;
    private RelativeLayout changePaymentMethodButton;

    private ImageView paymentMethodImageView;
    private TextView paymentMethodTextView;
    private TextView priceTextView;
    private View seatLayout;
    private View addPaymentLayout;
    private View changePaymentLayout;

    private ListView productsListView;

    /**
     * Products from the last successful load. Null until then. placeOrder and onQuantityChanged
     * read each product's quantity from this list.
     */
    private ArrayList<Product> products;
    /**
     * Created by refreshListView only when a non-empty list arrives, and null before that.
     */
    private ProductsArrayAdapter adapter;

    /**
     * Lifecycle methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_beer_me, container, false);

        activity = (BeerMeActivity)getActivity();

        productsListView = (ListView) v.findViewById(R.id.productListView);
        // The seat fields and the seat selector sit in a list header, so they scroll together with
        // the products.
        View header = View.inflate(activity, R.layout.header_beer_me, null);
        productsListView.addHeaderView(header);
        seatLayout = header.findViewById(R.id.seatSelectionLayout);
        addPaymentLayout = v.findViewById(R.id.addPaymentLayout);
        changePaymentLayout = v.findViewById(R.id.changePaymentLayout);
        beerMeButton = (RelativeLayout) v.findViewById(R.id.beerMeButton);
        changePaymentMethodButton = (RelativeLayout) v.findViewById(R.id.changePaymentMethodButton);
        paymentMethodImageView = (ImageView) v.findViewById(R.id.paymentMethodImageView);
        paymentMethodTextView = (TextView) v.findViewById(R.id.paymentMethodTextView);
        priceTextView = (TextView) v.findViewById(R.id.priceTextView);
        sectionNumberTextView = (TextView) header.findViewById(R.id.sectionNumber);
        rowNumberTextView = (TextView) header.findViewById(R.id.rowNumber);
        seatNumberTextView = (TextView) header.findViewById(R.id.seatNumber);

        // Set seat info
        sectionNumberTextView.setText(activity.order.section);
        rowNumberTextView.setText(activity.order.row);
        seatNumberTextView.setText(activity.order.seat);

        // Set payment button state
        disablePaymentButton();

        // Set payment method
        ArrayList<PaymentMethod> paymentMethods = ProfileManager.getInstance().savedPaymentMethods;
        // The last saved method is the default. For example, with three saved cards, the one at
        // index 2 is shown.
        if (paymentMethods.size() > 0) {
            PaymentMethod paymentMethod = paymentMethods.get(paymentMethods.size() - 1);
            setPaymentMethod(paymentMethod);
        }

        seatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.switchFragment(new SeatSelectFragment());

            }
        });
        addPaymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePaymentClicked();
            }
        });
        changePaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePaymentClicked();
            }
        });
        beerMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beerMeClicked();
            }
        });

        // Loading runs on every view creation, so coming back to a new instance fetches the list
        // again.
        loadProducts();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on resume so they reflect any change made to the products while the
        // fragment was paused.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads products and refreshes list view
     */
    private void loadProducts() {
        activity.showProgressDialog("Loading Products");
        // EventsManager must hold a current event, because its id is read as this call is made.
        new ProductsClient(new BaseClient.ClientListener() {
            @Override
            public void didExecuteWithResult(Object result) {
                activity.dismissProgressDialog();
                // Unchecked cast. ProductsClient delivers an ArrayList of Product on success.
                products = (ArrayList<Product>) result;
                refreshListView();
            }

            @Override
            public void didFail() {
                activity.dismissProgressDialog();
                activity.showToast("Could not retrieve products. Please try again later.");
            }
        }).getProducts(EventsManager.getInstance().currentEvent.id);
    }

    private void refreshListView() {
        if (adapter == null) {
            // With no products and no adapter, nothing is attached and the list shows only its
            // header. A later non-empty load then creates the adapter.
            if (products.size() != 0) {
                adapter = new ProductsArrayAdapter(getActivity(), R.layout.cell_product, products, this);
                productsListView.setAdapter(adapter);
            }
        } else {
            // Once an adapter exists, every later result, including an empty one, replaces its
            // data and redraws.
            adapter.setDataList(products);
            adapter.notifyDataSetChanged();
        }
    }

    private void showPaymentOptionDialog() {
        // With no saved cards the card form opens directly. Otherwise the user picks from a
        // chooser dialog.
        if (ProfileManager.getInstance().savedPaymentMethods.isEmpty()) {
            Intent intent = new Intent(getActivity(), AddCardActivity.class);
            getActivity().startActivityForResult(intent, AddCardActivity.ADD_CARD_RESULT);
        } else {
            // Create dialog
            final CharSequence[] items;
            List<String> listItems = new ArrayList<>();
            // Index 0 is the add-card entry, so dialog item i maps to saved method i - 1. For
            // example, item 2 selects the card at index 1.
            listItems.add("Add New Card");
            for (PaymentMethod paymentMethod : ProfileManager.getInstance().savedPaymentMethods) {
                // Shows the last four characters of the stored number. For example,
                // "1234567812345678" gives "5678".
                listItems.add("Card Ending in " + paymentMethod.cardNumber.substring(paymentMethod.cardNumber.length() - 4));
            }
            items = listItems.toArray(new CharSequence[listItems.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Choose Card");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.cancel();
                    if (item == 0) {
                        Intent intent = new Intent(getActivity(), AddCardActivity.class);
                        getActivity().startActivityForResult(intent, AddCardActivity.ADD_CARD_RESULT);
                    } else {
                        // Picking a saved card also opens AddCardActivity, passing that card as
                        // JSON under "kPaymentMethod". The result goes to the host activity,
                        // because startActivityForResult is called on getActivity().
                        PaymentMethod paymentMethod = ProfileManager.getInstance().savedPaymentMethods.get(item - 1);
                        Intent intent = new Intent(getActivity(), AddCardActivity.class);
                        intent.putExtra("kPaymentMethod", paymentMethod.toJSONObject().toString());
                        getActivity().startActivityForResult(intent, AddCardActivity.ADD_CARD_RESULT);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Switches the footer to the change-payment row, enables the order button at full opacity, and
     * stores the method on the activity, where placeOrder reads it.
     */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        addPaymentLayout.setVisibility(View.GONE);
        changePaymentLayout.setVisibility(View.VISIBLE);
        beerMeButton.setEnabled(true);
        beerMeButton.setAlpha(1);
        String cardNumberString = paymentMethod.cardNumber.substring(paymentMethod.cardNumber.length() - 4);
        paymentMethodTextView.setText("Ending in " + cardNumberString);
        paymentMethodImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_credit_card));
        activity.paymentMethod = paymentMethod;
    }

    /**
     * A disabled, half-transparent button with the add-payment row visible marks the state where
     * no card is chosen.
     */
    private void disablePaymentButton() {
        beerMeButton.setEnabled(false);
        beerMeButton.setAlpha(0.5f);
        addPaymentLayout.setVisibility(View.VISIBLE);
        changePaymentLayout.setVisibility(View.GONE);
    }

    /**
     * Clears both the screen state and the activity's stored method, so placeOrder cannot run with
     * the previous card.
     */
    private void removePaymentMethod() {
        disablePaymentButton();
        activity.paymentMethod = null;
    }

    private void placeOrder() {

        // Append items
        activity.order.orderItems = new ArrayList<OrderItem>();

        // products is null if loading failed. The loop then adds nothing, and the empty-order
        // toast below is shown.
        for (int i = 0; products != null && i < products.size(); i++) {
            int quantity = products.get(i).quantity;
            if (quantity > 0) {
                OrderItem orderItem = new OrderItem();
                orderItem.productId = products.get(i).id;
                orderItem.quantity = quantity;
                activity.order.orderItems.add(orderItem);
            }
        }

        if (activity.order.orderItems.size() == 0) {
            activity.showToast("You haven't selected any products.");
        } else {
         try {
            // Create Stripe token
            Card card = activity.paymentMethod.getStripeCard();

            String apiKey = "pk_live_YOUR_PUBLISHABLE_KEY";

            // The Stripe constructor and token call can throw AuthenticationException. It is
            // caught below and only logged, so the user sees no message in that case.
            Stripe stripe = new Stripe(apiKey);
            // createToken is asynchronous. The order is sent only from onSuccess, so paymentToken
            // is already on the order when createOrder runs.
            stripe.createToken(
                    card,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            // Send token to your server
                            String tokenString = token.getId();
                            activity.order.paymentToken = tokenString;

                            // The progress dialog opens only after tokenization succeeds, and both
                            // OrderClient callbacks dismiss it.
                            activity.showProgressDialog("Placing Order");
                            new OrderClient(new BaseClient.ClientListener() {
                                @Override
                                public void didExecuteWithResult(Object result) {
                                    activity.dismissProgressDialog();
                                    Order order = (Order)result;
                                    Utils.logLongInfo("Order JSON: " + order.toJSONObject().toString());
                                    // The server's order replaces the local one, so its id and
                                    // status are what OrderStatusFragment finds on the activity.
                                    activity.order = order;
                                    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                    SharedPreferences.Editor editor = shared.edit();
                                    // Stores the new order's id under preference_active_order_id.
                                    // apply writes the change asynchronously.
                                    editor.putInt(getString(R.string.preference_active_order_id), activity.order.id);
                                    editor.apply();
                                    activity.switchFragment(new OrderStatusFragment());
                                }

                                @Override
                                public void didFail() {
                                    activity.dismissProgressDialog();
                                    activity.showToast("Could not retrieve orderItems. Please try again later.");
                                }
                            }).createOrder(EventsManager.getInstance().currentEvent.id, activity.order);
                        }
                        // A token failure only logs and shows a toast. No progress dialog is open
                        // at this point, so none needs dismissing.
                        public void onError(Exception error) {
                            Log.w("Daldalor", "Error creating Stripe token: " + error.toString());
                            activity.showToast("Could not place order. Please check your card and try again.");
                        }
                    }
            );
        } catch (AuthenticationException e) {
            Log.w("Daldalor", "Error authenticating Stripe: " + e.toString());
        }
        }
    }

    private void changePaymentClicked() {
        showPaymentOptionDialog();
    }

    private void beerMeClicked() {
        // Age check: placeOrder runs only after the dialog's confirming click, and closing the
        // dialog another way places no order.
        final CertifyAgeDialog certifyAgeDialog = new CertifyAgeDialog(activity);
        certifyAgeDialog.initialize(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove certify age dialog
                certifyAgeDialog.dismiss();

                // Place order
                placeOrder();
            }
        });
        certifyAgeDialog.show();
    }

    @Override
    public void onQuantityChanged() {
        // The total is recomputed from scratch on each change as the sum of price times quantity.
        // For example, prices "5.50" and "3.00" with quantities 2 and 1 give 14.0.
        double price = 0;
        for (Product product : products) {
            // The price is stored as a string and parsed here on every change, so a non-numeric
            // price throws NumberFormatException.
            price += Double.parseDouble(product.price) * product.quantity;
        }
        // Formats in the device locale's currency, so 14.0 shows as "$14.00" in a US locale.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        priceTextView.setText(currencyFormatter.format(price));
    }
}
