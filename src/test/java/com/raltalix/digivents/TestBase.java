package com.raltalix.digivents;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import digivents.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that need the back end: starts the stub server once on a free 127.0.0.1
 * port and points the app's URL settings at it before the application is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("digivents.api.url", server.baseUrl());
            System.setProperty("digivents.live.url", server.baseUrl() + "hub/chat");
        }
    }

    /**
     * Screens a test leaves open are never stopped, so the app-wide broadcast manager is renewed
     * to keep them from receiving the next test's broadcasts; the image loader, whose cache lies in
     * this test's folders, is set up again by the next application.
     */
    @After
    public void forgetOpenScreens() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ImageLoader.getInstance().destroy();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            Thread.sleep(20);
        }
    }
}
