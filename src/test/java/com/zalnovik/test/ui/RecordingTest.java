/*
 * Tests the recording search screen and the download screen against recordings written into the
 * world folder. record() places a file under a device's records folder and sets its modification
 * time to a day and hour, which the search matches against the range typed into the screen.
 * search() fills that range and a type choice, then clicks search. Each listed row opens either
 * the player or, with a box checked, the download screen. Downloads land in the Download folder,
 * and any earlier copy is deleted before use.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Recording search and recording download. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends WorldTest {

    /** A recording of the device that ends at that day and hour. */
    private void record(String gid, String name, int day, int hour, byte[] data) throws Exception {
        // Clearing the calendar zeroes minutes, seconds and milliseconds, so the time depends only
        // on day and hour.
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2026, Calendar.MARCH, day, hour, 0, 0);
        file(gid, "records/" + name, data).setLastModified(end.getTimeInMillis());
    }

    /**
     * The typed range covers the first two days of the month that record() uses, so recordings on
     * day 5 fall outside it.
     */
    private GlnkVodSearchActivity search(int type) {
        GlnkVodSearchActivity a = Robolectric.buildActivity(GlnkVodSearchActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.text5)).setText("2026-03-01");
        ((EditText) a.findViewById(R.id.text6)).setText("2026-03-02");
        ((Spinner) a.findViewById(R.id.spinner1)).setSelection(type);
        // click idles the main looper, so the results are shown by the time it returns.
        click(a, R.id.button01);
        return a;
    }

    @Test
    public void searchListsTheMatchingRecordings() throws Exception {
        device("GIDR");
        String id = store("GIDR", "admin", "admin");
        record("GIDR", "4/a.h264", 1, 10, bytes(32000));
        record("GIDR", "2/b.h264", 2, 23, bytes(16000));
        // Outside the searched days, so it is never listed.
        record("GIDR", "4/c.h264", 5, 10, bytes(16000));

        // A second stored device without recordings, which must add no rows.
        device("GIDS");
        store("GIDS", "admin", "admin");

        GlnkVodSearchActivity all = search(0);
        assertEquals(2, rows(all));
        // b.h264 is listed before a.h264.
        assertEquals("2/b.h264", row(all, 0));
        assertEquals("4/a.h264", row(all, 1));
        // A second search empties the list at once, then shows each recording as it comes.
        all.findViewById(R.id.button01).performClick();
        assertEquals(0, rows(all));
        assertEquals(1, rowsAtFirstArrival(all));
        idle();
        assertEquals(2, rows(all));

        // Type index 3 together with the second choice of the other spinner leaves only a.h264
        // after 100 ms of idling.
        GlnkVodSearchActivity regular = search(3);
        ((Spinner) regular.findViewById(R.id.spinner01)).setSelection(1);
        idleFor(100);
        assertEquals(1, rows(regular));
        assertEquals("4/a.h264", row(regular, 0));
        ListView list = (ListView) regular.findViewById(R.id.listview0);
        // A row click starts GlnkPlayActivity with the stored _id and the recording's path as
        // _vodfile.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(regular).getNextStartedActivity();
        assertEquals(GlnkPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(id, play.getStringExtra("_id"));
        assertEquals("4/a.h264", play.getStringExtra("_vodfile"));
        ((CheckBox) regular.findViewById(R.id.checkBox7)).setChecked(true);
        list.performItemClick(null, 0, 0);
        assertEquals(FileDownloadActivity.class.getName(), shadowOf(regular).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badInputSearchesNothing() throws Exception {
        // Nothing is stored yet, so the search is refused with a toast.
        click(Robolectric.buildActivity(GlnkVodSearchActivity.class).setup().get(), R.id.button01);
        assertEquals("没有设备", ShadowToast.getTextOfLatestToast());

        device("GIDR");
        store("GIDR", "admin", "admin");
        record("GIDR", "4/a.h264", 1, 10, bytes(1600));
        GlnkVodSearchActivity a = Robolectric.buildActivity(GlnkVodSearchActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.text6)).setText(" ");
        click(a, R.id.button01);
        assertEquals("时间不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.textview01));
        assertEquals(0, rows(a));

        ((EditText) a.findViewById(R.id.text6)).setText("2026/03/02");
        click(a, R.id.button01);
        assertEquals("时间格式错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(a));
    }

    private FileDownloadActivity download(String id, String vodfile) {
        Intent intent = new Intent().putExtra("_id", id).putExtra("_vodfile", vodfile);
        FileDownloadActivity a = Robolectric.buildActivity(FileDownloadActivity.class, intent).setup().get();
        click(a, R.id.button01);
        // Five seconds of idle time lets the transfer run before the caller checks the result.
        idleFor(5000);
        return a;
    }

    @Test
    public void downloadSavesTheRecording() throws Exception {
        device("GIDR");
        String id = store("GIDR", "admin", "admin");
        byte[] data = bytes(40000);
        record("GIDR", "8/dl-test.h264", 1, 10, data);
        // The download is saved under the file's base name in the Download folder; deleting any
        // leftover copy first keeps an old file from passing the check.
        File saved = new File("/mnt/sdcard/Download/dl-test.h264");
        saved.delete();
        FileDownloadActivity a = download(id, "8/dl-test.h264");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertEquals("Rate:\t16000", text(a, R.id.textview10));
        // Clicking again after the download restores the button's initial label.
        click(a, R.id.button01);
        assertEquals("下载", text(a, R.id.button01));
        saved.delete();
    }

    @Test
    public void missingOrStoppedRecordingSavesNothing() throws Exception {
        device("GIDR");
        String id = store("GIDR", "admin", "admin");
        File saved = new File("/mnt/sdcard/Download/dl-missing.h264");
        saved.delete();
        download(id, "8/dl-missing.h264");
        // A missing recording leaves no file.
        assertFalse(saved.exists());

        // Stopped once authorized, before the request went out.
        record("GIDR", "8/dl-stop.h264", 1, 10, bytes(1600));
        File stopped = new File("/mnt/sdcard/Download/dl-stop.h264");
        stopped.delete();
        FileDownloadActivity a = Robolectric.buildActivity(FileDownloadActivity.class,
                new Intent().putExtra("_id", id).putExtra("_vodfile", "8/dl-stop.h264")).setup().get();
        a.findViewById(R.id.button01).performClick();
        // Steps the main looper one task at a time, at most 1000 tasks, until the status shows
        // onAuthorized, so the stop click lands between authorization and the file request.
        for (int i = 0; i < 1000 && !text(a, R.id.textview01).contains("onAuthorized"); i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        // This click stops the download; after idling, the button shows its initial label again
        // and nothing was saved.
        click(a, R.id.button01);
        idleFor(5000);
        assertEquals("下载", text(a, R.id.button01));
        assertFalse(stopped.exists());
    }
}
