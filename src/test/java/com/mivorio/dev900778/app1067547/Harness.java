/*
 * Sets up Robolectric so the app's screens run against real service instances and a local HTTP
 * server. One AudioService and one AudioCacheService are created and registered as what the
 * screens' bind intents return. Started service intents are then pulled from Robolectric's queue:
 * those two services get onStartCommand directly, and any other service is built, kept in running
 * and destroyed once its IntentService looper has drained. A static server on localhost:PORT
 * serves files under stubs/www, counts requests per path and can keep chosen paths waiting until
 * release(). A test builds a Harness first, opens screens with launch, and calls runServices after
 * any step that starts services.
 */
package com.mivorio.dev900778.app1067547;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the app's services the way the system would under Robolectric: binds the screens to one
 * AudioService and one AudioCacheService, delivers started intents, runs intent services and
 * background tasks, and serves stubs/www on the port the app's settings name.
 */
final class Harness {
    /**
     * Fixed port; it also names the lock file that makes test runs on the same machine take turns
     * for it.
     */
    static final int PORT = 8765;
    /**
     * Static, so one server outlives each Harness and test; null means down, and setServerUp keeps
     * that true.
     */
    private static HttpServer server;
    /**
     * Taken at the first start and never released in this class, so the port stays reserved until
     * the JVM exits and the OS drops the lock.
     */
    private static FileLock portLock;
    /** How many times the stand-in server was asked for each path. */
    static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Maps a path to the latch its requests await before being answered; release() opens and
     * removes them all.
     */
    private static final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    /** The intent services started and not yet stopped, by class name. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /**
     * The single instances every bind resolves to, so tests can inspect the same objects the
     * screens talk to.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The intents the screens bind with; Robolectric lists them with the started ones. */
    private final Intent audioBind = new Intent("com.mivorio.dev900778.app1067547.audio.action.START", null, app,
            AudioService.class);
    /**
     * runNextService compares queued intents with these two by filterEquals, so a bind intent with
     * a different action, data or category would be delivered as a start.
     */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    Harness() {
        // Robolectric keeps the app's statics between tests: the broadcast manager would still
        // deliver to the last test's screens, and the cache registry hold its maps.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // These statics are cleared before the services are created, so the new services register
        // with fresh instances and not the last test's.
        clearStatic(AudioCacheService.class, "caches");
        setServerUp(true);
        // AsyncTasks then run at once on the calling thread, so their results are ready when the
        // call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver is allowed because the field is static; a missing or renamed field
            // fails the constructor with IllegalStateException.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in server of stubs/www: up, or down for the tests of failures. */
    static synchronized void setServerUp(boolean up) {
        // Idempotent: asking for the state it is already in does nothing.
        if (up == (server != null)) {
            return;
        }
        if (!up) {
            // A delay of 0 closes the server without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
            return;
        }
        try {
            if (portLock == null) {
                // Test runs in other checkouts on this machine wait for the port.
                portLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "mivorio-stub-" + PORT + ".lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            }
            // Retries the bind: attempts 0 to 49 each sleep 100 ms on BindException, so after
            // about 5 s attempt 50 rethrows, and the catch below wraps it.
            for (int attempt = 0; server == null; attempt++) {
                try {
                    server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
                } catch (BindException e) {
                    if (attempt == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // A relative path, resolved against the working directory, so the tests must run from the
        // project root.
        File root = new File("stubs/www");
        // With no executor set, exchanges run on the server's one dispatcher thread, so a held
        // path also delays every later request until release().
        server.createContext("/", exchange -> {
            // Counted before the hold, so a test sees the request while it is still waiting.
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            CountDownLatch hold = held.get(exchange.getRequestURI().getPath());
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the file is served anyway.
                    Thread.currentThread().interrupt();
                }
            }
            // The request path is appended to the root, so /feed.xml reads stubs/www/feed.xml.
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            // Chosen by extension only: .html, .xml as an RSS feed, and any other file as WAV
            // audio.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html"
                    : name.endsWith(".xml") ? "application/rss+xml" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts the app at its launcher, chooses the screen with this title and waits for its list. */
    <T extends Activity> T openFromLauncher(Class<T> screen, String title) {
        return launch(screen, title).get();
    }

    /** As openFromLauncher, giving the screen's controller. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, String title) {
        // setup() takes the launcher through create, start and resume, so its list is filled
        // before it is read.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The list is read as the content view's first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row with this title is clicked; only the first activity the clicks start is
            // taken below.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The started intent is passed on so the screen sees the extras the launcher put in it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Services started while the screen was set up have run when this returns.
        runServices();
        return controller;
    }

    /** Long-presses a row and chooses the entry of its context menu with this title. */
    void chooseFromRowMenu(RecyclerView rows, int index, String title) {
        rows.scrollToPosition(index);
        // Idling lets the layout bind the scrolled-to row; without it
        // findViewHolderForAdapterPosition can give null.
        idle();
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(index);
        row.itemView.performLongClick();
        // The long press is expected to have shown an AlertDialog whose entries are in a list.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                runServices();
                return;
            }
        }
        throw new AssertionError("No \"" + title + "\" in the menu of row " + index);
    }

    /** Runs the main looper until it has nothing left to do now. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every started service intent, and what those start in turn, then idles. */
    void runServices() {
        // Loops because each delivered service may start further services.
        while (runNextService()) {
        }
        finishIntentServices();
        idle();
    }

    /** Delivers the next started service intent, if there is one, and idles. */
    boolean runNextService() {
        idle();
        // Bind intents are dropped from the queue as they come, and the loop stops at the first
        // real start, so the caller idles between deliveries.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.filterEquals(audioBind) && !intent.filterEquals(cacheBind)) {
                deliver(intent);
                idle();
                return true;
            }
        }
        return false;
    }

    private void deliver(Intent intent) {
        start(intent);
        // The intent service handles this intent before the next one is taken from the queue.
        finishIntentServices();
    }

    /** Hands the intent to its service, creating an intent service that isn't running. */
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Flags 0 and start id 1 are passed for every intent.
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            try {
                // A service still running gets later intents on the same instance, as the system
                // would; otherwise a new one is built for this intent.
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                }
                controller.withIntent(intent).startCommand(0, 1);
                running.put(name, controller);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sends CANCEL and then EXPAND to one instance of a screen's playlist manager, as when both arrive while it runs. */
    void expandAfterCancel(Class<? extends Activity> screen) {
        try {
            // The manager class is the screen's name plus _PlaylistManager.
            Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
            start(new Intent(managerPrefix(screen) + "action.CANCEL", null, app, manager));
            // Both intents are queued before any waiting, so one manager instance handles CANCEL
            // and then EXPAND in order.
            start(new Intent(managerPrefix(screen) + "action.EXPAND", null, app, manager));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        finishIntentServices();
        idle();
    }

    private static String managerPrefix(Class<? extends Activity> screen) {
        // For a screen named X this gives com.mivorio.dev900778.app1067547.X.PlaylistManager., to
        // which action. or broadcast. is appended.
        return "com.mivorio.dev900778.app1067547." + screen.getSimpleName() + ".PlaylistManager.";
    }

    /** The statuses that a screen's playlist manager sends with this broadcast from now on. */
    List<String> managerStatuses(Class<? extends Activity> screen, String broadcast) {
        // Live list: it grows as broadcasts arrive after this call, and its receiver lasts until
        // the next Harness clears the broadcast manager.
        List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(managerPrefix(screen) + "broadcast." + broadcast);
        // With DEFAULT in the filter, broadcasts carrying that category match too; ones with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return statuses;
    }

    /**
     * Waits for the intent services to handle their intents on their own threads, and stops those
     * that are done; one kept waiting by a held server path goes on running.
     */
    private void finishIntentServices() {
        // Iterates over a copy of the keys, since finished services are removed inside the loop.
        for (String name : new ArrayList<>(running.keySet())) {
            ServiceController<? extends Service> controller = running.get(name);
            if (controller.get() instanceof IntentService) {
                CountDownLatch done = new CountDownLatch(1);
                // The count-down is queued behind the intents already on the service's looper, so
                // it runs only after they are handled.
                new Handler(serviceLooper((IntentService) controller.get())).post(done::countDown);
                try {
                    // Waits up to 30 s, or 1 s while any path is held; a service that times out
                    // stays in running and is checked again on the next call.
                    if (!done.await(held.isEmpty() ? 30 : 1, TimeUnit.SECONDS)) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Services that are not intent services are destroyed right after their start command.
            controller.destroy();
            running.remove(name);
        }
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            // mServiceLooper is set in onCreate, so the service must already have been created.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server keeps requests for this path waiting until release(). */
    static void hold(String path) {
        // The latch is created closed, so requests for this path wait from now on.
        held.put(path, new CountDownLatch(1));
    }

    static void release() {
        // Every waiting request goes on, and finishIntentServices returns to its 30 s wait once
        // the map is empty.
        for (CountDownLatch latch : held.values()) {
            latch.countDown();
        }
        held.clear();
    }
}
