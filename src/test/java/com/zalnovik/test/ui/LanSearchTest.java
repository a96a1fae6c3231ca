/*
 * Checks LAN device search two ways: through the search screen, whose list shows each device found
 * with its LAN address, and through LanSearchIndep with a listener, which starts only when the
 * active network is Wi-Fi. Both tests first fill the world with the same three devices, and only
 * one of them is both online and has a LAN address, so exactly one result is expected.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import glnk.client.OnLanSearchListener;
import glnk.client.indep.LanSearchIndep;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** LAN search, on the screen and through LanSearchIndep. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest extends WorldTest {

    /**
     * Three devices: GID1 is online with a LAN address, GID2 has an address but is offline, and
     * GID3 has no address, so only GID1 should be found.
     */
    private void lan() throws Exception {
        device("GID1", "lanip=127.0.0.11");
        device("GID2", "lanip=127.0.0.12", "online=false");
        device("GID3");
    }

    @Test
    public void screenListsTheDevicesOnTheLan() throws Exception {
        lan();
        ActivityController<LanSearchActivity> c = Robolectric.buildActivity(LanSearchActivity.class).setup();
        click(c.get(), R.id.button01);
        assertEquals(1, rows(c.get()));
        assertEquals("GID1,\t127.0.0.11", row(c.get(), 0));
        // Clicked without idling, so the list is seen emptied before any result arrives;
        // rowsAtFirstArrival then steps the looper until the single result comes back.
        c.get().findViewById(R.id.button01).performClick();
        assertEquals(0, rows(c.get()));
        assertEquals(1, rowsAtFirstArrival(c.get()));
        click(c.get(), R.id.button02);
        c.pause().stop().destroy();
    }

    @Test
    public void searchRunsOnWifiOnly() throws Exception {
        lan();
        List<String> found = new ArrayList<>();
        LanSearchIndep search = new LanSearchIndep(RuntimeEnvironment.getApplication(), new OnLanSearchListener() {
            @Override
            public void onSearched(String gid, String lanip) {
                found.add(gid + " " + lanip);
            }

            @Override
            public void onSearchFinish() {
                found.add("finish");
            }
        });
        // No Wi-Fi network is active yet, so start refuses with -3 and no callback fires, not even
        // onSearchFinish.
        assertEquals(-3, search.start());
        idle();
        assertEquals(List.of(), found);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once a connected Wi-Fi network is active, the same object starts, reports GID1 and then
        // finishes.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, search.start());
        idle();
        assertEquals(List.of("GID1 127.0.0.11", "finish"), found);
        search.release();
    }
}
