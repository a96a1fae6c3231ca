/*
 * Runs audio tests from five buttons. Three buttons start static AudioTest record, playout or
 * combined runs on files in the tt folder of external storage. One starts a talk session to a
 * typed address and one stops the running test. Each test runs on its own worker thread, off the
 * UI thread. The testState field lets only one test run at a time: a test starts only when it is
 * 0, and only the stop button or onDestroy sets it back to 0, so a test that returns by itself
 * still blocks new starts until stop is pressed.
 */
package com.zalnovik.test.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import glnk.audiodevice.AudioTest;
import glnk.client.GlnkClient;

public class AudioTestActivity extends Activity {

    private AudioTest audioTest = null;
    /**
     * 0 means idle, 1 record, 2 playout, 3 record and playout, 4 talk; it is only touched on the
     * UI thread, from click handlers and onDestroy.
     */
    private int testState = 0;
    /**
     * The talk thread reads these when it starts, so it gets the values from the click that
     * launched it.
     */
    private String ip = null;
    private int port = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_test);
        audioTest = new AudioTest();

        findViewById(R.id.button00).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap while any test runs is ignored.
                if (testState == 0) {
                    testState = 1;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // mode 2: record only
                            AudioTest.testRecordOrPlayout(2, Environment.getExternalStorageDirectory().getPath()+"/tt/test_audio_rec.pcm");
                            System.out.println("-------------Record thread exit------");
                        }
                    }).start();
                }
            }
        });

        findViewById(R.id.button01).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (testState == 0) {
                    testState = 2;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // mode 1: playout only
                            AudioTest.testRecordOrPlayout(1, Environment.getExternalStorageDirectory().getPath()+"/tt/audio_short8.pcm.alaw");
                            System.out.println("-------------Playout thread exit------");
                        }
                    }).start();
                }
            }
        });


        findViewById(R.id.button03).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (testState == 0) {
                    testState = 3;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // mode 3: record and playout
                            AudioTest.testRecordOrPlayout(3, Environment.getExternalStorageDirectory().getPath()+"/tt/audio_short8.pcm.alaw");
                            System.out.println("-------------PlayoutRecord thread exit------");
                        }
                    }).start();
                }
            }
        });

        findViewById(R.id.button04).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText edit0 = (EditText)findViewById(R.id.editText01);
                EditText edit1 = (EditText)findViewById(R.id.editText02);

                ip = edit0.getText().toString();
                // Reset first, so text that fails to parse, such as abc or an empty field, leaves
                // 0 and the check below refuses to start.
                port = 0;
                try {
                    port = Integer.parseInt(edit1.getText().toString());
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                
                // A blank address or a port of 0 ends the click without touching testState.
                if (ip == null || "".equals(ip.trim())) return;
                if (port == 0) return;

                if (testState == 0) {
                    testState = 4;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Unlike the other modes, this one uses the instance created in
                            // onCreate.
                            audioTest.testTalk(GlnkClient.getInstance(), ip, port);
                            System.out.println("-------------talk thread exit------");
                        }
                    }).start();
                }
            }
        });

        findViewById(R.id.button02).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops whichever test is running; tapping stop while idle does nothing.
                if (testState != 0) {
                    testState = 0;
                    AudioTest.testStop();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A test still running ends with the screen, as the stop button ends it.
        if (testState != 0) {
            testState = 0;
            AudioTest.testStop();
        }
        super.onDestroy();
    }


}
