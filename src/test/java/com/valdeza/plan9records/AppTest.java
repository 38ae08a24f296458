/*
 * Base for the Robolectric tests, which talk to a Parse server on localhost. It resets Parse and
 * the GeofenceController singleton after each test, and gives helpers to: poll while running the
 * main looper, call the server's REST API with the master key, serve the app icon over HTTP, and
 * set the server config's purepopURL. Subclasses inherit the runner and the @After reset.
 */
package com.valdeza.plan9records;

import android.os.Looper;

import com.parse.ParseTestReset;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric against the Parse server that server/start runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Started on first use and kept for the rest of the JVM, so every test reuses one server on
     * one port.
     */
    private static HttpServer images;

    /** Each test's Application starts as in a new process: Parse and the controller anew. */
    @After
    public void reset() throws Exception {
        ParseTestReset.reset();
        // Clearing the static INSTANCE by reflection makes the next getInstance build a fresh
        // controller, so no fences from an earlier test survive.
        Field instance = GeofenceController.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Idles the main looper, where Parse calls back, until done or 20 seconds have passed. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each idle, so a condition that is already true returns
        // at once. Parse posts its callbacks to the main looper, which Robolectric only runs when
        // idled, and the 20 ms sleep lets background threads make progress between rounds.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A call to the Parse server's REST API with the master key. */
    static JSONObject server(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "plan9records");
        connection.setRequestProperty("X-Parse-Master-Key", "plan9records-master");
        connection.setRequestProperty("Content-Type", "application/json");
        // A null body sends only the method and headers, as the GET calls do.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, which fails the calling test. The "\A"
        // delimiter makes next() return the whole response as a single token.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The address of a picture served on this machine. */
    static String imageUrl() throws Exception {
        if (images == null) {
            final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
            // Port 0 lets the system choose a free port; the chosen one is read back below to
            // build the address.
            images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Every path answers 200 with the same PNG bytes, so the file name in the returned
            // address is never checked.
            images.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            });
            images.start();
        }
        return "http://localhost:" + images.getAddress().getPort() + "/app_icon.png";
    }

    static void configUrl(String url) throws Exception {
        // Writes the body {"params":{"purepopURL":url}} to the server's config endpoint. PushTest
        // expects the web view to load this base followed by a push's url.
        server("PUT", "config", new JSONObject().put("params", new JSONObject().put("purepopURL", url)).toString());
    }
}
