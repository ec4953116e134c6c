package cn.taldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Runs the example app in Robolectric, its host, against the ad server stand-in on 127.0.0.1
 * (port from -Dexample.port, default 8765; slot from -Dexample.slot). It starts the activity,
 * lets the main thread run for -Dexample.seconds (default 40) of app time, then closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("example.port", "8765"));
        Intent intent = new Intent().putExtra("slot", System.getProperty("example.slot", "text-slot"));
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        int seconds = Integer.parseInt(System.getProperty("example.seconds", "40"));
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        app.pause().stop().destroy();
        System.out.println("example done");
    }
}
