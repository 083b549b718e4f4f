package com.telnetro.getsoundcloud;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import webapi.WebApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: runs the web API stand-in, runs the services that the app
 * starts, and lets the main looper work while the app waits on the network.
 */
public abstract class HostTestBase {

    protected static WebApiServer webApi;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @BeforeClass
    public static void startWebApi() throws Exception {
        webApi = WebApiServer.start();
    }

    @AfterClass
    public static void stopWebApi() {
        webApi.stop();
    }

    @Before
    @After
    public void resetSharedState() {
        DownloadService.RUNNING = false;
        ForegroundService.STATUS = 3;
    }

    /** Runs a step while the web API stand-in is down, as when the network fails. */
    protected static void withWebApiDown(Runnable step) throws Exception {
        webApi.stop();
        try {
            step.run();
        } finally {
            webApi = WebApiServer.start();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getApplicationInfo().name, 0);
    }

    /** Starts the app, which fetches and stores the token that stream requests carry. */
    protected static void fetchToken() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> prefs().getString("token", null) != null);
    }

    /** The first track of the stand-in's catalogue, as the search lists it. */
    protected static Track nightDrive() {
        Track track = new Track("1001", "Synthwave", "Night Drive", "Neon Coast",
                "https://soundcloud.com/neon-coast/night-drive",
                "https://search-api.example/thumbs/1001-large.png",
                "https://api.soundcloud.com/tracks/1001/stream");
        track.setDate("2016-01-01T00:00:00Z");
        track.setDuration("95000");
        track.setLikes("156");
        return track;
    }

    /** Storage with room for downloads, as the device's StatFs reports it. */
    protected static void storageHasRoom() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list that a tab's fragment shows, if it shows one. */
    protected static RecyclerView listIn(Fragment fragment) {
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof RecyclerView) return (RecyclerView) root.getChildAt(i);
        }
        return null;
    }

    /** The row that a list shows at a position, bound as the list binds it. */
    protected static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Lets the main looper run until the condition holds, for at most 20 seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            runFor(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for a while, its clock following real time. */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs every service start that the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                services.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The running instance of a service that runStartedServices started. */
    protected Service service(Class<? extends Service> cls) {
        return services.get(cls.getName()).get();
    }
}
