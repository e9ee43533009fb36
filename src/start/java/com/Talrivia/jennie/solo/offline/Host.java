/*
 * Tests build one Host, launch screens and act on them, calling run after each step so that starts
 * and broadcasts settle, and shutdown ends the session. The services map is the only place
 * instances live: service creates them on demand, start and restart look them up there, and
 * shutdown destroys them all. Work runs on the test thread, except IntentService workers, which
 * start drains until they finish, and loaders, which pause waits for in real time.
 */
package com.Talrivia.jennie.solo.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host's part under Robolectric, which only records starts and binds. It creates
 * each service that the app starts or binds, one instance per class as Android keeps, and hands the
 * bound ones' binders to their bindings. It runs each recorded start on its service (an
 * IntentService's on its own worker thread, as Android does), and idles the main looper so that
 * local broadcasts and posted work arrive. Every media source plays for TRACK_MILLIS; an AsyncTask
 * runs its background work on the thread that starts it.
 */
final class Host {
    /**
     * 180000 ms shows as 3:00 through TimeFormatter.
     */
    static final int TRACK_MILLIS = 180_000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The action of each start run, in order, or its service's class name when it has none. */
    final List<String> started = new ArrayList<>();
    /**
     * LinkedHashMap keeps creation order, so shutdown destroys the services in the order they were
     * made, the cache service first unless it was restarted.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * This rises by one for every start that runs, giving each onStartCommand a distinct id that
     * starts at 1.
     */
    private int startId;

    Host() {
        // The provider answers every source with the same duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background tasks run where they are started, so that their results arrive in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The audio services bind the cache service as they are created, so it comes first.
        service(AudioCacheService.class);
        service(AudioService.class);
        service(SoundboardService.class);
    }

    /** The running instance of a service class, created and made bindable on first use. */
    <T extends Service> T service(final Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            final ComponentName component = new ComponentName(app, type);
            final Intent intent = new Intent(app, type);
            // Registers the binder that onBind returns for an explicit intent to this class, so a
            // bindService with such an intent connects to this very instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            if (type == AudioService.class) {
                // The audio screen binds it with action intents too.
                shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent));
            }
        }
        return type.cast(service);
    }

    /**
     * Opens a screen as its launcher entry does, with the intent's data if any, and runs what its
     * start sets off.
     */
    <T extends Activity> ActivityController<T> launch(final Class<T> screen, final Uri data) {
        // setData(null) leaves the intent without data, which the screens read as a plain launch.
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen).setData(data);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs the service starts that creating the screen recorded.
        run();
        return controller;
    }

    /** Destroys a service and lets its leaving work run; the next start or bind creates it again. */
    void restart(final Class<? extends Service> type) {
        // The class must already be running; otherwise remove returns null and this line throws.
        services.remove(type).onDestroy();
        run();
        service(type);
    }

    /** Runs every recorded start, and those that they cause, until none is left. */
    void run() {
        idle();
        // Idling after each start delivers its broadcasts and posts before the next start runs.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            start(intent);
            idle();
        }
    }

    /** Runs one start on its service, leaving what it posts to the main looper. */
    void start(final Intent intent) {
        final Service service;
        try {
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!(service instanceof IntentService) && intent.getAction() == null) {
            // Robolectric records binds among the starts; the app starts its other services with
            // an action only.
            return;
        }
        started.add(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName());
        // The flags are 0, and the value onStartCommand returns is not used.
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // onStartCommand only queues the intent on the worker's looper, and idling that looper
            // waits until onHandleIntent has run.
            final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, as playback and delayed posts need. */
    void advance(final long millis) {
        // Moves the main looper's clock forward and runs each post as its time comes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits a real while for work on other threads (a loader's), then runs what it posted. */
    void pause(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The same span then passes on the main looper, so both the posts from the other thread
        // and any delayed posts run.
        advance(millis);
    }

    /** Destroys the services and forgets the app's process-wide state, as a new process would. */
    void shutdown() {
        // The services are destroyed in creation order, and idle then lets their leaving work run.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        idle();
        // Static state outlives a test, so the current playlist, AudioCacheService's cacheMaps and
        // LocalBroadcastManager's singleton are reset, and the next Host sees none of it.
        Audio480602_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
