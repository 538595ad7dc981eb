// Host stand-in (Robolectric shadow): android.system.Os.write and Os.read do nothing here. For a
// descriptor from ShadowSocketParcelFileDescriptor they write to and read from its real socket.
package com.telsavia.droidcam.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowSocketOs {
    /** Writes all of the buffer's remaining bytes and advances it past them. */
    @Implementation
    protected static int write(FileDescriptor fd, ByteBuffer buffer) throws ErrnoException {
        try {
            return Channels.newChannel(socket(fd, "write").getOutputStream()).write(buffer);
        } catch (IOException e) {
            throw new ErrnoException("write", OsConstants.EPIPE, e);
        }
    }

    /** Reads what the socket has into the buffer and advances it; 0 at the end of the stream. */
    @Implementation
    protected static int read(FileDescriptor fd, ByteBuffer buffer) throws ErrnoException {
        try {
            return Math.max(Channels.newChannel(socket(fd, "read").getInputStream()).read(buffer), 0);
        } catch (IOException e) {
            throw new ErrnoException("read", OsConstants.EIO, e);
        }
    }

    private static Socket socket(FileDescriptor fd, String function) throws ErrnoException {
        Socket socket = ShadowSocketParcelFileDescriptor.SOCKETS.get(fd);
        if (socket == null) {
            throw new ErrnoException(function, OsConstants.EBADF);
        }
        return socket;
    }
}
