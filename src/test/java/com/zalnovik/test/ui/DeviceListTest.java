/*
 * Robolectric tests of the main device list and the add or edit screen. Devices are added through
 * the UI or stored directly, then the list rows and database rows are checked. The status column
 * follows each fake device's online state over time. Item clicks, buttons and the back key must
 * open the expected screens or show the expected toast.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.zenratro.db.DB;
import com.zenratro.db.DBService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device list with live status, and adding and editing a device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends WorldTest {

    /**
     * Opens the add screen from the main screen, fills in the three fields and saves; the add
     * screen is returned so the caller can check whether it finished.
     */
    private static DeviceAddActivity add(MainActivity main, String gid, String user, String passwd) {
        click(main, R.id.button00);
        DeviceAddActivity add = next(main, DeviceAddActivity.class);
        ((EditText) add.findViewById(R.id.device_gid)).setText(gid);
        ((EditText) add.findViewById(R.id.device_username)).setText(user);
        ((EditText) add.findViewById(R.id.device_passwd)).setText(passwd);
        click(add, R.id.button01);
        return add;
    }

    /**
     * Returns the first row with that gid, or null when none is stored.
     */
    private static HashMap<String, Object> stored(String gid) {
        DBService db = new DBService(RuntimeEnvironment.getApplication());
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        db.queryDevice(rows, "select * from tb_device where _gid=?", new String[] {gid});
        db.close();
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void addedDevicesShowTheirStatus() throws Exception {
        device("GIDA");
        MainActivity main = launch();
        DeviceAddActivity add = add(main, "GIDA", "admin", "admin");
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        add(main, "GIDB", "admin", "admin");
        main.onResume();
        idle();
        // GIDA has a fake device and shows status 1; GIDB was only stored, so it shows 0.
        assertEquals("GIDA,\tstatus: 1", row(main, 0));
        assertEquals("GIDB,\tstatus: 0", row(main, 1));
    }

    @Test
    public void blankGidSavesNothing() throws Exception {
        MainActivity main = launch();
        DeviceAddActivity add = add(main, "  ", "admin", "admin");
        // A gid made only of spaces keeps the add screen open and stores no row.
        assertFalse(add.isFinishing());
        assertEquals(null, stored("  "));
    }

    @Test
    public void editUpdatesTheRowInPlace() {
        String id = store("GIDC", "admin", "admin");
        DBService db = new DBService(RuntimeEnvironment.getApplication());
        // The _ip column is set directly, so the test can check that editing the password keeps
        // it.
        db.executeSQL("update tb_device set _ip=? where _id=?", new Object[] {"10.1.2.3", id});
        db.close();
        MainActivity main = launch();
        ((ListView) main.findViewById(R.id.listview0)).getChildAt(0).performLongClick();
        DeviceAddActivity edit = next(main, DeviceAddActivity.class);
        assertEquals("GIDC", text(edit, R.id.device_gid));
        ((EditText) edit.findViewById(R.id.device_passwd)).setText("secret");
        click(edit, R.id.button01);
        HashMap<String, Object> row = stored("GIDC");
        // The row keeps its original _id and _ip, so editing updates the existing row; the list
        // still shows a single device.
        assertEquals(Integer.valueOf(id), row.get(DB.Device.id));
        assertEquals("secret", row.get(DB.Device.passwd));
        assertEquals("10.1.2.3", row.get(DB.Device.ip));
        main.onResume();
        assertEquals(1, rows(main));
    }

    @Test
    public void statusFollowsTheDevice() throws Exception {
        File dir = device("GIDD");
        store("GIDD", "admin", "admin");
        MainActivity main = launch();
        assertEquals("GIDD,\tstatus: 1", row(main, 0));
        // Setting online=false in the device properties should change the shown status to 0 within
        // 60 s of looper time.
        Files.write(new File(dir, "device.properties").toPath(), "online=false\n".getBytes());
        idleFor(60000);
        assertEquals("GIDD,\tstatus: 0", row(main, 0));
    }

    @Test
    public void screensOpenAndBackTwiceFinishes() throws Exception {
        String id = store("GIDE", "admin", "admin");
        MainActivity main = launch();
        ListView list = (ListView) main.findViewById(R.id.listview0);
        list.performItemClick(null, 0, 0);
        // A row click passes the row's _id to the screen it starts.
        assertEquals(id, shadowOf(main).getNextStartedActivity().getStringExtra("_id"));
        click(main, R.id.button04);
        assertEquals(GlnkVodSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.button05);
        assertEquals(GlnkCloudActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first back press only shows a toast; a second press finishes the main screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
