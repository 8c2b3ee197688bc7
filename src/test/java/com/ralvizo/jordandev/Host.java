package com.ralvizo.jordandev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the tests: hands the services that were started their intents, and
 * collects the local broadcasts that the tests wait for.
 */
final class Host {
    private final List<Intent> received = new ArrayList<>();

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        // The services' broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if
        // the filter lists all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Starts each service that was started since the last call with its intent.
     */
    void handOn() throws ClassNotFoundException {
        Intent intent;
        // The loop drains the queue, so services started by the services created here also run
        // within the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Each intent gets a freshly created service instance.
            Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }

    /**
     * Waits for the next broadcast of the action, running the main looper meanwhile.
     */
    Intent await(String action) throws InterruptedException {
        // The timeout is 10 s, which is 10,000,000,000 ns, and the looper is polled every 5 ms.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing the broadcast and returning at once avoids modifying the list
                    // mid-iteration. A matched broadcast is consumed, so a later await for the
                    // same action waits for the next one.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        fail("no broadcast " + action);
        // fail() throws, so this line is never reached and exists only to end the method.
        return null;
    }
}
