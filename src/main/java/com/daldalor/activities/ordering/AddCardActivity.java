package com.daldalor.activities.ordering;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.activities.BaseActivity;
import com.daldalor.managers.ProfileManager;
import com.daldalor.models.ordering.PaymentMethod;
import com.daldalor.views.CustomClickTextView;
import com.daldalor.views.CustomDatePickerDialog;
import com.stripe.android.model.Card;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;

import org.json.JSONObject;

public class AddCardActivity extends BaseActivity implements CustomClickTextView.ClickListener
{
	public static final String	kPaymentMethod			= "kPaymentMethod";
	/**
	 * BeerMeActivity uses this value as the request code when it starts this activity for a
	 * result.
	 */
	public static final int		ADD_CARD_RESULT			= 100;

	/**
	 * Marks card.io scan results in onActivityResult.
	 */
	public static final int		MY_SCAN_REQUEST_CODE	= 200;

	/**
	 * Month is 1-based (1 to 12). A year of 0 means no expiry has been picked yet.
	 */
	private int					expirationMonth;
	private int					expirationYear;
	/**
	 * This is never assigned, so the picker always gets day 0, and its day field is hidden.
	 */
	private int					expirationDay;

	private EditText			nameOnCardEditText;
	private EditText			cardNumberEditText;
	private EditText			expirationDateEditText;
	private EditText			cvvEditText;
	private View				scanCardButton;
	private View				saveCardButton;
	private View				submitButton;
	private View				checkAgainLayout;
	private ImageView			saveCardImageView;

	private PaymentMethod		paymentMethod;
	/**
	 * True when the incoming card number matches a saved one, or once handleSaveCard has added it.
	 * It stops handleSaveCard from adding a duplicate.
	 */
	private boolean				cardAlreadySaved;

	private boolean				saveCard;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_card);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.action_bar_title, new RelativeLayout(this));

			CustomClickTextView textView = (CustomClickTextView) v.findViewById(R.id.nameTextView);
			textView.setText(getString(R.string.title_activity_add_card));
			textView.willDisplayDepressedColor = true;
			textView.setClickListener(this);

			actionBar.setCustomView(v);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		nameOnCardEditText = (EditText) findViewById(R.id.nameOnCardEditText);
		cardNumberEditText = (EditText) findViewById(R.id.cardNumberEditText);
		expirationDateEditText = (EditText) findViewById(R.id.expirationDateEditText);
		cvvEditText = (EditText) findViewById(R.id.cvvEditText);
		scanCardButton = findViewById(R.id.scanCardButton);
		saveCardButton = findViewById(R.id.saveCardButton);
		submitButton = findViewById(R.id.submitButton);
		checkAgainLayout = findViewById(R.id.checkAgainLayout);
		saveCardImageView = (ImageView) findViewById(R.id.saveCardImageView);

		// Set up the expiration date
		setupExpirationDatePicker();

		// When scan card button is clicked
		scanCardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onScanCardClicked();
				}
			});

		// When save card button is clicked
		saveCardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSaveCardClicked();
				}
			});

		// When submit button is clicked
		submitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSubmitClicked();
				}
			});

		// Parse and set the extras
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			parseExtras(extras);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = false;

		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			rc = true;
		}
		else
		{
			rc = super.onOptionsItemSelected(item);
		}

		return rc;
	}

	/**
	 * Called when the user clicks the scan card button, and then finishes
	 * scanning the card.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MY_SCAN_REQUEST_CODE)
		{
			if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
			{
				CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
				// The card number is always replaced by the scan. Expiry and CVV keep their
				// earlier values when the scan lacks them.
				cardNumberEditText.setText(scanResult.cardNumber);

				if (scanResult.isExpiryValid())
				{
					expirationMonth = scanResult.expiryMonth;
					expirationYear = scanResult.expiryYear;
					// Not zero-padded. March 2027 shows as "3/2027".
					expirationDateEditText.setText(expirationMonth + "/" + expirationYear);
				}

				if (scanResult.cvv != null)
				{
					cvvEditText.setText(scanResult.cvv);
				}
			}
		}
	}

	/**
	 * Get the extras/info from the intent that opened this activity
	 */
	private void parseExtras(Bundle extras)
	{
		String paymentMethodString = extras.getString(kPaymentMethod, null);
		if (paymentMethodString != null)
		{
			try
			{
				paymentMethod = new PaymentMethod(new JSONObject(paymentMethodString));
				cardAlreadySaved = false;

				// Check if this card was already saved
				// And if so, set paymentMethod to the already saved one
				for (int i = 0; i < ProfileManager.getInstance().savedPaymentMethods.size(); i++)
				{
					PaymentMethod stored = ProfileManager.getInstance().savedPaymentMethods.get(i);
					if (stored.cardNumber.equals(paymentMethod.cardNumber))
					{
						// We already saved this card
						cardAlreadySaved = true;
						paymentMethod = stored;
					}
				}

				// Set the edit text to previous
				expirationMonth = paymentMethod.expirationMonth;
				expirationYear = paymentMethod.expirationYear;

				nameOnCardEditText.setText(paymentMethod.nameOnCard);
				cardNumberEditText.setText(paymentMethod.cardNumber);
				expirationDateEditText.setText(paymentMethod.expirationMonth + "/" + paymentMethod.expirationYear);
				cvvEditText.setText(paymentMethod.cvv);

				// Mark the card to be saved
				toggleSaveCard(true);
			}
			catch (Exception e)
			{
				Log.w("Daldalor", "Error parsing payment method: " + e);
			}
		}
	}

	/**
	 * Setup the expiration date picker.
	 */
	private void setupExpirationDatePicker()
	{
		expirationDateEditText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Calendar cal = Calendar.getInstance();

					// expirationMonth is 1-based, the picker is 0-based
					if (expirationYear == 0)
					{
						// With no expiry yet, the picker opens on the current month. January
						// (Calendar.MONTH 0) stores 1.
						expirationYear = cal.get(Calendar.YEAR);
						expirationMonth = cal.get(Calendar.MONTH) + 1;
					}

					CustomDatePickerDialog cdp = new CustomDatePickerDialog(AddCardActivity.this, new DatePickerDialog.OnDateSetListener()
						{
							@Override
							public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay)
							{
								expirationYear = selectedYear;
								// The picker gives 0-based months, so index 11 is stored as 12.
								expirationMonth = selectedMonth + 1;

								expirationDateEditText.setText(expirationMonth + "/" + expirationYear);
							}
						}, expirationYear, expirationMonth - 1, expirationDay);

					cdp.hideDayField();
					cdp.setPermanentTitle("Select Date");
					cdp.show();
				}
			});
	}

	/**
	 * Check if the string is empty - if so, set the hint text to red. Else, set
	 * it to the daldalor gray color.
	 * 
	 * @return true if the text is empty
	 */
	private boolean checkEditTextField(String text, EditText editText)
	{
		boolean rc = false;
		// Only an empty string counts as missing. Whitespace passes.
		if (text.isEmpty())
		{
			editText.setHintTextColor(getResources().getColor(R.color.red));
			rc = true;
		}
		else
		{
			editText.setHintTextColor(getResources().getColor(R.color.daldalor_light_gray));
		}
		return rc;
	}

	/**
	 * Handle if the user wants to save card or not
	 */
	private void handleSaveCard()
	{
		if (!saveCard)
		{
			// User does not want to save card - make sure it is not added to
			// list
			ProfileManager.getInstance().savedPaymentMethods.remove(paymentMethod);
		}
		else
		{
			// User wants to save card and this card was not already saved -
			// make sure it is added to the list
			if (!cardAlreadySaved)
			{
				// Only a card not matched in parseExtras is added, so an already saved card is not
				// listed twice.
				ProfileManager.getInstance().savedPaymentMethods.add(paymentMethod);
				cardAlreadySaved = true;
			}
		}
	}

	/**
	 * Toggle the shown status of the save card button.
	 * 
	 * @param newSaveCard
	 *            The new status you want saveCard to be
	 */
	private void toggleSaveCard(boolean newSaveCard)
	{
		saveCard = newSaveCard;

		if (saveCard)
		{
			saveCardImageView.setImageDrawable(getResources().getDrawable(R.drawable.bluecheck_72));
		}
		else
		{
			saveCardImageView.setImageDrawable(getResources().getDrawable(R.drawable.graycheck_72));
		}
	}

	/**
	 * Called when the user clicks the scan card button.
	 */
	private void onScanCardClicked()
	{
		Intent scanIntent = new Intent(this, CardIOActivity.class);

		// require expiry and the CVV from the user, but not the postal code
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

		startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
	}

	/**
	 * Called when the user clicks the save card button.
	 */
	private void onSaveCardClicked()
	{
		toggleSaveCard(!saveCard);
	}

	/**
	 * Called when the user clicks the submit button.
	 */
	private void onSubmitClicked()
	{
		// Get the data out of all the edit texts
		String nameOnCard = nameOnCardEditText.getText().toString();
		String cardNumber = cardNumberEditText.getText().toString();
		String expirationDate = expirationDateEditText.getText().toString();
		String cvv = cvvEditText.getText().toString();

		// Check if any of them are empty
		boolean nameCheck = checkEditTextField(nameOnCard, nameOnCardEditText);
		boolean cardCheck = checkEditTextField(cardNumber, cardNumberEditText);
		boolean expirationCheck = checkEditTextField(expirationDate, expirationDateEditText);
		boolean cvvCheck = checkEditTextField(cvv, cvvEditText);

		if (nameCheck || cardCheck || expirationCheck || cvvCheck)
		{
			// If any of the fields are empty, ask them to check again
			checkAgainLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			checkAgainLayout.setVisibility(View.GONE);

			// Use the stripe library to validate the card information to make
			// sure we are good to go, before a passed in or saved method is changed
			Card card = new Card(cardNumber, expirationMonth, expirationYear, cvv);
			if (!card.validateCard())
			{
				showToast("Credit Card Invalid. Please check information and try again.");
			}
			else
			{
				// A new method is created only when none was passed in. Otherwise the existing
				// object is overwritten in place.
				if (paymentMethod == null)
				{
					paymentMethod = new PaymentMethod();
				}

				// Add all the inputs to the payment method
				paymentMethod.type = PaymentMethod.Type.STANDARD;
				paymentMethod.nameOnCard = nameOnCard;
				paymentMethod.cardNumber = cardNumber;
				paymentMethod.expirationMonth = expirationMonth;
				paymentMethod.expirationYear = expirationYear;
				paymentMethod.cvv = cvv;
				handleSaveCard();

				// Everything checks out, return the results to the parent
				// activity
				Intent intent = new Intent();
				// The result goes back as a JSON string under kPaymentMethod, the same key
				// BeerMeActivity reads.
				intent.putExtra(kPaymentMethod, paymentMethod.toJSONObject().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Called when the user clicks the title on the action bar of the
	 * activity.
	 */
	@Override
	public void onClick()
	{
		onBackPressed();
	}
}
