/*
 * Shows the selected team's links, a sign-in or sign-out toggle and a way back to the map. The
 * link list is built from the team held by UserManager, and each row opens WebViewActivity with
 * that link's url. The toggle text is recomputed on every resume, so it follows a login made on
 * SignInActivity. Signing out goes through a yes/no alert, after which userDidLogout and refreshUI
 * update this screen. signInToggleClicked and leaveStadiumClicked take a View, as layout onClick
 * handlers do.
 */
package com.daldalor.activities;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.adapters.TeamUrlArrayAdapter;
import com.daldalor.managers.UserManager;
import com.daldalor.models.TeamURL;
import com.daldalor.views.CustomClickTextView;

import java.util.ArrayList;

/**
 * Activity for the More screen
 */
public class MoreActivity extends NavigationDrawerActivity {
    private TextView signInTextView;

    private ListView teamUrlListView;
    private TeamUrlArrayAdapter adapter;
    /***************************************************************************
     * Lifecycle Methods
     **************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before super.onCreate, because
        // NavigationDrawerActivity.onCreate looks up the drawer views in this layout and would get
        // null otherwise.
        setContentView(R.layout.activity_more);
        super.onCreate(savedInstanceState);

        // Sign In TextView
        signInTextView = (TextView) findViewById(R.id.signInTextView);

        // Team URL ListView
        teamUrlListView = (ListView) findViewById(R.id.teamUrlListView);
        teamUrlListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list is read again from the selected team at click time. The position is
                // used directly as the index because this list has no header view, so row 0 is the
                // first link.
                final ArrayList<TeamURL> teamURLs = UserManager.getInstance().teamSelectedByUser.teamURLs;
                Intent intent = new Intent(MoreActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.kUrl, teamURLs.get(position).url);
                startActivity(intent);
            }
        });
        final ArrayList<TeamURL> teamURLs = UserManager.getInstance().teamSelectedByUser.teamURLs;
        // When the team has no links, no adapter is set and the list stays empty. Otherwise an
        // existing adapter is given the fresh list and told to redraw.
        if (adapter == null) {
            if (teamURLs.size() != 0) {
                adapter = new TeamUrlArrayAdapter(this, R.layout.cell_more, teamURLs);
                teamUrlListView.setAdapter(adapter);
            }
        } else {
            adapter.setDataList(teamURLs);
            adapter.notifyDataSetChanged();
        }

        // Do action bar configuration
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // A new RelativeLayout is passed as the parent so the layout's params resolve. Because
            // inflate attaches to that parent, v is the RelativeLayout that wraps the title
            // layout.
            View v = layoutInflater.inflate(R.layout.action_bar_title, new RelativeLayout(this));
            CustomClickTextView actionBarTitleView = (CustomClickTextView) v.findViewById(R.id.nameTextView);
            actionBarTitleView.setText(getString(R.string.title_action_bar_more));
            actionBar.setCustomView(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from SignInActivity shows the new sign-in state.
        refreshUI();
    }

    /***************************************************************************
     * Clicked Methods
     **************************************************************************/

    /**
     * Shows sign in or sign out depending on whether the user is logged in
     */
    public void refreshUI() {
        if (UserManager.getInstance().isLoggedIn()) {
            signInTextView.setText(getResources().getString(R.string.sign_out));
        } else {
            signInTextView.setText(getResources().getString(R.string.sign_in));
        }
    }

    /**
     * Toggle to sign in / sign out
     * @param v
     */
    public void signInToggleClicked(View v) {
        if (UserManager.getInstance().isLoggedIn()) {
            showYesNoAlert(getResources().getString(R.string.sign_out_confirmation), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i){
                    // The same listener receives both buttons; only the yes button logs out.
                    if (i == DialogInterface.BUTTON_POSITIVE){
                        // The logout is followed at once by userDidLogout and refreshUI, so this
                        // screen updates without waiting for the next resume.
                        UserManager.getInstance().logOut(getApplicationContext());
                        userDidLogout();
                        refreshUI();
                    }
                }
            });
        } else {
            // Display the sign in page
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Called when the user hits the 'Leave Stadium' button
     *
     * @param v
     */
    public void leaveStadiumClicked(View v) {
        Intent intent = new Intent(this, MapActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MapActivity already in the back stack is reused and
        // every activity above it is finished. If none is in the stack, a new one is started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }
}
