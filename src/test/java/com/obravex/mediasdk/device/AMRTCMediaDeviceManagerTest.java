/*
 * Checks AMRTCMediaDeviceManager's camera queries against two cameras registered with TestCameras
 * before each test: index 0 is the back camera and index 1 the front. One test calls the static
 * facing and default-index helpers. The other fills a manager from the context and looks devices
 * up by type and id.
 */
package com.obravex.mediasdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obravex.mediasdk.TestCameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMRTCMediaDeviceManagerTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Back camera first, so positions and facings differ.
        TestCameras.add(mContext, 0, false);
        TestCameras.add(mContext, 1, true);
    }

    @Test
    public void facingAndDefaultIndices() {
        assertTrue(AMRTCMediaDeviceManager.isBackCamera(mContext, 0));
        assertFalse(AMRTCMediaDeviceManager.isBackCamera(mContext, 1));
        // An index with no registered camera gives false rather than an error.
        assertFalse(AMRTCMediaDeviceManager.isBackCamera(mContext, 7));
        assertArrayEquals(new int[]{1, 0}, AMRTCMediaDeviceManager.getDefaultCameraIndex(mContext));
    }

    @Test
    public void listedDevicesAreFoundByTypeAndId() {
        // The manager is built with null; updateAllDeviceName reads the cameras from the context
        // alone.
        AMRTCMediaDeviceManager manager = new AMRTCMediaDeviceManager(null);
        manager.updateAllDeviceName(mContext);

        // Type 1 holds both cameras; type 2 has no devices here.
        List<AMRTCMediaDevice> cameras = manager.getDeviceByType(1);
        assertEquals(2, cameras.size());
        assertTrue(manager.getDeviceByType(2).isEmpty());
        assertEquals("back", manager.getDeviceById("0", 1).getName());
        assertEquals("front", manager.getDeviceById("1", 1).getName());
        // A known id under the wrong type gives null, so a lookup needs the id and the type to
        // match.
        assertNull(manager.getDeviceById("1", 2));
        // An unknown id gives null, not an exception.
        assertNull(manager.getDeviceById("5", 1));
    }
}
