/*
 * Shows orderable products with a photo, name, description, price and a tappable quantity. getView
 * recycles rows through a public ProductCell holder that remembers the product it last bound. A
 * tap on the quantity area opens a dialog of choices from 0 to 12, writes the choice into that
 * product's quantity and notifies the QuantityChangedListener given to the adapter. Because the
 * quantity lives on the Product object, it survives when rows are recycled and rebound.
 */
package com.daldalor.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.models.ordering.Product;
import com.daldalor.utilities.CircleTransform;
import com.daldalor.views.CustomListDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductsArrayAdapter extends ArrayAdapter<Product> {

	private Context context;
	private int layoutResourceId;
	private ArrayList<Product> dataList;
	/**
	 * Handed to every cell when the cell is created; if it is null, quantity changes are stored
	 * without notice.
	 */
	private ProductCell.QuantityChangedListener quantityChangedListener;

	public ProductsArrayAdapter(Context context, int layoutResourceId, ArrayList<Product> data, ProductCell.QuantityChangedListener quantityChangedListener) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.dataList = data;
		this.quantityChangedListener = quantityChangedListener;
	}
	
	/**
	 * getCount reads this field, not the list held by the superclass. Callers still need
	 * notifyDataSetChanged to redraw.
	 */
	public void setDataList(ArrayList<Product> data) {
		this.dataList = data;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ProductCell cell;
		if(row == null) {
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        cell = new ProductCell(row, quantityChangedListener);
	        row.setTag(cell);
		}
		else
		{
			cell = (ProductCell)row.getTag();
		}

		// A null entry leaves the recycled row bound to its previous product, so quantity taps on
		// that row still edit that product.
		Product product = dataList.get(position);
		if(product != null) {
			cell.setUpUI(product, context);
		}
		
		return row;
	}
	
	public static class ProductCell {
		ImageView productImageView;
		TextView productName;
		TextView productDescription;
		TextView productPrice;
		View quantityLayout;
		TextView quantityTextView;
		/**
		 * Reassigned on each bind, and the click handler reads it at tap time, so a recycled row
		 * edits whichever product it shows now.
		 */
		Product product;
		Context context;
		QuantityChangedListener quantityChangedListener;
		
		public ProductCell(View row, QuantityChangedListener quantityChangedListener) {
			this.quantityChangedListener = quantityChangedListener;
			productImageView = (ImageView)row.findViewById(R.id.productImageView);
            productName = (TextView)row.findViewById(R.id.productName);
            productDescription = (TextView)row.findViewById(R.id.productDescription);
            productPrice = (TextView)row.findViewById(R.id.productPrice);
            quantityLayout = row.findViewById(R.id.quantityLayout);
            quantityTextView = (TextView)row.findViewById(R.id.quantityTextView);
		}
		
		public void setUpUI(Product product, Context context) {
			this.product = product;
			this.context = context;
			Picasso.with(MyApp.getContext()).load(product.photoUrl).transform(new CircleTransform()).into(productImageView);
			productName.setText(product.name);
			productDescription.setText(product.description);
			productPrice.setText("$" + product.price);
			// Concatenating with an empty string turns the quantity into its text form.
			quantityTextView.setText("" + product.quantity);
			// A new listener replaces the one from this recycled row's previous bind.
			quantityLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuantityDialog();
				}
			});
		}

		private void showQuantityDialog() {
			// The choices are listed in order from 0, so a choice's position equals its quantity;
			// tapping "5" gives position 5.
			List<String> choices = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
			final CustomListDialog listDialog = new CustomListDialog(context);
			listDialog.initialize(choices, "Choose Quantity", new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The dialog closes first, then the row text and product.quantity both take
					// the position, and the listener hears of the change last.
					listDialog.cancel();
					quantityTextView.setText("" + position);
					product.quantity = position;
					if(quantityChangedListener != null)
						quantityChangedListener.onQuantityChanged();
				}
			});
			listDialog.show();
		}
		
		/**
		 * Implemented by the adapter's owner to react after a product's quantity changes; the
		 * callback has no arguments, so the owner reads quantities from the products.
		 */
		public interface QuantityChangedListener {
			public void onQuantityChanged();
		}
	}
}
