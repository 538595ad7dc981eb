// Host stand-in for the update server that DroidCamService's UpdateThread asks for the latest
// version: answers GET /version with the version it was given, and anything else with 404.
package com.telsavia.droidcam.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class UpdateServerStub implements AutoCloseable {
    private final ServerSocket server;
    private final String version;

    /** Listens on this machine at port (0 for any free one) and announces version. */
    public UpdateServerStub(int port, String version) throws IOException {
        this.server = new ServerSocket(port);
        this.version = version;
        Thread thread = new Thread(this::serve, "update-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                String request = in.readLine();
                for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                }
                String answer = request != null && request.startsWith("GET /version ")
                        ? "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + version + "\n"
                        : "HTTP/1.0 404 Not Found\r\n\r\n";
                OutputStream out = client.getOutputStream();
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // the next client is served anyway; a closed server ends the loop
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
