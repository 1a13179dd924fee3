/*
 * Runs MainActivity as a host driven by text. main runs Host through JUnit and exits with 0 only
 * if it passes. Host.run reads standard input one line at a time: the first word picks a
 * permission, drone, executor or clock action, and any other word becomes a method on the evnorix
 * channel, with the rest of the line parsed as JSON arguments. After each line the main looper
 * runs, and new toasts and started activities are printed. quit destroys the activity and prints
 * the stored Mixpanel events.
 */
package com.evnorix.evnorix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evnorix.core.Evnorix;
import com.evnorix.core.Executor;
import com.evnorix.core.kernel.core.Message;
import com.evnorix.dji.DJIDroneSessionManager;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity under Robolectric, the Android host, and plays the Dart app and the drone
 * from standard input, one step a line (see README.md). Prints each reply, each call into Dart,
 * each toast, each started activity and the log.
 */
public class Start {
    public static void main(String[] args) {
        // Host runs through JUnitCore so that RobolectricTestRunner can set up the Android sandbox
        // the activity needs.
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        private MainActivity activity;
        /**
         * The number of toasts already printed, so printShown reports only new ones.
         */
        private int toastsShown;

        @Test
        public void run() throws Exception {
            // Android Log output goes to standard output alongside the replies.
            ShadowLog.stream = System.out;
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            // Calls into Dart are printed but never answered.
            activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                    .setDartHandler((call, result) -> System.out.println("dart " + call.method + " " + call.arguments));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                // Splits a line into at most two words: the command and the rest. For example,
                // "connect SN1 Air 01.02 Mavic 3" gives rest "SN1 Air 01.02 Mavic 3".
                String[] words = line.trim().split("\\s+", 2);
                String rest = words.length > 1 ? words[1] : "";
                // The cast holds because EvnorixApplication installs a DJIDroneSessionManager.
                DJIDroneSessionManager drones = (DJIDroneSessionManager) Evnorix.getInstance().getSessionManager();
                switch (words[0]) {
                    case "":
                        // A blank line skips the looper run and the printing.
                        continue;
                    case "quit":
                        controller.pause().stop().destroy();
                        printEvents();
                        return;
                    case "grant":
                        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                        shadowOf(activity.getApplication()).grantPermissions(permissions);
                        int[] granted = new int[permissions.length];
                        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                        activity.onRequestPermissionsResult(1, permissions, granted);
                        break;
                    case "connect":
                        // Input order is serial number, name, firmware, model; the limit of 4
                        // keeps a model with spaces whole ("Mavic 3"). The manager's order is
                        // serial, model, name, firmware, hence the reordering.
                        String[] drone = rest.split("\\s+", 4);
                        drones.connect(drone[0], drone[3], drone[1], drone[2]);
                        break;
                    case "motors":
                        // Any word other than on turns the motors off.
                        drones.getSession().setMotorsOn(rest.equals("on"));
                        break;
                    case "locate":
                        drones.getSession().locate();
                        break;
                    case "disconnect":
                        drones.disconnect();
                        break;
                    case "engage":
                        // A null result means the executor engaged; otherwise each refusal is
                        // printed.
                        Message[] reasons = executor(rest).engage();
                        for (Message reason : reasons == null ? new Message[0] : reasons) {
                            System.out.println("refused: " + reason.title + ": " + reason.details);
                        }
                        break;
                    case "step":
                        // The form is "step mission 5" or "step mode 5". The seconds must be
                        // whole, since the clock parses them as a long before the executor steps
                        // by them.
                        String[] step = rest.split("\\s+");
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step[1])));
                        executor(step[0]).step(Double.parseDouble(step[1]));
                        break;
                    case "disengage":
                        // Disengages with a fixed message from the user.
                        executor(rest).disengage(new Message("Disengaged by the user", null));
                        break;
                    case "execute":
                        // Throws NullPointerException if no func is loaded, ending run and failing
                        // Host.
                        Evnorix.getInstance().getFuncExecutor().execute();
                        break;
                    case "wait":
                        // Only advances the clock; nothing is stepped.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                        break;
                    default:
                        // "loadPlan {"id":"p1"}" sends that map, and a bare word sends null
                        // arguments.
                        call(words[0], rest.isEmpty() ? null : new JSONObject(rest));
                }
                // Runs whatever the command posted, so its effects are printed before the next
                // line is read.
                shadowOf(Looper.getMainLooper()).idle();
                printShown();
            }
        }

        private Executor executor(String which) {
            // Any word other than mode selects the mission executor.
            return which.equals("mode") ? Evnorix.getInstance().getModeExecutor() : Evnorix.getInstance().getMissionExecutor();
        }

        @SuppressWarnings("unchecked")
        private void call(String method, JSONObject arguments) throws Exception {
            // plain returns Object, hence the unchecked cast; plain(null) stays null.
            activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().call("evnorix", method,
                    (Map<String, Object>) plain(arguments), new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            System.out.println("reply " + method + " " + result);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("reply " + method + " notImplemented");
                        }
                    });
        }

        /** JSON objects become Maps and arrays Lists, as the Flutter codec delivers them. */
        private static Object plain(Object value) throws Exception {
            // Converts recursively, so nested objects and arrays inside arguments also arrive as
            // Maps and Lists.
            if (value instanceof JSONObject) {
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, plain(((JSONObject) value).get(key)));
                }
                return map;
            }
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(plain(((JSONArray) value).get(i)));
                }
                return list;
            }
            // JSONObject.NULL becomes null. Strings, numbers and booleans pass through unchanged.
            return value == JSONObject.NULL ? null : value;
        }

        private void printShown() {
            // Only the latest text is printed, so two toasts raised by one line show as one.
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
            // Drains every activity started since the last line.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + intent + " " + intent.getExtras());
            }
        }

        private void printEvents() throws Exception {
            // Idles every looper so that pending Mixpanel writes land before the database is read.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor events = db.rawQuery("SELECT data FROM events", null)) {
                while (events.moveToNext()) {
                    JSONObject event = new JSONObject(events.getString(0));
                    JSONObject properties = event.getJSONObject("properties");
                    for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Drops Mixpanel's own properties, named with $ or mp_, so only what the
                        // app tracked is printed.
                        if (key.startsWith("$") || key.startsWith("mp_")) {
                            keys.remove();
                        }
                    }
                    System.out.println("mixpanel " + event.getString("event") + " " + properties);
                }
            }
        }
    }
}
