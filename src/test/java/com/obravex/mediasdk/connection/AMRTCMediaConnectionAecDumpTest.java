/*
 * Checks that AEC dump recording writes to the given file and releases it. After start, the file
 * begins with a start marker and this process holds it open; after stop, it contains a stop marker
 * and no descriptor points at it. The class runs with the ShadowDetachableParcelFileDescriptor
 * shadow installed.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obravex.mediasdk.ConnectionTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@Config(shadows = ShadowDetachableParcelFileDescriptor.class)
public class AMRTCMediaConnectionAecDumpTest extends ConnectionTestBase {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void aecDumpMakesAndClosesTheFile() throws Exception {
        Events a = join("m1");
        File dump = new File(mFolder.getRoot(), "aec.dump");

        a.connection.startAECDump(dump.getPath());
        await("dump started", () -> read(dump).startsWith("aecdump start"));
        assertTrue(isOpen(dump));

        a.connection.stopAECDump();
        await("dump stopped", () -> read(dump).contains("aecdump stop"));
        assertFalse(isOpen(dump));
    }

    static String read(File file) {
        try {
            // A file not yet created reads as empty, so await keeps polling instead of throwing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether a descriptor of this process points at the file (Linux procfs). */
    private static boolean isOpen(File file) throws IOException {
        // toRealPath resolves links, so the result compares equal to the targets of the fd links;
        // it throws if the file does not exist.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // A descriptor can close between listing and reading its link; such entries
                    // count as not matching.
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException | UnsupportedOperationException gone) {
                    return false;
                }
            });
        }
    }
}
