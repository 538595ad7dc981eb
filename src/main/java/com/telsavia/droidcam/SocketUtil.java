package com.telsavia.droidcam;

import java.io.IOException;
import java.net.Socket;

public final class SocketUtil {
    /** Closes the socket; an error on close is ignored. */
    public static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
