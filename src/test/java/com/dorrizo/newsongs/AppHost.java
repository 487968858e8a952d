package com.dorrizo.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the Android system's part for the app under Robolectric: keeps one instance of each of the
 * app's services, hands AudioService and AudioCacheService to the activity's bind calls, and runs
 * every service intent the app starts in the real service class (an IntentService's work runs at
 * once on the calling thread).
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents used only to bind; Robolectric lists them among the started services too. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;
    ActivityController<Audio547328> controller;

    AppHost() {
        bindable(AudioService.class, "com.dorrizo.newsongs.audio.action.START", "com.dorrizo.newsongs.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
    }

    /** Creates the activity as the launcher would and runs what its start sets going. */
    Audio547328 start() {
        controller = Robolectric.buildActivity(Audio547328.class).setup();
        pump();
        return controller.get();
    }

    Audio547328 activity() {
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private void bindable(final Class<? extends Service> serviceClass, final String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            if (action == null || action.endsWith(".START")) {
                bindIntents.add(new Intent.FilterComparison(intent));
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /** Runs the main looper and every started service intent until nothing is left to do. */
    void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    private void deliver(final Intent intent) {
        if (bindIntents.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass.asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method work = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
