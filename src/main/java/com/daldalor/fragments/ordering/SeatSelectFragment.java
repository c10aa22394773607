/*
 * Lets the customer pick section, row and seat from three spinners filled with fixed lists,
 * keeping the choice in the activity's shared order. For each spinner, populateSpinners sets an
 * adapter over its list. It then seeds a default when the order field is null, or otherwise
 * selects the entry equal to the stored value. Last, it attaches a listener that copies each new
 * selection into the order. Pressing Next copies the three order fields into the ProfileManager
 * singleton and switches to BeerMeFragment.
 */
package com.daldalor.fragments.ordering;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.daldalor.R;
import com.daldalor.activities.ordering.BeerMeActivity;
import com.daldalor.managers.ProfileManager;

import java.util.ArrayList;

/**
 * The fragment for retrieving the seating information necessary for placing an order.
 *
 * <p>
 *     <dl>
 *         <dt>Sections</dt>
 *         <dd>A list of sections to select from for this event.</dd>
 *         <dt>Rows</dt>
 *         <dd>A list of rows to select from for this event.</dd>
 *         <dt>Seats</dt>
 *         <dd>A list of seats to select from for this event.</dd>
 *         <dt>Exit point</dt>
 *         <dd>Upon clicking the "Next" button, the customer moves to the {@link BeerMeFragment}.</dd>
 *     </dl>
 * </p>
 *
 */
public class SeatSelectFragment extends Fragment {

    private View nextButton;
    private BeerMeActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_seat_select, container, false);

        // Assigned before populateSpinners, which reads and writes activity.order, so the activity
        // must already hold a non-null order.
        activity = (BeerMeActivity) getActivity();

        // Populate the spinners
        populateSpinners(v);


        // Next button
        nextButton = v.findViewById(R.id.nextButton);
        // A click hands off to nextButtonClicked, which stores the choice and leaves this
        // fragment.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextButtonClicked();
            }
        });

        return v;
    }

    /**
     * Populates the spinners with string data.
     *
     * @param v
     *      The base view of the fragment
     */
    private void populateSpinners(View v) {
        // Declared final so the anonymous listener below can index into it; list position is the
        // spinner position.
        final ArrayList<String> sectionSpinnerArray = new ArrayList<String>();

        // Add items to the section array
        sectionSpinnerArray.add("101");
        sectionSpinnerArray.add("102");
        sectionSpinnerArray.add("103");
        sectionSpinnerArray.add("104");
        sectionSpinnerArray.add("105");
        sectionSpinnerArray.add("106");

        final Spinner sectionSpinner = (Spinner)v.findViewById(R.id.sectionSpinner);
        // The closed spinner uses one layout and the opened dropdown rows another.
        ArrayAdapter<String> sectionSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_picker_seat_select, sectionSpinnerArray);
        sectionSpinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_seat_select);
        sectionSpinner.setAdapter(sectionSpinnerArrayAdapter);

        // With no section chosen yet, the order takes "101" so it never leaves with a null
        // section, even if the spinner is untouched; otherwise the loop restores the earlier
        // choice, e.g. stored "103" matches index 2 and setSelection(2). A stored value absent
        // from the list leaves the spinner at index 0.
        if (activity.order.section == null) {
            activity.order.section = sectionSpinnerArray.get(0);
        }
        else {
            for (int i = 0; i < sectionSpinnerArray.size(); i++) {
                String section = sectionSpinnerArray.get(i);
                if (section.equals(activity.order.section)) {
                    sectionSpinner.setSelection(i);
                }
            }
        }


        // Attached after restoring the selection; Spinner may also report its current position
        // once after layout, which writes that same entry back into the order.
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index i comes straight from the adapter built on sectionSpinnerArray, so it is
                // always a valid index into it.
                activity.order.section = sectionSpinnerArray.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Rows are the numbers 1 to 19 followed by two lettered entries, all kept as strings and
        // compared with equals.
        final ArrayList<String> rowSpinnerArray = new ArrayList<String>();

        // Add items to the row array
        rowSpinnerArray.add("1");
        rowSpinnerArray.add("2");
        rowSpinnerArray.add("3");
        rowSpinnerArray.add("4");
        rowSpinnerArray.add("5");
        rowSpinnerArray.add("6");
        rowSpinnerArray.add("7");
        rowSpinnerArray.add("8");
        rowSpinnerArray.add("9");
        rowSpinnerArray.add("10");
        rowSpinnerArray.add("11");
        rowSpinnerArray.add("12");
        rowSpinnerArray.add("13");
        rowSpinnerArray.add("14");
        rowSpinnerArray.add("15");
        rowSpinnerArray.add("16");
        rowSpinnerArray.add("17");
        rowSpinnerArray.add("18");
        rowSpinnerArray.add("19");
        rowSpinnerArray.add("WC");
        rowSpinnerArray.add("DR");


        final Spinner rowSpinner = (Spinner)v.findViewById(R.id.rowSpinner);
        ArrayAdapter<String> rowSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_picker_seat_select, rowSpinnerArray);
        rowSpinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_seat_select);
        rowSpinner.setAdapter(rowSpinnerArrayAdapter);

        // Same default-or-restore step as sections: a null row becomes "1", otherwise the matching
        // index is selected.
        if (activity.order.row == null) {
            activity.order.row = rowSpinnerArray.get(0);
        }
        else {
            // The loop does not stop at a match; entries are unique, so at most one call to
            // setSelection happens.
            for (int i = 0; i < rowSpinnerArray.size(); i++) {
                String row = rowSpinnerArray.get(i);
                if (row.equals(activity.order.row)) {
                    rowSpinner.setSelection(i);
                }
            }
        }

        // Each selection overwrites activity.order.row with the string at that position.
        rowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                activity.order.row = rowSpinnerArray.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Seats are the numbers 1 to 24 as strings, in display order.
        final ArrayList<String> seatSpinnerArray = new ArrayList<String>();

        // Add items to the seat array
        seatSpinnerArray.add("1");
        seatSpinnerArray.add("2");
        seatSpinnerArray.add("3");
        seatSpinnerArray.add("4");
        seatSpinnerArray.add("5");
        seatSpinnerArray.add("6");
        seatSpinnerArray.add("7");
        seatSpinnerArray.add("8");
        seatSpinnerArray.add("9");
        seatSpinnerArray.add("10");
        seatSpinnerArray.add("11");
        seatSpinnerArray.add("12");
        seatSpinnerArray.add("13");
        seatSpinnerArray.add("14");
        seatSpinnerArray.add("15");
        seatSpinnerArray.add("16");
        seatSpinnerArray.add("17");
        seatSpinnerArray.add("18");
        seatSpinnerArray.add("19");
        seatSpinnerArray.add("20");
        seatSpinnerArray.add("21");
        seatSpinnerArray.add("22");
        seatSpinnerArray.add("23");
        seatSpinnerArray.add("24");


        // Same adapter and dropdown layouts as the section and row spinners.
        final Spinner seatSpinner = (Spinner)v.findViewById(R.id.seatSpinner);
        ArrayAdapter<String> seatSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_picker_seat_select, seatSpinnerArray);
        seatSpinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_seat_select);
        seatSpinner.setAdapter(seatSpinnerArrayAdapter);

        if (activity.order.seat == null) {
            activity.order.seat = rowSpinnerArray.get(0);
        }
        else {
            // Restores a stored seat by matching its string; a value outside 1 to 24 leaves the
            // spinner at its first entry.
            for (int i = 0; i < seatSpinnerArray.size(); i++) {
                String seat = seatSpinnerArray.get(i);
                if (seat.equals(activity.order.seat)) {
                    seatSpinner.setSelection(i);
                }
            }
        }

        // Each selection overwrites activity.order.seat with the string at that position.
        seatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                activity.order.seat = seatSpinnerArray.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Upon clicking the "Next" button, the seat selection is stored in the profile and the
     * fragment switches to BeerMeFragment.
     */
    private void nextButtonClicked() {
        // The three fields were seeded in populateSpinners when null, so the profile receives
        // non-null strings here.
        ProfileManager.getInstance().section = activity.order.section;
        ProfileManager.getInstance().row = activity.order.row;
        ProfileManager.getInstance().seat = activity.order.seat;

        // Both OrderStatusFragment and this fragment exit to a fresh BeerMeFragment through the
        // activity.
        activity.switchFragment(new BeerMeFragment());
    }
}
