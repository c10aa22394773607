/*
 * Shows a dialog without a window title that has its own title text and a list of strings, and
 * sends row taps to an item listener the caller supplies. Callers must store the data with
 * initialize before the dialog is first shown, because onCreate reads the stored list, title and
 * listener only when the dialog builds its views.
 */
package com.daldalor.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.R;

import java.util.List;

public class CustomListDialog extends Dialog
{
    public TextView titleTextView;
    public ListView listView;
    public ArrayAdapter<String> adapter;
    public Context context;
    public List<String> stringList;
    public String title;
    public AdapterView.OnItemClickListener onItemClickListener;

    public CustomListDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; in the reverse order Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_custom_list_dialog);

        titleTextView = (TextView)findViewById(R.id.titleTextView);
        listView = (ListView)findViewById(R.id.listView);

        // The adapter is built over the stored list itself, so later changes to that list appear
        // after notifyDataSetChanged on the public adapter field.
        adapter = new ArrayAdapter<String>(context, R.layout.cell_simple_list_item, stringList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        titleTextView.setText(title);
    }

    public void initialize(List<String> stringList, String title, AdapterView.OnItemClickListener onItemClickListener)
    {
        this.stringList = stringList;
        this.title = title;
        this.onItemClickListener = onItemClickListener;
    }
}
