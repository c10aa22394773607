package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.activities.MoreActivity;
import com.daldalor.activities.WebViewActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.intro.MapActivity;

import org.junit.Test;

import java.util.ArrayList;

/**
 * The More screen: the picked team's links open in WebViewActivity, whose back steps through its
 * pages before closing; Leave Stadium goes back to the map.
 */
public class MoreTest extends AppTest {

    /** Scrolls the row into view as the user would, and taps it. */
    private static void click(ListView list, int position) {
        list.setSelection(position);
        waitFor(() -> list.getLastVisiblePosition() >= position);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    @Test
    public void teamLinksOpenInWebViewAndLeaveStadiumReturnsToMap() {
        FanStreamActivity stream = openStream("ev1", false);

        ListView drawer = (ListView) stream.findViewById(R.id.navigationDrawerListView);
        click(drawer, drawer.getCount() - 1);
        MoreActivity more = next(stream);

        ListView links = (ListView) more.findViewById(R.id.teamUrlListView);
        assertEquals(2, links.getCount());
        assertEquals("Tickets", ((TextView) links.getChildAt(0)).getText().toString());
        assertEquals("Team Store", ((TextView) links.getChildAt(1)).getText().toString());

        click(links, 1);
        WebViewActivity web = next(more);
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String store = shadowOf(page).getLastLoadedUrl();
        assertTrue(store.endsWith("/pages/store.html"));

        // The engine's history: the store page, then a link followed inside it. Back returns to
        // the store page, then closes.
        shadowOf(page).pushEntryToHistory(store);
        shadowOf(page).pushEntryToHistory(store.replace("store", "tickets"));
        web.onBackPressed();
        assertEquals(store, page.getOriginalUrl());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        ArrayList<View> leave = new ArrayList<>();
        more.getWindow().getDecorView().findViewsWithText(leave, more.getString(R.string.leave_stadium),
                View.FIND_VIEWS_WITH_TEXT);
        leave.get(0).performClick();
        Intent map = shadowOf(more).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
