package com.lanmeno.android;

import android.app.Fragment;
import android.widget.ListView;

import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.fragments.TasteBudDealsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() throws Exception {
        Jobs.endTest();
    }

    @Test
    public void launcherOpensOffersTabWithNearbyRestaurants() {
        Jobs.startBackend();
        final TasteBudMainActivity activity = Robolectric.buildActivity(TasteBudMainActivity.class).setup().get();
        assertTrue(Jobs.waitFor(() -> {
            ListView list = (ListView) activity.findViewById(R.id.lv_tastebud_listView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        }, 10000));
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof TasteBudDealsFragment);
        assertEquals(R.id.navigation_loggged_out, activity.selectedBottomNav.getId());
        assertTrue(activity.selectedBottomNav.getMenu().findItem(R.id.menu_offers).isChecked());
        assertTrue(Jobs.texts(activity.getWindow().getDecorView()).contains("Guadalupe Taqueria"));
    }
}
