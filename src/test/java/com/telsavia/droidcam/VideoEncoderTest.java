package com.telsavia.droidcam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    @Test
    public void controlCommandsBecomeMessagesTestedInOrder() {
        TestSupport.RecordingHandler handler = new TestSupport.RecordingHandler();
        MjpegVideoEncoder encoder = new MjpegVideoEncoder();
        encoder.handler = handler;
        for (String command : new String[] { "CMD /v1/ctl?8", "CMD /v1/ctl?6", "CMD /v1/ctl?7", "CMD /v1/ctl?9",
                "CMD /v1/ctl?1", "CMD /v1/ctl?2", "CMD /v1/ctl?3=shade", "CMD /v1/ctl?3=sepia", "CMD /v1/ctl?68",
                "GET /v1/ctl?8" }) {
            encoder.handleCommand(command);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13/0 11/0 12/0 14/0 10/0 10/1 9/7 9/0 13/0", handler.messages.stream()
                .map(m -> m.what + "/" + m.arg1).collect(Collectors.joining(" ")));
    }
}
