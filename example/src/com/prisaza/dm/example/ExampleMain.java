package com.prisaza.dm.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ExampleActivity under Robolectric (`mvn -B -q test -Pexample`) and prints what it shows.
 * An example, not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    @Test
    public void run() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The map loads asynchronously, so this waits up to 20 s for the route text and then
        // prints whatever is shown.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!activity.text.getText().toString().contains("Route") && System.currentTimeMillis() < deadline) {
            // idle runs the tasks posted to the main looper, such as the ready callback; the sleep
            // gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(activity.text.getText());
    }
}
