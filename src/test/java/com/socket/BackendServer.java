/*
 * Starts a Node process running server.js from stubs/server, learns its port from the process
 * output and collects each JSON line it prints as an event. The constructor blocks until the port
 * is known, then hands it to TestSupport.pointBackendAt. A daemon reader thread fills the shared
 * event list, and await and events read it under the same lock. close ends the process, which ends
 * the reader.
 */
package com.socket;

import com.galsavik.jiogte_2.TestSupport;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Runs the backend stand-in (stubs/server) on a free port of 127.0.0.1 and keeps what it prints. */
public class BackendServer implements AutoCloseable {
    private final Process process;
    /**
     * Written by the reader thread and read by test threads, so every access synchronizes on the
     * list itself.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * Set by the reader thread; volatile so port() on another thread sees the value.
     */
    private volatile int port;

    public BackendServer() throws Exception {
        File dir = new File(System.getProperty("user.dir"), "stubs/server");
        // Passes 0 as the port argument, so the port in use is only known from the printed
        // listening line; stderr is merged so it is echoed too.
        process = new ProcessBuilder("node", "server.js", "0").directory(dir).redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    System.out.println("server: " + line);
                    if (line.startsWith("listening on ")) {
                        // "listening on " is 13 characters, so "listening on 41235" yields 41235.
                        port = Integer.parseInt(line.substring(13).trim());
                        listening.countDown();
                    } else if (line.startsWith("{")) {
                        synchronized (events) {
                            events.add(new JSONObject(line));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Gives up after 20 seconds without a listening line.
        if (!listening.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("backend stand-in did not start");
        TestSupport.pointBackendAt(port);
    }

    public int port() {
        return port;
    }

    /** Waits, running the main looper, for an event the server printed that matches. */
    public JSONObject await(String event, Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        TestSupport.waitFor("server event " + event, () -> {
            synchronized (events) {
                for (JSONObject candidate : events) {
                    // optString returns an empty string for a missing key, so lines without an
                    // event field are skipped rather than throwing.
                    if (candidate.optString("event").equals(event) && match.test(candidate)) {
                        found[0] = candidate;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Returns a copy, so callers can iterate while the reader keeps adding.
     */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    public void close() {
        // Destroying the process closes its output, which ends the reader loop.
        process.destroy();
    }
}
