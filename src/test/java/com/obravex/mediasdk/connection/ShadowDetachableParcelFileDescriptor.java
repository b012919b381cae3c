/*
 * Gives Robolectric tests a working ParcelFileDescriptor.detachFd by extending the library's
 * shadow; it must be registered as a shadow for a test to use it.
 */
package com.obravex.mediasdk.connection;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric does not shadow ParcelFileDescriptor.detachFd (the real one needs Android's
 * FileDescriptor). Here it hands out the descriptor of the shadow's open file, as Android does.
 * The detached ParcelFileDescriptor is kept reachable for good: once its owner closes the
 * descriptor, neither a finalizer nor the file's cleaner may close that number again.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

    /**
     * Static and never cleared: each detached object stays reachable for the rest of the JVM's
     * run.
     */
    private static final List<ParcelFileDescriptor> DETACHED = new CopyOnWriteArrayList<>();

    @RealObject
    private ParcelFileDescriptor mReal;

    @Implementation
    protected int detachFd() {
        // The number comes from the parent shadow's open file; the object is recorded before the
        // number is handed out.
        int fd = getFd();
        DETACHED.add(mReal);
        return fd;
    }
}
