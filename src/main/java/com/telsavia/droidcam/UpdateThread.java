package com.telsavia.droidcam;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update server (settings "update_host" and "update_port") for the latest version; the
 * service then records the round trip, stamps the check's time and forgets this thread.
 */
@SuppressWarnings("deprecation")
public class UpdateThread extends Thread {
    final DroidCamService service;

    public UpdateThread(DroidCamService service) {
        this.service = service;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        String host = prefs.getString("update_host", "localhost");
        int port = prefs.getInt("update_port", 80);

        long roundtrip = -1;
        try (Socket s = new Socket()) {
            long t0 = System.nanoTime();
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET /version HTTP/1.0\r\nHost: " + host + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            // the body, the version, is the answer's last line
            String line, version = null;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) version = line;
            }
            roundtrip = (System.nanoTime() - t0) / 1000000;
            AppUtils.logInfo("latest version: " + version);
        } catch (IOException e) {
            AppUtils.logError("update check failed: " + e);
        }

        final long rt = roundtrip;
        service.handler.post(() -> {
            if (rt >= 0) service.recordLatency(rt);
            service.lastUpdateTime = System.currentTimeMillis();
            service.updateThread = null;
        });
    }
}
