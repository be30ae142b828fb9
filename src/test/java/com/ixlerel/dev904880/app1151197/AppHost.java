/*
 * Does the system's part in Robolectric tests. start routes an intent, by its component class
 * name, to a single lazily created instance of that service. pump runs the main looper and
 * delivers every service start the app has asked for since the last round. await repeats pump
 * until a local broadcast with the wanted action arrives. Broadcasts reach received from whatever
 * thread sends them, so that list is read and changed only under its own lock. Each test makes a
 * new AppHost, because the constructor resets the process-wide LocalBroadcastManager before
 * registering its receiver.
 */
package com.ixlerel.dev904880.app1151197;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the tests: starts the services the app starts (one instance per
 * class, as Android keeps them), runs the main looper and collects the app's local broadcasts.
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast whose action was given to the constructor, in the order received and
     * not yet taken by await; service worker threads add to it, hence the lock on the list.
     */
    final List<Intent> received = new ArrayList<>();
    /** The intents of the services the app started, oldest first. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Each instance is created and onCreate'd on first use and never destroyed here, so service
     * state carries across all intents within one test.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts up from 1 across all services, so each onStartCommand gets a new start id, as the
     * system gives it.
     */
    private int startId;

    AppHost(String... actions) {
        // The support library keeps one LocalBroadcastManager per process; a test starts afresh.
        try {
            // Clears the support library's private singleton field; if the field is not found, the
            // constructor fails with AssertionError rather than running on with receivers left
            // over from an earlier test.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        // The app's broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists every
        // category the intent has, so without this line nothing would be collected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (received) {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // onCreate runs once, when the class is first asked for, and later calls return the same
        // object; the unchecked cast holds because each value was built from its own key class.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Lets the screens bind to AudioService with the intents they bind with, as the system does. */
    void serveBindings() {
        // Both the START and PLAY bind intents are given the binder of the one AudioService
        // instance, so a screen binding with either reaches the service the test inspects.
        for (String action : new String[]{"START", "PLAY"}) {
            Intent intent = new Intent("com.ixlerel.dev904880.app1151197.audio.action." + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, AudioService.class), service(AudioService.class).onBind(intent));
        }
    }

    void start(Intent intent) {
        try {
            // The intent must name its component; a class that is not found ends in
            // AssertionError, and one that is not a Service throws ClassCastException from
            // asSubclass.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** One round of the system: the main looper, then every service the app asked to start. */
    void pump() {
        // The first idle runs main-thread work that may ask for services to start; the last runs
        // whatever those onStartCommand calls posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent is recorded in started before it is delivered, and the loop also picks up
        // starts requested by services started earlier in the same round.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the first broadcast of the action and takes it out of those received. */
    Intent await(String action) throws InterruptedException {
        // A wall-clock deadline of 20 seconds, so work on background threads has time to finish.
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            pump();
            synchronized (received) {
                for (Intent intent : received) {
                    if (action.equals(intent.getAction())) {
                        // Removing while iterating is fine here because the method returns at
                        // once, before the iterator moves on.
                        received.remove(intent);
                        return intent;
                    }
                }
            }
            // Gives worker threads time to send before the next pump.
            Thread.sleep(10);
        }
        // The message lists what was received but not taken, to show which broadcasts came
        // instead.
        throw new AssertionError("no " + action + "; got " + received);
    }
}
