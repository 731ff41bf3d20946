/*
 * Keeps each service's ServiceController in running and the start id last handed to it in
 * lastStartId, both keyed by class name and static, so they outlive a single test. destroyAll
 * drops what came before and init then creates and binds the cache and audio services, the order
 * restartWithCache uses; get creates any other service on first use. step drains the looper and
 * the started-service queue into onStartCommand with rising start ids, destroys IntentServices
 * that have stopped themselves, then advances the clock. run and runFor repeat step against
 * wall-clock time.
 */
package com.ixlerel.dev14624.app1091379;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the part of the Android system for services, which Robolectric leaves to the test: the
 * services the app starts (startService, startForegroundService, a PendingIntent) are created
 * and handed their intents, the bindable ones answer bindService with their own binder, and an
 * IntentService that has stopped itself after its last intent is destroyed. run() keeps the
 * main looper and these services going, in step with real time, until a condition holds.
 */
final class Services {

    /**
     * An entry exists from creation until destroy or destroyAll removes it.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start ids count 1, 2, 3 per service class.
     */
    private static final Map<String, Integer> lastStartId = new HashMap<>();

    private Services() {
    }

    /** Creates the services the screens bind to, so that bindService connects them. */
    static void init() {
        // Cleared first so start ids begin again at 1 for the new services.
        lastStartId.clear();
        bindable(AudioCacheService.class, "AudioCache.action.START");
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
    }

    /** Destroys what an earlier test left running, and drops what it left to start. */
    static void destroyAll() {
        // A destroy may fail for a controller of an earlier test's application; that is ignored so
        // the rest are still destroyed.
        for (ServiceController<? extends Service> controller : running.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // Left over from an earlier test's application.
            }
        }
        running.clear();
        // Runs what the destroyed services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the queue of started intents so none reaches a service created afterwards.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // Dropped.
        }
    }

    /** Makes bindService with these actions connect the running instance of the service. */
    private static void bindable(Class<? extends Service> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service if needed; bindService is then answered with the binder this
        // instance's onBind returned here for that intent.
        Service service = get(type);
        for (String action : actions) {
            Intent intent = new Intent("com.ixlerel.dev14624.app1091379." + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The running instance of the service, created if needed. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, type);
            // Only create() runs: onStartCommand comes later from step() and onBind from
            // bindable().
            controller = Robolectric.buildService(type, intent).create();
            running.put(type.getName(), controller);
        }
        // The cast holds because each entry is stored under the class name of the service it
        // controls.
        return (T) controller.get();
    }

    /** Destroys a running service, as the system does when it is stopped. */
    static void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Delivers what is pending once: the main looper's work, started intents, then 10 ms of the clock. */
    static void step() {
        // As on a device, what the main thread already has queued runs before a service starts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = get(type);
                // Next start id for this class: 1 for its first start, then one more each time.
                int startId = lastStartId.merge(type.getName(), 1, Integer::sum);
                // Clears the stop-by-self flag and then saves the stop-self id, so the check below
                // sees only what this onStartCommand did.
                selfStopped(service, false);
                int stopSelfId = shadowOf(service).getStopSelfId();
                service.onStartCommand(intent, 0, startId);
                // stopSelf() with no id while starting stops the service at once, queue and all.
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                        && shadowOf(service).getStopSelfId() == stopSelfId) {
                    destroy(type);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Iterates over a copy, since destroy removes entries from running.
        for (Map.Entry<String, ServiceController<? extends Service>> entry : running.entrySet().toArray(new Map.Entry[0])) {
            Service service = entry.getValue().get();
            // Destroyed only when its last stopSelf id equals the newest start id, as Android
            // does: after starts 1 and 2, stopSelf(1) leaves it running and stopSelf(2) stops it.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartId.getOrDefault(entry.getKey(), -1)) {
                destroy(service.getClass());
            }
        }
        // Advances the main looper's clock by 10 ms, running what falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void selfStopped(Service service, boolean value) {
        try {
            // ShadowService keeps the flag in a private field with no setter, so it is set by
            // reflection.
            Field field = ShadowService.class.getDeclaredField("selfStopped");
            field.setAccessible(true);
            field.set(shadowOf(service), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Steps until the condition holds; fails after the timeout (real time). */
    static void run(long timeoutMillis, Callable<Boolean> condition) {
        // Deadline in wall-clock time; the looper clock moves separately, 10 ms per step.
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                // At least one step runs before the condition is first checked, even if it already
                // holds.
                step();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for the app");
                }
                // The real pause gives the app's other threads time to progress between steps.
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Steps for the given real time. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The timeout is 1 s longer than the wait so the deadline condition ends the loop:
        // runFor(500) steps until 500 ms have passed and could only time out after 1500 ms.
        run(millis + 1000, () -> System.currentTimeMillis() >= end);
    }
}
