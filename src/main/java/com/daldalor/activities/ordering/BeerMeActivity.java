package com.daldalor.activities.ordering;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.activities.NavigationDrawerActivity;
import com.daldalor.fragments.ordering.BeerMeFragment;
import com.daldalor.fragments.ordering.OrderStatusFragment;
import com.daldalor.fragments.ordering.SeatSelectFragment;
import com.daldalor.managers.ProfileManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.ordering.Order;
import com.daldalor.models.ordering.PaymentMethod;
import com.daldalor.views.CustomClickTextView;

import org.json.JSONObject;

/**
 * Parent activity of the seat select, beer me and order status fragments.
 * 
 * This activity handles switching between these fragments.
 */
public class BeerMeActivity extends NavigationDrawerActivity
{
	private Fragment	currentFragment;

	public PaymentMethod	paymentMethod;
	public Order			order	= new Order();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout is set before super.onCreate, so the parent class runs with this content view
		// already in place. Keep this order.
		setContentView(R.layout.activity_beer_me);
		super.onCreate(savedInstanceState);

		if (!UserManager.getInstance().isLoggedIn())
		{
			showToast("You must be logged in to use Beer Me.");
			finish();
			return;
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.action_bar_title, new RelativeLayout(this));

			CustomClickTextView textView = (CustomClickTextView) v.findViewById(R.id.nameTextView);
			textView.setText(getString(R.string.title_action_bar_beer_me));

			actionBar.setCustomView(v);
		}

		// If an active order ID is stored, then we show that order's status.
		// Else if a seat is known we show the beer me screen, otherwise the
		// select seat screen
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// -1 means no stored order. Only IDs above 0 count as active, so 0 also shows a new order
		// screen.
		int activeOrderId = sharedPref.getInt(getString(R.string.preference_active_order_id), -1);
		order.id = activeOrderId;
		if (activeOrderId > 0)
		{
			switchFragment(new OrderStatusFragment());
		}
		else
		{
			// A known seat skips seat selection. Section and row are copied along with it.
			if (ProfileManager.getInstance().seat != null)
			{
				order.section = ProfileManager.getInstance().section;
				order.row = ProfileManager.getInstance().row;
				order.seat = ProfileManager.getInstance().seat;

				switchFragment(new BeerMeFragment());
			}
			else
			{
				switchFragment(new SeatSelectFragment());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Daldalor", "BeerMeActivity onActivityResult");
		if (requestCode == AddCardActivity.ADD_CARD_RESULT && resultCode == RESULT_OK)
		{
			String paymentMethodString = data.getStringExtra(AddCardActivity.kPaymentMethod);
			Log.d("Daldalor", "Got payment method");

			// The cast assumes BeerMeFragment is showing. Any other fragment throws, and the
			// exception is caught and only logged.
			try
			{
				JSONObject paymentJSON = new JSONObject(paymentMethodString);
				paymentMethod = new PaymentMethod(paymentJSON);

				((BeerMeFragment) currentFragment).setPaymentMethod(paymentMethod);
			}
			catch (Exception e)
			{
				Log.w("Daldalor", "Error saving payment method: " + e.toString());
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back from BeerMe returns to seat selection. From any other fragment it closes the
		// activity without calling super.
		if (currentFragment instanceof BeerMeFragment)
		{
			switchFragment(new SeatSelectFragment());
		}
		else
		{
			finish();
		}
	}

	/**
	 * Switches the current selected fragment to the fragment passed in.
	 */
	public void switchFragment(Fragment fragment)
	{
		// Create a fragment transaction, replace the layout of the fragment
		// frame with the new fragment, and then commit it.
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Assigned before the asynchronous commit, so onBackPressed and onActivityResult see the
		// new fragment straight away.
		currentFragment = fragment;
		transaction.replace(R.id.beer_me_frame_layout, currentFragment);
		// The transaction is not added to the back stack, so Back is handled only by
		// onBackPressed.
		transaction.commit();
	}
}
