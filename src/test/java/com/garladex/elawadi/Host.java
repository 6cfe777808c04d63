package com.garladex.elawadi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part in tests, as Android plays it: it creates the services that the screen binds
 * and runs the services that the app starts.
 */
final class Host {
    private static final Map<Class<?>, Service> bound = new HashMap<>();

    private Host() {
    }

    /**
     * Starts the launcher screen with its services and runs what it starts. The process-wide
     * LocalBroadcastManager is new for each start, as in a new process, so no receiver of an
     * earlier test's screen answers.
     */
    static ActivityController<Audio149750> start() {
        resetBroadcasts();
        bound.clear();
        bind(AudioService.class, null);
        bind(AudioCacheService.class, "com.garladex.elawadi.AudioCache.action.START");
        ActivityController<Audio149750> controller = Robolectric.buildActivity(Audio149750.class).setup();
        runServices();
        return controller;
    }

    /** A new process-wide LocalBroadcastManager, so receivers left by earlier tests hear nothing. */
    static void resetBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The bound instance of a service. */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(bound.get(type));
    }

    /** Binds the service for the intent of that action, or for any other intent when null. */
    private static void bind(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(app, type);
        if (action == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, service.onBind(new Intent()));
        }
        bound.put(type, service);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started service intent until none is left: an IntentService's job on a new
     * instance, any other service's command on its bound instance (or a new one).
     */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = bound.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                }
                if (service instanceof IntentService) {
                    Method job = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    job.setAccessible(true);
                    job.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
