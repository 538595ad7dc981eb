// Host stand-in (Robolectric shadow): Android's ParcelFileDescriptor.fromSocket has no JVM
// counterpart and gives null here. This one hands out a descriptor that ShadowSocketOs maps back to
// the real client socket, so Os.write and Os.read move the bytes over it.
package com.telsavia.droidcam.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** The socket behind each descriptor this shadow handed out and that is not closed yet. */
    static final Map<FileDescriptor, Socket> SOCKETS = new ConcurrentHashMap<>();

    private FileDescriptor socketFd;

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) {
        FileDescriptor fd = new FileDescriptor();
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(fd);
        ShadowSocketParcelFileDescriptor shadow = Shadow.extract(pfd);
        shadow.socketFd = fd;
        SOCKETS.put(fd, socket);
        return pfd;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return socketFd != null ? socketFd : super.getFileDescriptor();
    }

    /** Like closing a dup of the socket's descriptor: the socket itself stays open. */
    @Implementation
    @Override
    protected void close() throws IOException {
        if (socketFd != null) {
            SOCKETS.remove(socketFd);
        }
        super.close();
    }
}
