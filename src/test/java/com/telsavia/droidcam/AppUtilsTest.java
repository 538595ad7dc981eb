package com.telsavia.droidcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void parseSizeTakesTheFirstSizeOrTheFallback() {
        assertArrayEquals(new int[] { 320, 240 }, AppUtils.parseSize("CMD /v1/video?320x240", 640, 480));
        assertArrayEquals(new int[] { 640, 480 }, AppUtils.parseSize("GET /video HTTP/1.1", 640, 480));
    }

    @Test
    public void getFileNameFromUriBySchema() {
        assertEquals("PHOTO.JPG", AppUtils.getFileNameFromUri(Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fphoto.jpg")));
        assertEquals("photo.jpg", AppUtils.getFileNameFromUri(Uri.parse("file:///sdcard/DCIM/photo.jpg")));
        assertEquals("http://example.com/photo.jpg",
                AppUtils.getFileNameFromUri(Uri.parse("http://example.com/photo.jpg")));
    }

    @Test
    public void creditsAndAbsDiff() {
        assertTrue(AppUtils.getCredits().startsWith("\n AR - "));
        assertEquals(14, AppUtils.getCredits().split("\n").length - 1);
        assertEquals(7, AppUtils.absDiff(3, 10));
        assertEquals(7, AppUtils.absDiff(10, 3));
    }

    @Test
    public void signatureHashIsTheFirstSignaturesOrZero() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(0, AppUtils.getSignatureHash(app));

        Signature signature = new Signature(new byte[] { 1, 2, 3 });
        info.signatures = new Signature[] { signature, new Signature(new byte[] { 4 }) };
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(signature.hashCode(), AppUtils.getSignatureHash(app));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void debuggableAppKillsItsProcess() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(0, AppUtils.getSignatureHash(app));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
