package com.draderen.kygoalbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out: each started service intent runs in the
 * real service class (one instance per class, created on first use and destroyed once it stops
 * itself and is idle; an IntentService works on its own worker thread), a bound client gets the
 * real service's binder, and the main looper's messages are delivered until all is idle. The
 * intents started in one round all reach a worker before it begins on them, as when the main
 * thread hands over several intents at once.
 */
final class ServiceHost {

    /**
     * A round sleeps ROUND_MILLIS and waits at most that long per worker. settle returns only
     * after QUIET_MILLIS of rounds with nothing happening, so every settle takes at least 100 ms.
     */
    private static final long ROUND_MILLIS = 20;
    private static final long QUIET_MILLIS = 100;
    private static final long TIMEOUT_MILLIS = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per class. The entry goes when the instance is destroyed, so the next start
     * creates a fresh one.
     */
    private final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * Start ids come from one counter shared by all services, so they only grow.
     */
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    /**
     * A latch posted to a worker's looper that counts down once everything queued before it has
     * run. It is dropped on each new delivery so idleness is judged behind the new work.
     */
    private final Map<Service, CountDownLatch> idleMarks = new HashMap<>();
    private final Set<Class<?>> bindable = new HashSet<>();
    private int nextStartId = 1;

    /**
     * Starts the named screen with AudioCacheService bindable and runs it until it is idle.
     */
    <T extends Activity> ActivityController<T> launch(final Class<T> screen) {
        // Registered before the screen is built, so a bind made during setup already gets the live
        // binder.
        bindable(AudioCacheService.class);
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /**
     * Clients that bind the service get the binder of its live instance.
     */
    <T extends Service> T bindable(final Class<T> type) {
        final T service = service(type);
        bindable.add(type);
        // onBind is called once, and every client gets this same binder.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /**
     * The live instance of the service, created when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        Service service = live.get(type);
        if (service == null) {
            // create() runs onCreate, which for an IntentService starts the worker whose looper
            // workerLooper reads.
            service = Robolectric.buildService(type).create().get();
            live.put(type, service);
        }
        return (T) service;
    }

    /**
     * Starts an intent as Context.startService would, and runs until all is idle.
     */
    void start(final Intent intent) {
        // Robolectric only records the started intent; settle delivers it.
        app.startService(intent);
        settle();
    }

    void settle() {
        if (!runUntil(null, TIMEOUT_MILLIS)) {
            throw new AssertionError("services did not come to rest in " + TIMEOUT_MILLIS + " ms");
        }
    }

    /**
     * Runs rounds of started intents, worker threads and main looper messages until the condition
     * holds, or, with no condition, until nothing has happened for a while. False on time-out.
     */
    boolean runUntil(final BooleanSupplier condition, final long timeoutMillis) {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // The main looper runs after delivery and again after the worker and destroy steps, so
            // broadcasts a worker sent reach their receivers in the same round.
            boolean busy = deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= !workersIdle();
            busy |= destroyStopped();
            shadowOf(Looper.getMainLooper()).idle();
            // With a condition, quiet time is ignored and the method returns as soon as it holds,
            // even while workers are busy.
            if (condition != null) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } else if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= QUIET_MILLIS) {
                return true;
            }
            sleep(ROUND_MILLIS);
        }
        return false;
    }

    private boolean deliverStarted() {
        final List<Intent> intents = new ArrayList<>();
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            // Robolectric lists bindService's intent with the started ones; a bind starts nothing.
            if (intent.getAction() != null || !bindable.contains(serviceClass(intent))) {
                intents.add(intent);
            }
        }
        // Each worker is held until every intent of this round is queued.
        final CountDownLatch gate = new CountDownLatch(1);
        final Set<Service> gated = new HashSet<>();
        for (final Intent intent : intents) {
            final Service service = service(serviceClass(intent));
            // The gate is posted once per worker, ahead of the round's first intent. Each intent
            // onStartCommand queues lands behind it, so no intent runs before all are queued.
            if (service instanceof IntentService && gated.add(service)) {
                new Handler(workerLooper(service)).post(() -> await(gate));
            }
            idleMarks.remove(service);
            final int startId = nextStartId++;
            lastStartId.put(service, startId);
            service.onStartCommand(intent, 0, startId);
        }
        // Counted down after every delivery, also when no worker waits on it.
        gate.countDown();
        return !intents.isEmpty();
    }

    private boolean workersIdle() {
        boolean idle = true;
        for (final Service service : live.values()) {
            if (!(service instanceof IntentService)) {
                continue;
            }
            CountDownLatch mark = idleMarks.get(service);
            // Posted once and kept, so a worker still busy is awaited on the same mark next round.
            if (mark == null) {
                final CountDownLatch posted = new CountDownLatch(1);
                new Handler(workerLooper(service)).post(posted::countDown);
                idleMarks.put(service, posted);
                mark = posted;
            }
            try {
                idle &= mark.await(ROUND_MILLIS, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return idle;
    }

    /**
     * Destroys each service that stopped itself with its latest start id and whose worker is done.
     */
    private boolean destroyStopped() {
        boolean destroyed = false;
        for (final Service service : new ArrayList<>(live.values())) {
            final Integer startId = lastStartId.get(service);
            final boolean done = !(service instanceof IntentService)
                    || (idleMarks.containsKey(service) && idleMarks.get(service).getCount() == 0);
            // An IntentService stops itself with each intent's start id, and only a match with the
            // latest id means no later intent is pending. Other services stop on any stopSelf.
            if (startId != null && done && shadowOf(service).isStoppedBySelf()
                    && (shadowOf(service).getStopSelfId() == startId || !(service instanceof IntentService))) {
                service.onDestroy();
                // Removing by value drops the map entry; the loop runs over a copy so this is
                // allowed.
                live.values().remove(service);
                lastStartId.remove(service);
                idleMarks.remove(service);
                destroyed = true;
            }
        }
        return destroyed;
    }

    /**
     * What the screen shows: its title, its list rows, the open dialog's text and the last toast.
     */
    static String shows(final Activity screen) {
        final StringBuilder text = new StringBuilder("title: ").append(screen.getTitle()).append('\n');
        if (screen instanceof ListActivity && ((ListActivity) screen).getListAdapter() != null) {
            final ListAdapter rows = ((ListActivity) screen).getListAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                text.append("row ").append(i).append(": ").append(rows.getItem(i)).append('\n');
            }
        }
        // Robolectric's removeDialog does not dismiss the dialog: a removed one is shown no more.
        Dialog dialog = shadowOf(screen).getDialogById(AlbumActivity.DIALOG_TRACK_INFO);
        // The track info dialog is shown in preference to the reading dialog.
        if (dialog == null || !dialog.isShowing()) {
            dialog = shadowOf(screen).getDialogById(AlbumActivity.DIALOG_READING);
        }
        if (dialog != null && dialog.isShowing()) {
            final CharSequence message = (dialog instanceof AlertDialog)
                    ? shadowOf((AlertDialog) dialog).getMessage() : shadowOf(dialog).getTitle();
            text.append("dialog: ").append(message).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    private Class<? extends Service> serviceClass(final Intent intent) {
        try {
            // Every started intent must name its service class; an unknown class fails the test.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (final ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(final Service service) {
        try {
            // IntentService keeps its worker's looper in this private field, set in onCreate.
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(final CountDownLatch latch) {
        try {
            // The worker goes on after TIMEOUT_MILLIS even if the round never counts down.
            latch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
