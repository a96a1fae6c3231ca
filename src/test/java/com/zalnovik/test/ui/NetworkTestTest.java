/*
 * Drives NetworkTest over the GlnkClient singleton under a chosen active network, collecting each
 * progress line from its listener until it reports the end. client() sets up the network, a DHCP
 * gateway and a started client before building the test; run() starts it, waits for the finish
 * flag and returns the lines after the first six. The remaining tests check posting results to a
 * report server and writing the log file.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import glnk.client.GlnkClient;
import glnk.client.NetworkTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ReportServer;

/** The network test, its report to the server and its log file. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestTest extends WorldTest {
    /**
     * Filled by the listener, which may run off the test thread, so every access holds this list's
     * lock.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Set by onTestFinish and polled by run(); volatile so the polling thread sees the write. It
     * is reset by hand before the same NetworkTest is run again.
     */
    private volatile boolean finished;

    private NetworkTest client(NetworkInfo network) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        DhcpInfo dhcp = new DhcpInfo();
        // Gives the gateway ping step a target, which the full run expects to succeed.
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // The client is a process-wide singleton, released after each test by releaseClient; a
        // test that builds two clients must release it in between.
        GlnkClient client = GlnkClient.getInstance();
        client.init(RuntimeEnvironment.getApplication(), "test", "20141101", "", 1, 1);
        client.start();
        return new NetworkTest(client, new NetworkTest.OnTestingListener() {
            @Override
            public void onTesting(String result, int progress) {
                synchronized (lines) {
                    lines.add(result);
                }
            }

            @Override
            public void onTestFinish() {
                finished = true;
            }
        });
    }

    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private List<String> run(NetworkTest test, String gid) throws InterruptedException {
        assertEquals(0, test.start(gid, "admin", "admin"));
        // A second start while the first is still running is rejected with 1.
        assertEquals(1, test.start(gid, "admin", "admin"));
        // Each round advances the main looper by 100 ms and sleeps 20 ms of real time so other
        // threads can progress, for at most 600 rounds.
        for (int i = 0; i < 600 && !finished; i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertTrue(finished);
        synchronized (lines) {
            // Skips the first six progress lines, copying under the lock so later callbacks cannot
            // change the returned list.
            return new ArrayList<>(lines.subList(6, lines.size()));
        }
    }

    @Test
    public void testRunsToItsFinish() throws Exception {
        device("GIDN");
        List<String> got = run(client(wifi()), "GIDN");
        assertEquals("网络类型: WIFI", got.get(0));
        assertTrue(got.get(1).startsWith("IP Addr: "));
        assertTrue(got.get(2).startsWith("DNS: "));
        assertEquals(List.of("PING gateway : 127.0.0.1 OK", "PING LBS: OK", "GID: GIDN", "LBS resolving : 127.0.0.1",
                "LBS: 127.0.0.1", "GOOSVR: 127.0.0.1", "连接成功: 4", "登录成功"), got.subList(3, got.size()));
    }

    @Test
    public void failingStepEndsTheTest() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A mobile LTE network and a GID with no device: the run stops once the LBS step reports
        // the GID unknown, so those are the last three lines.
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        List<String> got = run(client(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED)), "GIDNONE");
        assertEquals("网络类型: 4G", got.get(0));
        assertEquals(List.of("GID: GIDNONE", "LBS resolving : 127.0.0.1", "LBS: unknown GID"), got.subList(got.size() - 3, got.size()));
    }

    @Test
    public void testWithoutNetworkFinishesAndStartsAgain() throws Exception {
        NetworkTest test = client(null);
        List<String> got = run(test, "GIDN");
        assertEquals("网络类型: 无", got.get(0));
        // With no network, only the network-type line and one more follow the skipped lines.
        assertEquals(2, got.size());
        // Cleared by hand so the second run waits for its own finish; starting again with a null
        // GID must still finish.
        finished = false;
        run(test, null);
    }

    @Test
    public void resultsArePostedToTheServer() throws Exception {
        NetworkTest none = client(null);
        // Without a network, posting fails with -1.
        assertEquals(-1, none.post2Server("GIDN", "1", "ok"));
        // Releases the singleton so the next client() initializes it afresh with Wi-Fi active.
        releaseClient();
        NetworkTest test = client(wifi());
        assertEquals(-1, test.post2Server(null, "1", "ok"));
        try (ReportServer server = new ReportServer()) {
            // With the report server running, the two posts return 1 and then 2, and the second
            // result is stored at index 1 as GID, step and text.
            assertEquals(1, test.post2Server("GIDN", "1", "ok"));
            assertEquals(2, test.post2Server("GIDN", "2", "登录成功"));
            assertEquals(List.of("GIDN", "2", "登录成功"), List.of(server.results.get("GIDN").get(1)));
        }
    }

    @Test
    public void logIsSavedToFile() throws Exception {
        File log = tmp.newFile("log.txt");
        // Each line is written followed by a newline.
        NetworkTest.save2File(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of("a", "b")), log.getPath());
        assertEquals("a\nb\n", new String(Files.readAllBytes(log.toPath())));
    }
}
