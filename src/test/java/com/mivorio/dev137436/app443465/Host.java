/*
 * Keeps one instance per service class and makes Robolectric behave like a device for them, so the
 * screen, the tests and the service code all meet the same objects. The constructor sets up the
 * fake media and registers binders for AudioService and AudioCacheService, so bindService resolves
 * to the same instances that deliver() later starts. deliver drains Robolectric's queue of started
 * services into onStartCommand and skips intents that were only bound. until and settle repeat
 * deliver and main-looper idling, with short real sleeps so the services' worker threads move on.
 * Create a Host before launching the screen, so that its bind calls find the binders.
 */
package com.mivorio.dev137436.app443465;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android itself does and Robolectric only records: it creates each
 * started service once and delivers onStartCommand, hands the services' binders to bindService, runs
 * the main looper while the services' worker threads finish, and gives MediaPlayer media (one minute,
 * prepared at once) for every data source, as the device would. Tests and the start example share it.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; both service() and deliver() read and fill it, so a service is never
     * created twice.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * FilterComparison compares intents as filterEquals does, by action, data, type, component and
     * categories, ignoring extras.
     */
    private final Set<Intent.FilterComparison> bound = new HashSet<>();
    /**
     * Pre-incremented on each delivery, so the first start gets id 1.
     */
    private int startId;

    public Host() {
        // Every data source gets a 60000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // This must match the screen's bind intent by filterEquals, or bindService finds no binder
        // and deliver would not skip the recorded start.
        bindable(new Intent("com.mivorio.dev137436.app443465.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // Only onCreate runs here; onStartCommand arrives later through deliver().
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Answers bindService for the intent the radio screen binds with. */
    @SuppressWarnings("unchecked")
    private void bindable(Intent intent) {
        try {
            // Creating the service through service() means the binder and later starts share one
            // instance.
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            // onBind is called once here, and its binder is returned for every later matching
            // bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            bound.add(new Intent.FilterComparison(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the radio screen from its launcher intent, as the launcher does, and waits until all its rows show. */
    public ActivityController<Radio87191> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the screen is visible.
        ActivityController<Radio87191> controller = Robolectric.buildActivity(Radio87191.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The expected row count comes from the track resource array, so the wait follows the
        // resources.
        int rows = app.getResources().getStringArray(R.array.Radio87191_track_files).length;
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, 10000);
        return controller;
    }

    /** Collects each broadcast of the given actions that reaches the app, in order. */
    public List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list itself is returned and keeps growing after this call; callers read it in place.
        return received;
    }

    /** Hands every intent started so far to its service. Returns whether there was any. */
    @SuppressWarnings("unchecked")
    public boolean deliver() {
        boolean any = false;
        Intent intent;
        // Each call removes the intent from Robolectric's queue, so an intent is delivered only
        // once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bound.contains(new Intent.FilterComparison(intent))) {
                continue; // Robolectric records a bind as a start too; Android would not start it
            }
            any = true;
            try {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** Delivers started services and runs the main looper until the condition holds (or fails after the timeout). */
    public void until(Callable<Boolean> condition, long timeoutMs) {
        // A wall-clock deadline, since worker threads run in real time while the looper clock does
        // not advance.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                deliver();
                // Runs the main-looper tasks that are due now without moving its clock forward.
                shadowOf(Looper.getMainLooper()).idle();
                // The condition is checked after each round of delivery and idling, so even a
                // condition that already holds gets one round first.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // Failing with an AssertionError makes a timeout count as a test failure
                    // rather than an error.
                    throw new AssertionError("condition not reached in " + timeoutMs + " ms");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the condition or the sleep are wrapped so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Delivers and idles until nothing new happens for a quarter of a second (worker threads included). */
    public void settle() {
        // Ends after 250 ms with no new start and no pending looper work, or after ten seconds at
        // most, without failing; a task posted every 100 ms keeps resetting quietSince until the
        // cap.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 250) {
            boolean delivered = deliver();
            // Read before idle(), because idle would empty the queue and hide the work that was
            // pending.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (delivered || !idle) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
