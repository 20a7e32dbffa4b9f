package com.raltaZo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric, which runs no service by itself: each started service
 * intent goes to the service it names (created when it isn't running), an IntentService's worker
 * runs it, the main looper is idled so that broadcasts and posted runnables arrive, and a service
 * that stopped itself is destroyed.
 */
final class Host {

    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    /** Each test is a new start of the app's process: no receiver of an earlier one is left. */
    Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Hands each recorded start to its service's onStartCommand, without waiting for its work. */
    void deliver() throws ClassNotFoundException {
        Intent intent;
        while ((intent = application().getNextStartedService()) != null) {
            controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs until no service has work left and the main looper is idle. */
    void settle() throws ClassNotFoundException {
        do {
            deliver();
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Service service = controller.get();
                if (!(service instanceof IntentService)) continue;
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                ShadowLooper.idleMainLooper();
                if (shadowOf(service).isStoppedBySelf()) {
                    controller.destroy();
                    running.remove(service.getClass());
                }
            }
            ShadowLooper.idleMainLooper();
        } while (application().peekNextStartedService() != null);
    }

    /** The running service of that class, created when it isn't running. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller;
    }

    /** Idles the main looper until the condition holds, for work done on threads of the app's own. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The titles a screen lists, laid out as its window would. */
    static List<String> titles(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.playlist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Does what a person does, and gives what the screen then shows, waited for or at once:
     * dialog 2's text, or the toast's; null when nothing shows.
     */
    static String show(Runnable action, boolean wait) throws InterruptedException {
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        if (wait) waitFor(() -> shown(before) != null);
        return shown(before);
    }

    /** Dialog 2's text when it is shown since the dialog before, else the toast's text, else null. */
    static String shown(Dialog before) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != before && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
            return shadowOf((AlertDialog) dialog).getMessage().toString();
        }
        return ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : null;
    }
}
