package com.mivorio.dev508729.app464580;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for started services under Robolectric, where startService only records
 * the intent: creates each service once and hands it the recorded intents, runs the main looper
 * (broadcasts, AsyncTask results) while the services' worker threads run, and records the
 * broadcasts of the given actions.
 */
final class StartedServiceHost {

    private final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private int startId;

    StartedServiceHost(Application app, String... actions) {
        this.app = app;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Drops a service as the system does after stopping it; the next intent gets a new one. */
    void destroy(Class<? extends Service> serviceClass) {
        Service service = services.remove(serviceClass.getName());
        if (service != null) {
            service.onDestroy();
        }
    }

    private void runOnce() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until a broadcast of the action has come count times; returns the last one. */
    Intent await(String action, int count) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            runOnce();
            List<Intent> found = received(action);
            if (found.size() >= count) {
                return found.get(count - 1);
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no " + action + " after " + actions());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent await(String action) {
        return await(action, 1);
    }

    /** Lets every worker thread finish what it was given, and delivers what that sent. */
    void settle() {
        for (int i = 0; i < 3; i++) {
            runOnce();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
        }
        runOnce();
    }

    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The broadcasts so far, in order, as Sender.ACTION. */
    List<String> actions() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().replace("com.mivorio.dev508729.app464580.", "").replace(".broadcast", ""));
        }
        return names;
    }
}
