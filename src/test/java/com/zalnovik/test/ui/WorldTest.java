package com.zalnovik.test.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenratro.db.DB;
import com.zenratro.db.DBService;

import glnk.client.GlnkClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** Base of the tests: a world folder for the native stand-in and the app's device table. */
public abstract class WorldTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File world;

    @Before
    public void makeWorld() throws IOException {
        world = tmp.newFolder("world");
        System.setProperty("standin.world", world.getPath());
        // Downloads go to this fixed path outside the temporary folder, so the tests delete their
        // own files.
        new File("/mnt/sdcard/Download").mkdirs();
    }

    @After
    public void releaseClient() {
        // GlnkClient is a singleton; releasing it after every test lets the next init start
        // afresh.
        GlnkClient.getInstance().release();
    }

    /** A device of the world, with device.properties lines such as "lanip=127.0.0.9". */
    protected File device(String gid, String... properties) throws IOException {
        File dir = new File(world, gid);
        dir.mkdirs();
        // Every device gets username and password admin, then the given lines. With none given, an
        // empty line follows.
        Files.write(new File(dir, "device.properties").toPath(),
                ("username=admin\npassword=admin\n" + String.join("\n", properties) + "\n").getBytes());
        return dir;
    }

    protected File file(String gid, String name, byte[] data) throws IOException {
        File f = new File(new File(world, gid), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    protected static byte[] bytes(int n) {
        byte[] data = new byte[n];
        // A repeating, non-constant pattern, so comparisons catch shifted or truncated data.
        for (int i = 0; i < n; i++) data[i] = (byte) (i * 31 + 7);
        return data;
    }

    /** A stored device, as DeviceAddActivity saves it; returns its _id. */
    protected static String store(String gid, String user, String passwd) {
        DBService db = new DBService(RuntimeEnvironment.getApplication());
        // The values follow the column order of DB.Device.insert0; the leading null leaves _id to
        // the table.
        db.executeSQL(DB.Device.insert0, new Object[] {null, gid, gid, "", "", user, passwd, 1, 0, 0, 0, 0, "", "", "", ""});
        java.util.ArrayList<java.util.HashMap<String, Object>> rows = new java.util.ArrayList<>();
        db.queryDevice(rows, "select * from tb_device where _gid=?", new String[] {gid});
        db.close();
        // Only the first row for the gid is used.
        return "" + rows.get(0).get(DB.Device.id);
    }

    /** The app from its launcher entry, as the host starts it, up to the device list after 2 s. */
    protected static MainActivity launch() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (android.content.pm.ResolveInfo entry : app.getPackageManager().queryIntentActivities(intent, 0)) {
            // The launcher entry must resolve to LoadingActivity, which is then built with that
            // same intent.
            listed |= entry.activityInfo.name.equals(LoadingActivity.class.getName());
        }
        org.junit.Assert.assertTrue(listed);
        intent.setClassName(app, LoadingActivity.class.getName());
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        // LoadingActivity hands over to the device list after 2 s of looper time.
        idleFor(2000);
        return next(loading, MainActivity.class);
    }

    /** The activity that the given one started, built with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // Idles so work posted during setup has run before the caller reads the screen.
        idle();
        return a;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of a list row, drawn by the list's own adapter. */
    protected static String row(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.listview0);
        // A null convertView makes the adapter build a fresh row, read through android.R.id.text1.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
    }

    /** The rows that the screen's list holds: its own count, which only its adapter's notices change. */
    protected static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.listview0)).getCount();
    }

    /** The list's own count once its adapter holds a row, the main looper run a task at a time. */
    protected static int rowsAtFirstArrival(Activity a) {
        android.widget.Adapter adapter = ((ListView) a.findViewById(R.id.listview0)).getAdapter();
        // Bounded at 1000 tasks; if no row ever arrives, it returns the list's count as it stands.
        for (int i = 0; i < 1000 && adapter.getCount() == 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        return rows(a);
    }
}
