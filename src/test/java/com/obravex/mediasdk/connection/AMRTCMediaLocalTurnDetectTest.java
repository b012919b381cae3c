/*
 * Tests AMRTCMediaLocalTurnDetect against a real turnserver process. The process is started once
 * per class on a free loopback UDP port and uses long-term credentials. Each test builds a
 * detector whose completion callback copies the public-address list, the relay list and the local
 * IP into fields and counts its calls. The detect helper can hold the engine's factory init on its
 * first log line from another thread, so that detection is requested before init has finished.
 * Engine log lines, gathered through PeerConnectionFactory's loggable, show when the factory is
 * created and disposed. Polling idles the main looper, so tasks posted there also run.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obravex.mediasdk.ConnectionTestBase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnectionFactory;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AMRTCMediaLocalTurnDetectTest {
    /**
     * Credentials registered with turnserver through --user and passed with every TURN entry; STUN
     * entries take empty ones.
     */
    private static final String USER = "detector";
    private static final String PASSWORD = "s3cret";
    /**
     * Class-wide state shared by all tests: the process, its temp directory and its listening
     * port, set in startTurnServer and cleared in stopTurnServer.
     */
    private static Process sTurnServer;
    private static File sDir;
    private static int sPort;

    /** Engine log; while mHolding, the first line from another thread (factory init) waits for mHoldInit. */
    private final List<String> mEngineLog = new CopyOnWriteArrayList<>();
    /**
     * Counted down by detect after it requests detection, and again in tearDown, so a held init
     * thread never waits past its test.
     */
    private final CountDownLatch mHoldInit = new CountDownLatch(1);
    /**
     * Set by the held thread: true when the latch opened, false when its 10 s await ran out.
     */
    private volatile boolean mInitHeld;
    private volatile boolean mHolding;
    /**
     * Written by the completion callback and polled by waitFor on the test thread, hence volatile.
     */
    private volatile int mCalls;
    /**
     * Time of the latest callback, compared with a start time taken on the test thread.
     */
    private volatile long mCalledAtNanos;
    private List<AMRTCDetectPublicInfo> mPublic;
    private List<AMRTCDetectRelayInfo> mRelays;
    private String mLocalIp;

    @BeforeClass
    public static void startTurnServer() throws Exception {
        // The directory holds the user database, the pid file and the log, so a failed start can
        // be inspected there.
        File dir = sDir = Files.createTempDirectory("turnserver").toFile();
        sPort = freeUdpPort();
        // The free port becomes the low end of a 40-port relay range, capped so the top stays
        // within 65535: a free port of 65510 gives 65495 to 65535, and 50000 gives 50000 to 50040.
        int relayPorts = Math.min(freeUdpPort(), 65535 - 40);
        sTurnServer = new ProcessBuilder("/usr/bin/turnserver", "-n", "--listening-ip=127.0.0.1",
                "--relay-ip=127.0.0.1", "--listening-port=" + sPort, "--min-port=" + relayPorts,
                "--max-port=" + (relayPorts + 40), "--lt-cred-mech", "--user=" + USER + ":" + PASSWORD,
                "--realm=detect.test", "--no-tcp", "--no-tls", "--no-dtls", "--allow-loopback-peers",
                "--no-cli", "--userdb=" + new File(dir, "turndb"), "--pidfile=" + new File(dir, "pid"),
                "--log-file=stdout")
                .redirectErrorStream(true).redirectOutput(new File(dir, "turnserver.log")).start();
        // Ready once it holds its UDP port.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            // Readiness probe: binding the same address works while turnserver has not taken it,
            // so the loop asserts the deadline and tries again 50 ms later; a BindException means
            // the server holds the port. Try-with-resources closes the probe each round.
            try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", sPort))) {
                assertTrue("turnserver did not start, see " + dir, System.currentTimeMillis() < end);
            } catch (BindException bound) {
                return;
            }
        }
    }

    @AfterClass
    public static void stopTurnServer() throws Exception {
        if (sTurnServer != null) {
            sTurnServer.destroy();
            // destroy asks the process to end; if it has not exited within 5 s, destroyForcibly
            // kills it.
            if (!sTurnServer.waitFor(5, TimeUnit.SECONDS)) {
                sTurnServer.destroyForcibly();
            }
        }
        // The files go first because File.delete fails on a directory that is not empty; only the
        // top level is listed.
        Arrays.stream(sDir.listFiles()).forEach(File::delete);
        sDir.delete();
    }

    @After
    public void tearDown() {
        // Releases an init thread that is still held, say when detect failed before its own
        // countDown, and stops forwarding engine logs so the next test installs a fresh loggable.
        mHoldInit.countDown();
        PeerConnectionFactory.stopAccumulatedLoggable();
    }

    @Test
    public void reportsPublicAddressRelayWithRttAndLocalIp() throws Exception {
        // STUN and TURN are both served on the same port of the one process.
        detect(false, new AMRTCIceServer("stun:127.0.0.1:" + sPort, "", ""),
                new AMRTCIceServer("turn:127.0.0.1:" + sPort + "?transport=udp", USER, PASSWORD));

        assertEquals(1, mPublic.size());
        assertEquals("127.0.0.1", mPublic.get(0).ip);
        assertEquals(16, mPublic.get(0).type); // gathered on the loopback network
        assertEquals(1, mRelays.size());
        assertEquals("127.0.0.1", mRelays.get(0).iceServerIp);
        // The relay RTT must be measured and lie between 0 and 3 s.
        assertTrue("rtt " + mRelays.get(0).rtt, mRelays.get(0).rtt >= 0 && mRelays.get(0).rtt < 3000);
        assertLocalIp();
        // Returning true released the engine behind the detection.
        waitFor(() -> mEngineLog.contains("Factory disposed"), 5_000);
        // The callback ran only once, even though it returned true and the factory was disposed.
        assertEquals(1, mCalls);
    }

    @Test
    public void detectBeforeFactoryInitRunsOnceInitCompletes() throws Exception {
        // beforeInit true: the request is made while factory init is parked on its first log line.
        detect(true, new AMRTCIceServer("stun:127.0.0.1:" + sPort, "", ""));

        // Only a countDown, which comes after detectLocalTurnServerWithIceServices has returned,
        // makes the await return true. So true proves that detect ran while init was parked.
        assertTrue("factory init was held until detect had been called", mInitHeld);
        assertEquals(1, mPublic.size());
        assertEquals("127.0.0.1", mPublic.get(0).ip);
        // Only a STUN server was given, so no relay can be reported.
        assertTrue(mRelays.isEmpty());
        assertLocalIp();
    }

    @Test
    public void silentServerStillCompletesAfterBothTimers() throws Exception {
        // A bound socket that never answers. Port 0 lets the system choose one, and the socket
        // stays open for the whole test.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            long start = System.nanoTime();
            detect(false, new AMRTCIceServer("turn:127.0.0.1:" + silent.getLocalPort(), USER, PASSWORD));

            long elapsedMs = (mCalledAtNanos - start) / 1_000_000;
            // With no replies, the callback still comes, but no sooner than 5 s after the request.
            assertTrue("called after " + elapsedMs + " ms", elapsedMs >= 5_000);
            assertTrue(mPublic.isEmpty());
            assertTrue(mRelays.isEmpty());
            assertLocalIp();
        }
    }

    @Test
    public void detectingAgainReportsFreshResultsAndReleaseLeavesNothingRunning() throws Exception {
        // Snapshot of the live threads, so that threads started by the detections can be told
        // apart later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PeerConnectionFactory.startAccumulatedLoggable((message, severity, tag) -> mEngineLog.add(message), 0);
        // The first report keeps the detector for another detection; the second releases it.
        AMRTCMediaLocalTurnDetect detect = new AMRTCMediaLocalTurnDetect(RuntimeEnvironment.getApplication(),
                (publicInfos, relays, localIp) -> {
                    mPublic = new ArrayList<>(publicInfos);
                    mRelays = new ArrayList<>(relays);
                    // Returns false on the first report and true on the second.
                    return ++mCalls == 2;
                });
        AMRTCIceServer stun = new AMRTCIceServer("stun:127.0.0.1:" + sPort, "", "");
        detect.detectLocalTurnServerWithIceServices(new ArrayList<>(Arrays.asList(stun,
                new AMRTCIceServer("turn:127.0.0.1:" + sPort + "?transport=udp", USER, PASSWORD))));
        waitFor(() -> mCalls == 1, 15_000);
        assertEquals(1, mRelays.size());

        // The second request carries only STUN, so an empty relay list shows that the first
        // detection's relay was not carried over.
        detect.detectLocalTurnServerWithIceServices(new ArrayList<>(Arrays.asList(stun)));
        waitFor(() -> mCalls == 2, 15_000);
        assertEquals(1, mPublic.size());
        assertTrue("relay of the first detection: " + mRelays, mRelays.isEmpty());
        waitFor(() -> mEngineLog.contains("Factory disposed"), 5_000);

        // Released: a further request does not fail, and no thread of the detections lives on.
        detect.detectLocalTurnServerWithIceServices(null);
        // Passes once no thread started after the snapshot with a "pool-" or "pc-" name prefix is
        // still alive.
        waitFor(() -> ConnectionTestBase.threadsStartedSince(before, "pool-", "pc-").isEmpty(), 5_000);
    }

    /** Detects as an app does, before or after factory init; onDetectComplete returns true. */
    private void detect(boolean beforeInit, AMRTCIceServer... servers) throws Exception {
        // Set before the loggable is installed, so the first line from another thread is already
        // caught.
        mHolding = beforeInit;
        Thread testThread = Thread.currentThread();
        PeerConnectionFactory.startAccumulatedLoggable((message, severity, tag) -> {
            // Only one line is held: mHolding goes false before the await, so later lines pass
            // straight through. Lines logged on the test thread are never held.
            if (mHolding && Thread.currentThread() != testThread) {
                mHolding = false;
                try {
                    mInitHeld = mHoldInit.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared; the line is still recorded
                    // below.
                    Thread.currentThread().interrupt();
                }
            }
            mEngineLog.add(message);
        }, 0);
        AMRTCMediaLocalTurnDetect detect = new AMRTCMediaLocalTurnDetect(RuntimeEnvironment.getApplication(),
                (publicInfos, relays, localIp) -> {
                    mCalledAtNanos = System.nanoTime();
                    mPublic = new ArrayList<>(publicInfos);
                    mRelays = new ArrayList<>(relays);
                    mLocalIp = localIp;
                    mCalls++;
                    return true;
                });
        // After-init path: detection is requested only once the engine has logged its factory
        // creation.
        if (!beforeInit) {
            waitFor(() -> mEngineLog.stream().anyMatch(m -> m.startsWith("Factory created")), 5_000);
            Thread.sleep(100); // lets init hand over its factory
        }
        detect.detectLocalTurnServerWithIceServices(new ArrayList<>(Arrays.asList(servers)));
        // Opens the latch after the request. On the beforeInit path this is what lets init go on;
        // otherwise it changes nothing.
        mHoldInit.countDown();
        // Up to 15 s for the first report, since STUN and TURN exchanges run on real sockets.
        waitFor(() -> mCalls > 0, 15_000);
    }

    /** The host candidate's address: this machine's own, not loopback (the SDK ignores that network). */
    private void assertLocalIp() throws Exception {
        // mLocalIp is an address literal, so no lookup is made. A non-null getByInetAddress means
        // one of this machine's interfaces owns it.
        InetAddress address = InetAddress.getByName(mLocalIp);
        assertNotNull(mLocalIp, NetworkInterface.getByInetAddress(address));
        assertFalse(mLocalIp, address.isLoopbackAddress());
    }

    /**
     * Polls every 20 ms and fails with "timed out" after the deadline. Each round idles
     * Robolectric's main looper, so callbacks posted to the main thread get to run.
     */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Port 0 binds a free ephemeral port. The socket is closed on return, so the port is free but
     * not reserved.
     */
    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
