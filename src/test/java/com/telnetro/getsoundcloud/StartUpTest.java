/*
 * Checks the first screen of MainActivity: the search icon and field, and the two tabs with their
 * labels and icons. It also checks that the app fetches a token and stores it.
 */
package com.telnetro.getsoundcloud;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends HostTestBase {

    @Test
    public void startUpShowsSearchAndTabsAndStoresTheToken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView icon = (TextView) activity.findViewById(R.id.main_search);
        assertEquals(activity.getString(R.string.search_mag), icon.getText().toString());
        assertNotNull(activity.findViewById(R.id.main_searchTxt));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.main_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Results", tabs.getTabAt(0).getText());
        assertEquals("History", tabs.getTabAt(1).getText());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());

        // The token is fetched asynchronously, so the test polls for it.
        waitUntil(() -> prefs().getString("token", null) != null);
        // The token is stored as a ready-made query string, such as "?client_id=" followed by the
        // 32 hex digits of a dashless UUID from the web API.
        assertTrue(prefs().getString("token", null).matches("\\?client_id=\\w+"));
    }
}
