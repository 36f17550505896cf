package com.mimerel.bytetong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not part of the test run: opens the app from its launcher intent in
 * Robolectric with MqttService bound as Android binds it, lets the page call ready(), and prints
 * what the page received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHarness h = AppHarness.start();
        h.bridge.ready();
        h.idle();
        System.out.println("page loaded: " + h.webView().getLastLoadedUrl());
        for (String call : h.calls()) System.out.println("page received: " + call);
        h.stop();
    }
}
