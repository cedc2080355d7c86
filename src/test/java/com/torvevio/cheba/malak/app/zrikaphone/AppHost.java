package com.torvevio.cheba.malak.app.zrikaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Android plays for the app and Robolectric does not: each started intent
 * reaches the one instance of its service class, each bind connects that service's own binder, the
 * loopers and background tasks run until nothing is left, and the audio device (ShadowMediaPlayer)
 * knows every track as 30 seconds of sound. The start and the tests share it.
 */
final class AppHost {
    static final int TRACK_MILLIS = 30000;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static PausedExecutorService background;
    private static int startId;

    private AppHost() {
    }

    /** Called before each run: a fresh host with nothing started. */
    static void install() {
        services.clear();
        bound.clear();
        startId = 0;
        // Static state of the app and the support library outlives a test inside Robolectric's
        // class loader, as it would not outlive a process.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "caches", null);
        Audio237219_PlaylistManager.setCurrentPlaylist(null);
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadowApp = shadowOf(app);
        bindable(shadowApp, AudioService.class, "com.torvevio.cheba.malak.app.zrikaphone.audio.action.START",
                "com.torvevio.cheba.malak.app.zrikaphone.audio.action.PLAY");
        bindable(shadowApp, AudioCacheService.class, null, "com.torvevio.cheba.malak.app.zrikaphone.AudioCache.action.START");
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity, in front. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(final Intent extras) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            final Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
            final ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
            pump();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a service class, created as Android creates it on first need. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs everything that is due until the app is quiet. */
    static void pump() {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 1000; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            if (background.hasQueuedTasks()) {
                background.runAll();
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // The looper of a destroyed service has quit meanwhile.
                    }
                }
            }
            // A service that stopped itself and is not bound is destroyed, as Android does.
            for (Iterator<Map.Entry<Class<?>, Service>> it = services.entrySet().iterator(); it.hasNext(); ) {
                final Service service = it.next().getValue();
                if (shadowOf(service).isStoppedBySelf() && !bound.contains(service.getClass())) {
                    it.remove();
                    service.onDestroy();
                    busy = true;
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowApp.peekNextStartedService() == null
                    && !background.hasQueuedTasks()) {
                return;
            }
        }
        throw new IllegalStateException("the app never became quiet");
    }

    /** Lets the clock run (a playing track moves on, ends) while the app does its work. */
    static void runFor(final long millis) {
        for (long left = millis; left > 0; left -= 500) {
            ShadowLooper.idleMainLooper(Math.min(500, left), TimeUnit.MILLISECONDS);
            pump();
        }
    }

    private static void deliver(final Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bindable(final ShadowApplication shadowApp, final Class<? extends Service> type, final String... actions) {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName name = new ComponentName(app, type);
        bound.add(type);
        for (String action : actions) {
            final Intent intent = new Intent(action, null, app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        }
    }

    private static void setStatic(final Class<?> type, final String field, final Object value) {
        try {
            final Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
