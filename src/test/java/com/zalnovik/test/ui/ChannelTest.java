/*
 * Robolectric tests of the live channel screen, the channel data screen, and direct GlnkChannel
 * calls. Each test creates fake devices and stored accounts through WorldTest helpers, presses
 * buttons and compares the event log text. The direct test shows that a channel refuses requests
 * until the pending main-looper work has run its login, and after that returns device info and
 * delivers answers to a DataSourceListener2 in order.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;
import glnk.client.RecPlayCtrl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The live channel screen, the channel data screen and the channel extras. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends WorldTest {

    @Test
    public void liveChannelConnectsAndDisconnects() throws Exception {
        device("GIDL");
        store("GIDL", "admin", "admin");
        GlnkLiveActivity live = Robolectric.buildActivity(GlnkLiveActivity.class).setup().get();
        click(live, R.id.button01);
        // The exact log gives the expected callback order: connecting, connected with mode, IP and
        // port, then authorized with result 1.
        assertEquals("onConnecting\nonConnected:\n mode: 4, ip: 127.0.0.1, port: 6000\nonAuthorized: 1", text(live, R.id.textview01));
        assertEquals("断开", text(live, R.id.button01));
        click(live, R.id.button01);
        assertEquals("连接", text(live, R.id.button01));
    }

    @Test
    public void liveChannelRefusals() throws Exception {
        GlnkLiveActivity none = Robolectric.buildActivity(GlnkLiveActivity.class).setup().get();
        click(none, R.id.button01);
        // With no stored device to connect to, the click leaves the button label unchanged.
        assertEquals("连接", text(none, R.id.button01));

        device("GIDW");
        store("GIDW", "admin", "wrong");
        store("GIDU", "admin", "admin");
        GlnkLiveActivity live = Robolectric.buildActivity(GlnkLiveActivity.class).setup().get();
        click(live, R.id.button01);
        // A wrong password still connects, but authorization answers 2.
        assertTrue(text(live, R.id.textview01).endsWith("onAuthorized: 2"));
        click(live, R.id.button01);
        ((android.widget.Spinner) live.findViewById(R.id.spinner01)).setSelection(1);
        idle();
        // The second spinner entry is expected to be GIDU, which is stored but has no fake device,
        // so the log shows onConnecting followed by onDisconnected (-1).
        click(live, R.id.button01);
        assertEquals("onConnecting\nonDisconnected (-1)", text(live, R.id.textview01));
    }

    @Test
    public void channelDataIsAnsweredAfterAuthorization() throws Exception {
        device("GIDS");
        store("GIDS", "admin", "admin");
        GlnkSettingChannelActivity a = Robolectric.buildActivity(GlnkSettingChannelActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editText1)).setText("hello device");
        click(a, R.id.button10);
        // Sending before connecting shows only a toast; the device echo is checked after the
        // connect button has been pressed.
        assertEquals("no authorized, waiting..", ShadowToast.getTextOfLatestToast());
        click(a, R.id.button01);
        click(a, R.id.button10);
        assertTrue(text(a, R.id.textview01).endsWith("onAuthorized: 1\nonIOCtrlByManu: hello device"));
    }

    /** A caller's listener that records what the device answers. */
    static class Answers extends DataSourceListener2 {
        final List<String> got = new ArrayList<>();

        @Override
        public void onKeepliveResp(int result) {
            got.add("keeplive " + result);
        }

        @Override
        public void onRemoteFileCtrlResp(int result, int ctrlCmd) {
            got.add("ctrl " + result + " " + ctrlCmd);
        }
    }

    @Test
    public void channelExtras() throws Exception {
        File dir = device("GIDX", "channels=4", "comid=COM9");
        Answers answers = new Answers();
        GlnkChannel channel = new GlnkChannel(answers);
        channel.setMetaData("GIDX", "admin", "admin", 0, 3, 0);
        channel.start();
        // Before idle() runs the login, the requests return -1 and the device info still reports 0
        // channels.
        assertEquals(-1, channel.keepliveReq());
        assertEquals(-1, channel.sendPTZCmd(1, 5));
        assertEquals(0, channel.getDeviceInfo().get("channels"));
        idle();

        HashMap<String, Object> info = channel.getDeviceInfo();
        assertEquals(4, info.get("channels"));
        assertEquals("COM9", info.get("comid"));
        assertEquals("127.0.0.1", info.get("goosvr"));
        // After idle(), the same calls return 0, and the device info carries the values given to
        // device(...) plus the server address.
        assertEquals(0, channel.sendPTZCmd(1, 5));
        assertEquals(0, channel.keepliveReq());
        assertEquals(0, channel.remoteFileCtrlRequest(RecPlayCtrl.Play_Ctrl_Pause, 0, 0, 0));
        idle();
        // The PTZ command arrives as the text "1 5" in the device's ptz file.
        assertEquals("1 5\n", new String(Files.readAllBytes(new File(dir, "ptz").toPath())));
        // The keep-alive answer must arrive before the file-control answer.
        assertEquals(List.of("keeplive 1", "ctrl 1 2"), answers.got);
        channel.stop();
        channel.release();
    }
}
