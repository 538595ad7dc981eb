package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomMessageHandlerTest {
    final List<CustomMessage> received = new ArrayList<>();
    final List<Looper> loopers = new ArrayList<>();

    @Test
    public void sentMessageReachesItsTypesReceiverOnTheMainThread() throws Exception {
        new CustomMessageHandler();
        MessageBridge.getInstance().getReceivers().put("score", (MessageReceiver) message -> {
            received.add(message);
            loopers.add(Looper.myLooper());
        });

        Thread sender = new Thread(() -> {
            try {
                MessageBridge.send("CustomMessage.controller_send",
                        new JSONObject().put("type", "score").put("message", "42"));
                MessageBridge.send("CustomMessage.controller_send",
                        new JSONObject().put("type", "nobody").put("message", "lost"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        sender.start();
        sender.join();
        assertTrue(received.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("score", received.get(0).type);
        assertEquals("42", received.get(0).message);
        assertSame(Looper.getMainLooper(), loopers.get(0));
    }
}
