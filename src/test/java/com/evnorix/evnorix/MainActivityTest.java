/*
 * Drives MainActivity under Robolectric through its "evnorix" method channel, with the test
 * playing the Dart side. Each test sends calls with call(), which runs the main looper before it
 * returns, so the Reply already holds any answer the activity posted. Calls the activity makes
 * into Dart are recorded in the dart list that start() installs, and sent() and count() read that
 * list. Drone events are played through the DJIDroneSessionManager held by the Evnorix singleton,
 * and each event must be followed by idle() for its effect to reach Dart. resetEvnorix nulls that
 * singleton after every test, so a kernel, plan or executor from one test cannot leak into the
 * next.
 */
package com.evnorix.evnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evnorix.core.Evnorix;
import com.evnorix.core.kernel.core.Message;
import com.evnorix.core.kernel.core.enums.UnitSystem;
import com.evnorix.dji.DJIDroneSessionManager;
import com.evnorix.dji.ui.DJIDashboardActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import dji.sdk.sdkmanager.DJISDKManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A minimal mission with id m1, name Survey and an estimated time of 600.
     * trackedEventsReachMixpanel expects that 600 back as estimateTotalTime.
     */
    private static final String MISSION = "{\"id\":\"m1\",\"descriptors\":{\"name\":\"Survey\"},\"estimate\":{\"time\":600}}";
    /**
     * The %s takes the executable type, so one body yields a mission with "Mission" or a mode with
     * "Mode". The name Orbit and the coordinate 1.5, 2.5 are what the Dart calls must echo back.
     */
    private static final String FUNC = "{\"executable\":{\"type\":\"%s\",\"descriptors\":{\"name\":\"Orbit\",\"tags\":[\"a\"]},"
            + "\"coordinate\":{\"latitude\":1.5,\"longitude\":2.5},\"content\":{\"id\":\"x\"}}}";
    private MainActivity activity;
    /**
     * Every call the activity makes into Dart, in the order made.
     */
    private final List<MethodCall> dart = new ArrayList<>();

    @Before
    public void start() {
        // setup() runs create, start and resume, so the permission request and the channel exist
        // before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The recorder never answers the result, so the activity's calls into Dart get no reply.
        messenger().setDartHandler((call, result) -> dart.add(call));
    }

    /** The Evnorix singleton outlives a test in Robolectric's sandbox; the next application makes it anew. */
    @After
    public void resetEvnorix() throws Exception {
        // Nulls the private static field by reflection. loadFailuresAreToastedAndAnsweredOnce also
        // calls this partway through to reach the state where loadPlan toasts "Evnorix
        // unregistered!".
        Field instance = Evnorix.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Keys and values alternate, so call("loadPlan", "id", "p1", "plan", MISSION) sends {id: p1,
     * plan: MISSION}. An odd count throws ArrayIndexOutOfBoundsException, and a null value is
     * kept, which updateUserID relies on.
     */
    private Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        // The reply may arrive later; loadPlan answers only when the mission is engaged.
        messenger().call("evnorix", method, arguments, reply);
        // Runs whatever the activity posted to the main looper, so replies and Dart calls it
        // scheduled are visible on return.
        idle();
        return reply;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The arguments of the last call into Dart of the given method. */
    private Object sent(String method) {
        // Starts as "none" rather than null so a test can tell a call never made
        // (createMissionFromFunc in the mode test) from one made with null arguments
        // (updateDroneInfo after disconnect). Later matches overwrite earlier ones, so the last
        // call wins.
        Object arguments = "none";
        for (MethodCall call : dart) {
            if (call.method.equals(method)) {
                arguments = call.arguments;
            }
        }
        return arguments;
    }

    private int count(String method) {
        return (int) dart.stream().filter(call -> call.method.equals(method)).count();
    }

    private DJIDroneSessionManager drones() {
        // The cast holds because EvnorixApplication installs a DJIDroneSessionManager when the
        // application is created.
        return (DJIDroneSessionManager) Evnorix.getInstance().getSessionManager();
    }

    private void connect(String model) {
        // SN1 is the serial number that droneIDIdentifiesOnlyTheDroneWithThatSerialNumber matches
        // against.
        drones().connect("SN1", model, "Air", "01.02");
        idle();
    }

    private void loadPlanOn(String model) {
        // A kernel, a connected drone and a loaded plan p1 are together what the mission and mode
        // executors need before a test engages them.
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        connect(model);
        call("loadPlan", "id", "p1", "plan", MISSION);
    }

    private void grant(String[] permissions, int[] results) {
        // The shadow grant comes before the callback, so any permission check inside it also sees
        // the permissions as granted. Results are passed as given: an all-zero array means every
        // result equals PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(1, permissions, results);
    }

    private String logFolder() {
        // The DJI SDK's log path is expected to point here once registration has run.
        return new File(activity.getFilesDir(), "DJI/log").getPath();
    }

    @Test
    public void startRegistersOnlyOnceEveryPermissionIsGranted() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The activity asks for 11 permissions at start. One denial leaves registration undone, so
        // the log path stays unset until a later all-granted result.
        assertEquals(11, asked.length);
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, asked, results);
        assertNotEquals(logFolder(), DJISDKManager.getInstance().getLogPath());
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        grant(asked, results);
        assertEquals(logFolder(), DJISDKManager.getInstance().getLogPath());
    }

    @Test
    public void startRegistersAtOnceWhenThePermissionsAreGranted() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // A second activity, built after the permissions are granted, requests nothing and
        // registers at once.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(logFolder(), DJISDKManager.getInstance().getLogPath());
    }

    @Test
    public void installKernelAnswersItsVersionOrNull() {
        // No kernel argument, and a kernel JSON without a version, both answer null.
        assertNull(call("installKernel").value);
        assertNull(call("installKernel", "kernel", "{}").value);
        assertEquals("1.2.3", call("installKernel", "kernel", "{\"version\":\"1.2.3\"}").value);
    }

    @Test
    public void unitSystemIsMetricOnlyForMetric() {
        call("updateUnitSystem", "unitSystem", "metric");
        assertEquals(UnitSystem.METRIC, Evnorix.getInstance().getUnitSystem());
        // Any value other than metric, here si, gives imperial.
        call("updateUnitSystem", "unitSystem", "si");
        assertEquals(UnitSystem.IMPERIAL, Evnorix.getInstance().getUnitSystem());
    }

    @Test
    public void userAndDeviceAreIdentifiedAndANullUserIsRandom() {
        // Mixpanel hands back one instance per token, so this instance's distinct ID shows whom
        // the activity identified.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, activity.getString(R.string.mixpanel_token));
        call("updateUserID", "id", "u1");
        call("updateDeviceID", "id", "d1");
        assertEquals("u1", Evnorix.getInstance().getUser().id);
        assertEquals("u1", mixpanel.getDistinctId());
        assertEquals("d1", Evnorix.getInstance().getDevice().id);
        // A null user ID is replaced by a random UUID; the round trip through UUID.fromString
        // proves its form, and Mixpanel stops reporting u1.
        call("updateUserID", "id", null);
        String random = Evnorix.getInstance().getUser().id;
        assertEquals(random, UUID.fromString(random).toString());
        assertNotEquals("u1", mixpanel.getDistinctId());
    }

    /**
     * A null result means engaging was allowed; otherwise the array holds the reasons it was
     * refused.
     */
    private Message[] engageUnder(Object plans) {
        call("updateAccountPlans", "accountPlans", plans);
        call("updateUserAccountPlan", "planID", "basic", "planName", "Basic");
        return Evnorix.getInstance().getMissionExecutor().engage();
    }

    /**
     * Map.of rejects null values, so the inner HashMap is what lets a test set droneModels to
     * null.
     */
    private static Map<String, Object> plan(String key, Object value) {
        Map<String, Object> plan = new HashMap<>();
        plan.put(key, value);
        return Map.of("basic", plan);
    }

    @Test
    public void accountPlanThatDoesNotCoverTheDroneIsToasted() {
        // "air" does not cover a Mavic Mini 2, so selecting the plan toasts at once, without any
        // engage.
        connect("Mavic Mini 2");
        call("updateAccountPlans", "accountPlans", plan("droneModels", List.of("air")));
        call("updateUserAccountPlan", "planID", "basic", "planName", "Basic");
        assertEquals("Drone model not supported: The Basic plan does not cover the Mavic Mini 2.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droneModelRuleAllowsMatchesThatNoExclusionHits() {
        loadPlanOn("Mavic Mini 2");
        // Case is ignored, so MAVIC allows the Mavic Mini 2. A "!" entry excludes, so mavic with
        // !mini refuses. A list of exclusions alone refuses even when none of them hits. An empty
        // list, a null list or no plan at all imposes no rule.
        assertNull(engageUnder(plan("droneModels", List.of("MAVIC"))));
        assertEquals("Drone model not supported", engageUnder(plan("droneModels", List.of("mavic", "!mini")))[0].title);
        assertNotNull(engageUnder(plan("droneModels", List.of("!air"))));
        assertNull(engageUnder(plan("droneModels", List.of())));
        assertNull(engageUnder(plan("droneModels", null)));
        assertNull(engageUnder(Map.of()));
    }

    @Test
    public void previewFeatureTurnsDetailsURLOnAndOff() throws Exception {
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        // Only the boolean true enables preview. With the string "true" below, detailsURL is left
        // out of the loaded copy.
        call("updateAccountPlans", "accountPlans", plan("features", Map.of("preview", true)));
        call("updateUserAccountPlan", "planID", "basic");
        Map<?, ?> loaded = (Map<?, ?>) call("loadMission", "mission", MISSION, "copyID", "c1", "detailsURL", "https://details").value;
        // The copy's content is a JSON string, not a map, so it is parsed before the copy is read.
        assertEquals("https://details", new JSONObject((String) loaded.get("content")).getString("detailsURL"));
        call("updateAccountPlans", "accountPlans", plan("features", Map.of("preview", "true")));
        call("updateUserAccountPlan", "planID", "basic");
        loaded = (Map<?, ?>) call("loadMission", "mission", MISSION, "copyID", "c1", "detailsURL", "https://details").value;
        assertFalse(new JSONObject((String) loaded.get("content")).has("detailsURL"));
    }

    @Test
    public void droneSessionChangesReachDart() throws Exception {
        connect("Mavic 3");
        // Connecting sends the drone info, motors send updateDroneMotors, and both a locate and a
        // refreshDroneInfo call from Dart send the info again. A disconnect sends null, and so
        // does connecting a drone with an empty serial number.
        assertEquals("SN1", new JSONObject((String) sent("updateDroneInfo")).getString("serialNumber"));
        drones().getSession().setMotorsOn(true);
        idle();
        assertEquals(true, sent("updateDroneMotors"));
        drones().getSession().locate();
        idle();
        assertEquals(2, count("updateDroneInfo"));
        call("refreshDroneInfo");
        assertEquals(3, count("updateDroneInfo"));
        drones().disconnect();
        idle();
        assertNull(sent("updateDroneInfo"));
        drones().connect("", "Mavic 3", "Air", "01.02");
        idle();
        assertNull(sent("updateDroneInfo"));
    }

    @Test
    public void droneIDIdentifiesOnlyTheDroneWithThatSerialNumber() {
        connect("Mavic 3");
        // An ID for another serial number is ignored; only the connected SN1 takes its ID.
        call("updateDroneID", "serialNumber", "SN2", "id", "drone-2");
        assertNotEquals("drone-2", drones().getSession().getId());
        call("updateDroneID", "serialNumber", "SN1", "id", "drone-1");
        assertEquals("drone-1", drones().getSession().getId());
    }

    @Test
    public void presentDashboardStartsItWithTheMapKey() {
        // Drains any activity already started, so the next one read is the dashboard.
        shadowOf(activity).getNextStartedActivity();
        call("presentDashboard");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DJIDashboardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.microsoft_credentials_key), started.getStringExtra("mapCredentialsKey"));
    }

    @Test
    public void loadMissionAnswersTheCopyOrAnImmediateNull() throws Exception {
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        // Without a copyID the call is answered at once with null and the mission executor takes
        // m1. With c1, the answer is a copy that keeps the name Survey and whose content carries
        // id c1.
        Reply plain = call("loadMission", "mission", MISSION);
        assertTrue(plain.answered);
        assertNull(plain.value);
        assertEquals("m1", Evnorix.getInstance().getMissionExecutor().id);
        Map<?, ?> copy = (Map<?, ?>) call("loadMission", "mission", MISSION, "copyID", "c1").value;
        assertEquals("Survey", copy.get("name"));
        assertEquals("c1", new JSONObject((String) copy.get("content")).getString("id"));
    }

    @Test
    public void loadPlanAnswersAtEngageAndUpdatesDart() {
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        connect("Mavic 3");
        Reply reply = call("loadPlan", "id", "p1", "plan", MISSION);
        // loadPlan holds its reply until the mission is engaged, then answers with the plan's
        // details.
        assertFalse(reply.answered);
        Evnorix.getInstance().getMissionExecutor().engage();
        idle();
        assertEquals("Survey", ((Map<?, ?>) reply.value).get("name"));
        Evnorix.getInstance().getMissionExecutor().disengage(new Message("Done", null));
        idle();
        List<?> update = (List<?>) sent("updateMission");
        // After disengaging, updateMission carries 13 items: the plan id first and, last, a JSON
        // string that mentions p1.
        assertEquals(13, update.size());
        assertEquals("p1", update.get(0));
        assertTrue(((String) update.get(12)).contains("\"p1\""));
    }

    /** Lets the seconds pass on Robolectric's clock, then the mission executes a step of them. */
    private void stepAfter(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Evnorix.getInstance().getMissionExecutor().step(seconds);
        idle();
    }

    @Test
    public void missionUpdatesAreThrottled() {
        // After 4 seconds nothing is sent. At 5 seconds a first update arrives whose last element
        // is empty. By 60 seconds a second update carries a non-empty last element.
        loadPlanOn("Mavic 3");
        Evnorix.getInstance().getMissionExecutor().engage();
        stepAfter(4);
        assertEquals(0, count("updateMission"));
        stepAfter(1);
        assertEquals("", ((List<?>) sent("updateMission")).get(12));
        stepAfter(55);
        assertEquals(2, count("updateMission"));
        assertNotEquals("", ((List<?>) sent("updateMission")).get(12));
    }

    @Test
    public void droneDisconnectingSendsAFullMissionUpdate() {
        loadPlanOn("Mavic 3");
        Evnorix.getInstance().getMissionExecutor().engage();
        // Disconnecting mid-mission sends an update whose last element is filled, without waiting
        // for the next step.
        drones().disconnect();
        idle();
        assertNotEquals("", ((List<?>) sent("updateMission")).get(12));
    }

    @Test
    public void loadFuncSendsTheMissionItYields() {
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        call("updateUserID", "id", "u1");
        call("loadFunc", "id", "f1", "func", String.format(FUNC, "Mission"), "accountID", "a1", "missionID", "mi", "modeID", "mo");
        Evnorix.getInstance().getFuncExecutor().execute();
        idle();
        List<?> binders = (List<?>) sent("createMissionFromFunc");
        // The binders are account, an empty value, mission, mode, func and user IDs, followed by a
        // map of the func's name and coordinate.
        assertEquals(List.of("a1", "", "mi", "mo", "f1", "u1"), binders.subList(0, 6));
        assertEquals("Orbit", ((Map<?, ?>) binders.get(6)).get("name"));
        assertEquals(Map.of("latitude", 1.5, "longitude", 2.5), ((Map<?, ?>) binders.get(6)).get("coordinate"));
    }

    @Test
    public void loadFuncYieldingAModeSendsIt() {
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        // A Mode func sends createModeFromFunc with taskID t1 second and sends no mission call.
        call("loadFunc", "id", "f1", "func", String.format(FUNC, "Mode"), "accountID", "a1", "missionID", "mi", "modeID", "mo", "taskID", "t1");
        Evnorix.getInstance().getFuncExecutor().execute();
        idle();
        assertEquals("t1", ((List<?>) sent("createModeFromFunc")).get(1));
        assertEquals("none", sent("createMissionFromFunc"));
    }

    @Test
    public void loadFuncWithoutARequiredArgumentLoadsNothing() {
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        // Without modeID the call is still answered, but no func executor is created.
        Reply reply = call("loadFunc", "id", "f1", "func", String.format(FUNC, "Mode"), "accountID", "a1", "missionID", "mi");
        assertTrue(reply.answered);
        assertNull(Evnorix.getInstance().getFuncExecutor());
    }

    @Test
    public void loadModeAnswersWhenLoadedAndUpdatesDartWhileEngaged() {
        loadPlanOn("Mavic 3");
        // loadMode answers at once with the mode's details.
        Map<?, ?> loaded = (Map<?, ?>) call("loadMode", "id", "o1", "mode", "{\"descriptors\":{\"name\":\"Orbit\"}}").value;
        assertEquals("Orbit", loaded.get("name"));
        // Engaging is allowed, and the resulting updateMode has 10 items, with true sixth and an
        // empty last item. A plan that does not cover the Mavic 3 then refuses the mode too.
        assertNull(Evnorix.getInstance().getModeExecutor().engage());
        idle();
        List<?> update = (List<?>) sent("updateMode");
        assertEquals(10, update.size());
        assertEquals(true, update.get(5));
        assertEquals("", update.get(9));
        call("updateAccountPlans", "accountPlans", plan("droneModels", List.of("air")));
        call("updateUserAccountPlan", "planID", "basic", "planName", "Basic");
        assertEquals("Drone model not supported", Evnorix.getInstance().getModeExecutor().engage()[0].title);
    }

    @Test
    public void getLogPathAnswersDJIsLogFolder() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        grant(asked, results);
        assertEquals(logFolder(), call("getLogPath").value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the channel does not know is answered with notImplemented.
        assertTrue(call("launchDrone").notImplemented);
    }

    @Test
    public void loadFailuresAreToastedAndAnsweredOnce() throws Exception {
        // Reply throws on a second success, so every failing or passing load below may answer at
        // most once. Without a kernel, loadMode toasts "Kernel unavailable!".
        call("loadMode", "mode", "{}");
        assertEquals("Unable to load mode: Kernel unavailable!", ShadowToast.getTextOfLatestToast());
        call("loadMission", "mission", MISSION, "copyID", "c1");
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        call("loadMission", "mission", MISSION);
        resetEvnorix();
        call("loadPlan", "plan", MISSION);
        assertEquals("Unable to load plan: Evnorix unregistered!", ShadowToast.getTextOfLatestToast());
        // Sets a session manager on Evnorix as EvnorixApplication does, so connect() can find a
        // DJIDroneSessionManager again.
        Evnorix.getInstance().setSessionManager(new DJIDroneSessionManager());
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        connect("Mavic 3");
        call("loadMission", "mission", MISSION);
        Evnorix.getInstance().getMissionExecutor().engage();
        idle();
    }

    @Test
    public void trackedEventsReachMixpanel() throws Exception {
        call("installKernel", "kernel", "{\"version\":\"1.2.3\"}");
        call("updateUserID", "id", "u1");
        call("loadMission", "mission", MISSION);
        // Every looper is idled, not only the main one, so work queued elsewhere, such as Mixpanel
        // storing its events, finishes before the database is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        Map<String, JSONObject> events = new HashMap<>();
        // Reads Mixpanel's stored events. A later event of the same name replaces an earlier one
        // in the map.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT data FROM events", null)) {
            while (rows.moveToNext()) {
                JSONObject event = new JSONObject(rows.getString(0));
                events.put(event.getString("event"), event.getJSONObject("properties"));
            }
        }
        assertEquals("m1", events.get("Evnorix - onMissionLoaded").getString("missionID"));
        assertEquals("u1", events.get("Evnorix - onMissionLoaded").getString("userID"));
        assertEquals(600, events.get("MissionExecutor - onMissionEstimated").getInt("estimateTotalTime"));
    }

    private static class Reply implements MethodChannel.Result {
        private boolean answered;
        private boolean notImplemented;
        private Object value;

        @Override
        public void success(Object result) {
            // A second answer throws, which fails the test on any handler that replies twice.
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered = true;
            value = result;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
