package com.dorlavel.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorlavel.stubs.ContentServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Shared by the tests: the content stand-in, the sample magazine, and waiting for tasks. */
public final class TestSupport {
    public static final File CONTENT = new File("stubs/content");
    /** The content stand-in, for a test that answers one path its own way. */
    public static HttpServer server;

    private TestSupport() {
    }

    /** Starts the content stand-in on the port that api_url names, once per test JVM. */
    public static void startServer() throws IOException {
        try {
            server = ContentServer.start(CONTENT, 8089);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    /** Lays out files/mag1601 as InstallTask leaves it (without the section kept out of it). */
    public static File installSample(Context context) throws IOException {
        File mag = new File(context.getFilesDir(), "mag1601");
        copyTree(new File(CONTENT, "mag1601/install").toPath(), mag.toPath());
        return mag;
    }

    public static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
