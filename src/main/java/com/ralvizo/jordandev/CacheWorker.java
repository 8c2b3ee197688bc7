package com.ralvizo.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The audio cache's worker services: each handles one intent at a time on its own thread, and
 * broadcasts the outcome locally as "com.ralvizo.jordandev.[class name].broadcast.[outcome]" with
 * the extras of the intent it handled, or CANCELLED when it is destroyed before the work ends.
 */
abstract class CacheWorker extends IntentService {
    private final AtomicReference<Intent> working = new AtomicReference<>();

    CacheWorker(String name) {
        super(name);
    }

    /**
     * Does the work that the intent asks for.
     *
     * @return the outcome to broadcast.
     */
    abstract String work(Intent intent);

    final boolean isCancelled(Intent intent) {
        return working.get() != intent;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        working.set(intent);
        String outcome = work(intent);
        if (working.compareAndSet(intent, null)) broadcast(outcome, intent);
    }

    @Override
    public void onDestroy() {
        Intent intent = working.getAndSet(null);
        if (intent != null) broadcast("CANCELLED", intent);
        super.onDestroy();
    }

    final void broadcast(String outcome, Intent extras) {
        Intent broadcast = new Intent("com.ralvizo.jordandev." + getClass().getSimpleName() + ".broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
