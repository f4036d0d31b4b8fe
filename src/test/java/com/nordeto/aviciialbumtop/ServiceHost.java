package com.nordeto.aviciialbumtop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the code under test starts, as Android would: a service is created on
 * its first start and destroyed once it has stopped itself for the last start it was given.
 * AudioCacheService, which the screens bind, is created up front and handed to bindService.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private int startId;

    ServiceHost() {
        // LocalBroadcastManager keeps its instance, with the receivers of earlier tests, in a
        // static field: each test starts with a new one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException exc) {
            throw new AssertionError(exc);
        }
    }

    AudioCacheService bindCacheService() {
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), controller.get().onBind(null));
        return controller.get();
    }

    /**
     * The running instance of a service, or null.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Starts what was started and runs the main looper until done, for 20 s at most.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            startPending();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            destroyStopped();
            try {
                Thread.sleep(5);
            } catch (InterruptedException exc) {
                throw new AssertionError(exc);
            }
        }
    }

    private void startPending() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                continue; // Robolectric lists the screens' bindService intents as started.
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException exc) {
                    throw new AssertionError(exc);
                }
                running.put(name, controller);
            }
            lastStartId.put(name, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    private void destroyStopped() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it =
             running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            Service service = entry.getValue().get();
            Integer last = lastStartId.get(entry.getKey());
            if (last != null && shadowOf(service).isStoppedBySelf()
                && shadowOf(service).getStopSelfId() == last) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }
}
