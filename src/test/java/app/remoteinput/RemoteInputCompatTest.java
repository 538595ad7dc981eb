package app.remoteinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.RemoteInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteInputCompatTest {
    @Test
    public void convertsEachElementAndNullToNull() {
        RemoteInput[] inputs = RemoteInputCompat.toRemoteInputs(new RemoteInputCompat[] {
                new RemoteInputCompat("reply", "Reply"), new RemoteInputCompat("note", "Note") });
        assertEquals(2, inputs.length);
        assertEquals("reply", inputs[0].getResultKey());
        assertEquals("Reply", inputs[0].getLabel().toString());
        assertEquals("note", inputs[1].getResultKey());
        assertEquals("Note", inputs[1].getLabel().toString());
        assertNull(RemoteInputCompat.toRemoteInputs(null));
    }
}
