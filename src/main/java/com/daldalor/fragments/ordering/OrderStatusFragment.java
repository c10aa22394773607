/*
 * Shows the seat and progress of the activity's current order, fetching it from the server when
 * the view is created and again every 10 seconds while the fragment is resumed. getOrder asks
 * OrderClient for the order matching the current event id and activity.order.id. Its listener
 * writes the result back into activity.order and fills the seat text views. It then either sets
 * the three check icons by status or, for cancelled and closed orders, clears the stored active
 * order id and switches to BeerMeFragment. The refresh runnable reposts itself, so onResume and
 * onPause start and stop the polling loop, and onCreateView must run first because it creates the
 * handler.
 */
package com.daldalor.fragments.ordering;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.ordering.BeerMeActivity;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.OrderClient;
import com.daldalor.managers.EventsManager;
import com.daldalor.models.ordering.Order;

/**
 * The fragment for viewing the status of a submitted order.
 *
 * <p>
 *     Initially this fragment will contain the seat information and default image icons.
 * </p>
 *
 * <p>
 *     After the order is received from the server, the status and images will change according
 *     to the order status.
 * </p>
 */
public class OrderStatusFragment extends Fragment {

    /**
     * The three status icons, always set together in getOrder: received, en route and fulfilled.
     */
    private ImageView orderReceivedImageView;
    private ImageView orderEnRouteImageView;
    private ImageView orderFulfilledImageView;

    private TextView sectionNumberTextView;
    private TextView rowNumberTextView;
    private TextView seatNumberTextView;

    /**
     * Host activity, whose shared order object this fragment reads for the request and replaces
     * with each server reply.
     */
    private BeerMeActivity activity;

    // Order refresh handler and interval
    private Handler orderRefreshHandler;
    /**
     * Delay in milliseconds, used both for the first post in onResume and for every repost from
     * the runnable.
     */
    private static int REFRESH_ORDER_INTERVAL = 10000; // 10 seconds

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_order_status, container, false);

        sectionNumberTextView = (TextView) v.findViewById(R.id.sectionNumber);
        rowNumberTextView = (TextView) v.findViewById(R.id.rowNumber);
        seatNumberTextView = (TextView) v.findViewById(R.id.seatNumber);


        orderReceivedImageView = (ImageView) v.findViewById(R.id.orderReceivedImageView);
        orderFulfilledImageView = (ImageView) v.findViewById(R.id.orderFulfilledImageView);
        orderEnRouteImageView = (ImageView) v.findViewById(R.id.orderEnRouteImageView);


        // Get the order details on load
        activity = (BeerMeActivity) getActivity();
        // Either listener callback dismisses this dialog, on success or on failure.
        activity.showProgressDialog("Loading Order");
        getOrder();

        // Must exist before onResume posts to it; onResume follows onCreateView in the fragment
        // lifecycle.
        orderRefreshHandler = new Handler();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first refresh comes 10 seconds after resuming, because the initial load already ran
        // in onCreateView.
        orderRefreshHandler.postDelayed(refreshOrderRunnable, REFRESH_ORDER_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the one pending post ends the loop, since each run only schedules the next one.
        orderRefreshHandler.removeCallbacks(refreshOrderRunnable);
    }


    // Handler Callbacks
    private final Runnable refreshOrderRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("Daldalor", "Refreshing order");
            getOrder();
            // Reposting from inside run spaces polls 10 seconds after each request is sent, not
            // after its reply arrives.
            orderRefreshHandler.postDelayed(this, REFRESH_ORDER_INTERVAL);
        }
    };


    // Order Refresh
    private void getOrder() {
        OrderClient orderClient = new OrderClient(new BaseClient.ClientListener() {
            @Override
            public void didExecuteWithResult(Object result) {

                activity.dismissProgressDialog();
                Order order = (Order)result;
                // Replacing the shared order lets the next poll and other fragments use the
                // server's values.
                activity.order = order;

                sectionNumberTextView.setText(activity.order.section);
                rowNumberTextView.setText(activity.order.row);
                seatNumberTextView.setText(activity.order.seat);

                if (order.status == Order.Status.CANCELLED_ORDER || order.status == Order.Status.CANCELLED_TRANSACTION) {

                    activity.showToast("Your order has been cancelled");

                    // Cancellation drops the stored active order id and returns to BeerMeFragment,
                    // the same steps as a closed order below.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(getString(R.string.preference_active_order_id));
                    editor.apply();
                    activity.switchFragment(new BeerMeFragment());

                }
                else if (order.status == Order.Status.CLOSED) {

                    activity.showToast("Your order has been completed");

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(getString(R.string.preference_active_order_id));
                    editor.apply();
                    activity.switchFragment(new BeerMeFragment());
                }
                else if (order.status == Order.Status.PENDING || order.status == Order.Status.OPEN || order.status == Order.Status.RERUN) {
                    // Waiting statuses check only the received icon and show the other two as
                    // outlines.
                    orderReceivedImageView.setImageDrawable(getResources().getDrawable(R.drawable.bluecheck_72));
                    orderEnRouteImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkoutline_72));
                    orderFulfilledImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkoutline_72));
                }
                else if (order.status == Order.Status.OUT) {
                    // Received and en route are checked. Statuses not listed leave all images unchanged.
                    orderReceivedImageView.setImageDrawable(getResources().getDrawable(R.drawable.bluecheck_72));
                    orderEnRouteImageView.setImageDrawable(getResources().getDrawable(R.drawable.bluecheck_72));
                    orderFulfilledImageView.setImageDrawable(getResources().getDrawable(R.drawable.checkoutline_72));
                }
            }

            @Override
            public void didFail() {
                // On failure the views and activity.order keep their previous values, and polling
                // continues while resumed.
                activity.dismissProgressDialog();
                activity.showToast("Could not retrieve order. We're sorry for the inconvenience.");
            }
        }
        );

        // Asks by current event id and the activity's order id, so activity.order must already
        // carry an id when this fragment loads.
        orderClient.getOrder(EventsManager.getInstance().currentEvent.id, activity.order.id);
    }

}
