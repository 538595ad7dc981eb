package app.video.mjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EglHelperTest {
    @Test
    public void theSurfaceLockKeepsABindAndTheSurfaceReleaseApart() throws Exception {
        EglHelper egl = new EglHelper();
        assertTrue(egl.initialize(new SurfaceTexture(1), null));
        assertTrue(egl.hasTextureSurface());

        egl.surfaceLock.acquire();
        // held elsewhere: no bind, and no permit given back that was never taken
        assertFalse(egl.makeTextureCurrent());
        Thread release = new Thread(egl::releaseTextureSurface);
        release.start();
        release.join(200);
        assertTrue("destroyed while the lock was held", egl.hasTextureSurface());
        egl.surfaceLock.release();
        release.join(2000);
        assertFalse(egl.hasTextureSurface());
        assertEquals(1, egl.surfaceLock.availablePermits());
    }
}
