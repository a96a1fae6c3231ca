/*
 * Robolectric tests of the cloud screens: the paged file list and which screen a row opens,
 * downloading a file to the Download folder, and playing a file to its end. Files are placed in a
 * fake device's cloud folder. Each test then drives the activity and compares toasts, list rows,
 * started intents or text views.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cloud file list, cloud download and cloud playback. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends WorldTest {

    @Test
    public void listPagesAndOpensFiles() throws Exception {
        device("GIDC");
        store("GIDC", "admin", "admin");
        // The file dated a day earlier is not expected in the list, since the list ends with 52
        // rows, not 53.
        file("GIDC", "cloud/20151231_old.mp4", bytes(10));
        for (int i = 0; i < 52; i++) file("GIDC", String.format("cloud/20160101_%02d.mp4", i), bytes(100 + i));
        GlnkCloudActivity a = Robolectric.buildActivity(GlnkCloudActivity.class).setup().get();
        a.findViewById(R.id.button01).performClick();
        a.findViewById(R.id.button02).performClick();
        assertEquals(1, rowsAtFirstArrival(a));
        idle();
        // The first page is limited to 50 rows, although 52 matching files exist.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("result: 200, listSize: 50, "));
        assertEquals(50, rows(a));
        assertEquals("0,20160101_00.mp4", row(a, 0));
        // Pressing the button again appends the remaining two rows to the ones already listed.
        click(a, R.id.button02);
        assertEquals(52, rows(a));
        assertEquals("1,20160101_51.mp4", row(a, 51));

        ListView list = (ListView) a.findViewById(R.id.listview0);
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(CloudPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("GIDC", play.getStringExtra("_gid"));
        assertEquals("20160101_01.mp4", ((HashMap<?, ?>) play.getSerializableExtra("_map")).get("fileName"));
        ((CheckBox) a.findViewById(R.id.checkBox20)).setChecked(true);
        list.performItemClick(null, 1, 0);
        assertEquals(CloudFileDownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds the same extras that CloudPlayActivity reads: "_gid", and a "_map" holding
     * "fileName".
     */
    private static Intent cloudFile(String name) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("fileName", name);
        return new Intent().putExtra("_gid", "GIDC").putExtra("_map", map);
    }

    private static CloudFileDownloadActivity download(String name) {
        CloudFileDownloadActivity a = Robolectric.buildActivity(CloudFileDownloadActivity.class, cloudFile(name)).setup().get();
        click(a, R.id.button01);
        // Waits 3 s of looper time so that the download has finished before the caller checks the
        // text.
        idleFor(3000);
        return a;
    }

    @Test
    public void downloadSavesTheFile() throws Exception {
        device("GIDC");
        byte[] data = bytes(20000);
        file("GIDC", "cloud/cloud-test.mp4", data);
        file("GIDC", "cloud/cloud-test.jpg", bytes(300));
        File saved = new File("/mnt/sdcard/Download/cloud-test.mp4");
        saved.delete();
        CloudFileDownloadActivity a = download("cloud-test.mp4");
        // The file length is reported, and the saved copy must match the source byte for byte.
        assertEquals("\nonFileLength: 20000\n下载完成.", text(a, R.id.textview01));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        saved.delete();
        click(a, R.id.button01);
        assertEquals("下载", text(a, R.id.button01));

        File jpg = new File("/mnt/sdcard/Download/cloud-test.jpg");
        jpg.delete();
        // The .jpg file is not downloaded: it reports a length of -1 and nothing is saved. A
        // missing file leaves the text empty.
        assertEquals("\nonFileLength: -1", text(download("cloud-test.jpg"), R.id.textview01));
        assertFalse(jpg.exists());
        assertEquals("", text(download("cloud-none.mp4"), R.id.textview01));
    }

    @Test
    public void cloudFilePlaysToItsEnd() throws Exception {
        device("GIDC");
        file("GIDC", "cloud/play.mp4", bytes(24000));
        CloudPlayActivity a = Robolectric.buildActivity(CloudPlayActivity.class, cloudFile("play.mp4")).setup().get();
        idleFor(1000);
        // After one second the reported rate is 16000 and the file has not yet ended.
        assertEquals("Rate:\t16000", text(a, R.id.textview10));
        assertEquals("play.mp4", text(a, R.id.textview01));
        idleFor(1000);
        // After another second the file has ended, with code 0 appended under the file name.
        assertEquals("play.mp4\nonEnds: 0", text(a, R.id.textview01));

        CloudPlayActivity missing = Robolectric.buildActivity(CloudPlayActivity.class, cloudFile("none.mp4")).setup().get();
        idle();
        // A file missing from the cloud ends at once with code 1.
        assertEquals("none.mp4\nonEnds: 1", text(missing, R.id.textview01));
    }
}
