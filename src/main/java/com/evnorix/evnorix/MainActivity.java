/*
 * Connects a Flutter UI to the Evnorix drone SDK through one method channel. Dart calls install
 * the kernel, set user, device, unit system and account plan, and load missions, plans, funcs and
 * modes. SDK callbacks then push results back over the same channel. Some load calls keep the
 * channel's Result reply in a field and answer it later from onMissionLoaded, onMissionEngaging or
 * onModeLoaded, not at once. Running missions and modes send throttled progress lists through
 * updateMission and updateMode, with full content about once a minute and on disengage. Account
 * plan data from Dart drives the drone model check and whether detail URLs are passed on, and
 * Mixpanel events are tracked throughout.
 */
package com.evnorix.evnorix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evnorix.core.CameraFile;
import com.evnorix.core.Device;
import com.evnorix.core.DroneSession;
import com.evnorix.core.DroneSessionManager;
import com.evnorix.core.Evnorix;
import com.evnorix.core.Executor;
import com.evnorix.core.FuncExecutor;
import com.evnorix.core.MissionExecutor;
import com.evnorix.core.ModeExecutor;
import com.evnorix.core.User;
import com.evnorix.core.Version;
import com.evnorix.core.command.CommandError;
import com.evnorix.core.kernel.command.Command;
import com.evnorix.core.kernel.core.CameraFocusCalibration;
import com.evnorix.core.kernel.core.Descriptors;
import com.evnorix.core.kernel.core.GeoCoordinate;
import com.evnorix.core.kernel.core.Message;
import com.evnorix.core.kernel.core.enums.UnitSystem;
import com.evnorix.core.ui.EvnorixUI;
import com.evnorix.dji.DJIDroneSessionManager;
import com.evnorix.dji.ui.DJIDashboardActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import dji.sdk.sdkmanager.DJISDKManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the SDK listener interfaces itself, so it passes `this` to each load
 * call and to Evnorix.addListener. Every executor callback therefore lands here and shares the
 * reply, timer and identity fields below.
 */
public class MainActivity extends FlutterActivity implements Evnorix.Listener, MissionExecutor.Listener, FuncExecutor.Listener, ModeExecutor.Listener {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Plugins are registered before the channel is created. platformChannel stays null until
        // this runs, which is why every outgoing call below checks it for null and drops the
        // update if it is still null.
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // CHANNEL is the name the Dart side must use. Both incoming calls and outgoing
        // invokeMethod calls use this single channel.
        platformChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // Each branch must answer `result` exactly once. The branches that return early hand
        // `result` to a field, and a listener callback answers it later.
        platformChannel.setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case "installKernel":
                            String kernel = call.argument("kernel");
                            Version kernelVersion = null;
                            if (kernel != null) {
                                try {
                                    // Returns the installed kernel's version. Any exception is
                                    // logged and leaves kernelVersion null, so Dart gets null
                                    // rather than an error.
                                    kernelVersion = Evnorix.getInstance().installKernel(kernel);
                                }
                                catch (Exception e) {
                                    Log.e(TAG, "Unable to install kernel: " + e.getMessage());
                                }
                            }
                            // Dart receives null in two cases: when no kernel argument was sent,
                            // and when installation failed.
                            result.success(kernelVersion == null ? null : kernelVersion.toString());
                            break;
                        case "updateUnitSystem":
                            final String unitSystem = call.argument("unitSystem");
                            if (unitSystem != null) {
                                // Any value other than "metric" selects imperial, so an unknown
                                // string also becomes imperial. A null argument leaves the current
                                // unit system unchanged.
                                Evnorix.getInstance().setUnitSystem(unitSystem.equals("metric") ? UnitSystem.METRIC : UnitSystem.IMPERIAL);
                            }
                            result.success(null);
                            break;
                        case "updateAccountPlans":
                            // The map is keyed by plan ID. Each entry is read later for its
                            // "droneModels" list and its "features" map.
                            this.accountPlans = call.argument("accountPlans");
                            result.success(null);
                            break;
                        case "updateUserAccountPlan":
                            this.userAccountPlanID = call.argument("planID");
                            this.userAccountPlanName = call.argument("planName");
                            // validateDroneModel(true) is called first, so a connected drone that
                            // the new plan does not allow is reported by a toast right away.
                            // applyAccountFeatures then recomputes missionDetailsEnabled for the
                            // new plan.
                            validateDroneModel(true);
                            applyAccountFeatures();
                            result.success(null);
                            break;
                        case "updateUserID":
                            String userID = call.argument("id");
                            // A null ID is treated as a sign-out. A random UUID replaces the ID
                            // and Mixpanel's identity is reset, so the SDK is still given a User.
                            if (userID == null) {
                                this.userID = UUID.randomUUID().toString();
                                mixpanel.reset();
                            } else {
                                this.userID = userID;
                                mixpanel.identify(userID);
                            }
                            Evnorix.getInstance().identifyUser(new User(this.userID));
                            result.success(null);
                            break;
                        case "updateDeviceID":
                            String deviceID = call.argument("id");
                            // The field is stored even when it is null, and analytics then record
                            // "unknown". The SDK is told of the device only when an ID is present.
                            this.deviceID = deviceID;
                            if (deviceID != null) {
                                Evnorix.getInstance().identifyDevice(new Device(deviceID));
                            }
                            result.success(null);
                            break;
                        case "updateDroneID":
                            DroneSession session = Evnorix.getInstance().getSessionManager().getSession();
                            String droneSerialNumber = call.argument("serialNumber");
                            String droneID = call.argument("id");
                            // The ID is applied only when the serial number matches the session
                            // connected now. An ID meant for a drone that has since disconnected
                            // or been replaced is ignored.
                            if (session != null && droneSerialNumber != null && droneID != null && session.getSerialNumber().equals(droneSerialNumber)) {
                                session.identify(droneID);
                            }
                            result.success(null);
                            break;
                        case "refreshDroneInfo":
                            updateDroneInfo();
                            result.success(null);
                            break;
                        case "presentDashboard":
                            Intent intent = new Intent(getBaseContext(), DJIDashboardActivity.class);
                            intent.putExtra("mapCredentialsKey", getResources().getString(R.string.microsoft_credentials_key));
                            // The dashboard receives the map credentials key from string resources
                            // as an extra. It is started with the DASHBOARD request code.
                            startActivityIfNeeded(intent, RequestCodes.DASHBOARD);
                            result.success(null);
                            break;
                        case "loadMission":
                            String mission = call.argument("mission");
                            if (mission != null) {
                                try {
                                    String copyID = call.argument("copyID");
                                    String missionDetailsURL = null;
                                    // A details URL is forwarded only when the current account
                                    // plan enables the "preview" feature. Otherwise the loader
                                    // gets null.
                                    if (missionDetailsEnabled) {
                                        missionDetailsURL = call.argument("detailsURL");
                                    }
                                    // With a copy ID, the reply is kept and later answered by
                                    // onMissionLoaded with the mission name and content. A plain
                                    // load falls through and replies null at once, and it leaves
                                    // no reply for onMissionLoaded to answer.
                                    if (copyID != null) {
                                        this.loadMissionResult = result;
                                        Evnorix.getInstance().loadMissionCopy(copyID, mission, this, missionDetailsURL, this::showToast);
                                        return;
                                    }
                                    Evnorix.getInstance().loadMission(mission, this, missionDetailsURL, this::showToast);
                                }
                                catch (Evnorix.UnregisteredException | Evnorix.KernelUnavailableException e) {
                                    // On failure the field is cleared, so a later onMissionLoaded
                                    // cannot answer this reply. The reply is then answered with
                                    // null at the end of the branch.
                                    this.loadMissionResult = null;
                                    showToastLoadException("mission", e);
                                }
                            }
                            result.success(null);
                            break;
                        case "loadPlan":
                            // A reply kept from an earlier load that has not engaged is answered
                            // with null and cleared, so that call does not wait forever and no
                            // later engage answers it.
                            if (this.loadPlanResult != null) {
                                this.loadPlanResult.success(null);
                            }
                            this.loadPlanResult = null;
                            String id = call.argument("id");
                            String plan = call.argument("plan");
                            // A missing "verification" argument arrives as null and is treated as
                            // false in the loadPlan call.
                            Boolean verification = call.argument("verification");
                            if (plan != null) {
                                try {
                                    // The reply is stored before loadPlan is called, so it is
                                    // already in place for onMissionEngaging. Dart's loadPlan call
                                    // therefore completes only once the plan starts engaging, or
                                    // when it is superseded by the next loadPlan.
                                    this.loadPlanResult = result;
                                    String planDetailsURL = null;
                                    if (missionDetailsEnabled) {
                                        planDetailsURL = call.argument("detailsURL");
                                    }
                                    Evnorix.getInstance().loadPlan(id, plan, verification != null && verification, this, planDetailsURL, this::showToast);
                                    return;
                                }
                                catch (Evnorix.UnregisteredException | Evnorix.KernelUnavailableException e) {
                                    this.loadPlanResult = null;
                                    showToastLoadException("plan", e);
                                }
                            }
                            result.success(null);
                            break;
                        case "loadFunc":
                            id = call.argument("id");
                            String func = call.argument("func");
                            String accountID = call.argument("accountID");
                            String missionID = call.argument("missionID");
                            String modeID = call.argument("modeID");
                            String taskID = call.argument("taskID");
                            // taskID is optional and all other arguments are required. If any
                            // required one is missing, nothing is loaded and Dart still gets a
                            // null reply.
                            if (id != null && func != null && accountID != null && missionID != null && modeID != null) {
                                try {
                                    // The metadata object travels with the executor and is cast
                                    // back in onFuncExecuted to build the arguments for
                                    // createMissionFromFunc or createModeFromFunc.
                                    Evnorix.getInstance().loadFunc(id, func, missionID, modeID, new FuncExecutorMetadata(accountID, call.argument("accountPlan"), taskID), this, this::showToast);
                                }
                                catch (Evnorix.UnregisteredException | Evnorix.KernelUnavailableException e) {
                                    showToastLoadException("function", e);
                                }
                            }
                            result.success(null);
                            break;
                        case "loadMode":
                            id = call.argument("id");
                            String modeString = call.argument("mode");
                            if (modeString != null) {
                                try {
                                    // The reply is answered by onModeLoaded with the mode name and
                                    // serialized content. The id argument is not null-checked
                                    // here, unlike in loadFunc.
                                    this.loadModeResult = result;
                                    Evnorix.getInstance().loadMode(id, new ModeExecutorMetadata(call.argument("accountID"), call.argument("accountPlan"), call.argument("taskID")), modeString, this, this::showToast);
                                    return;
                                }
                                catch (Evnorix.UnregisteredException | Evnorix.KernelUnavailableException e) {
                                    this.loadModeResult = null;
                                    // The reply field is cleared so onModeLoaded will not answer a
                                    // call that has already been answered with null below.
                                    showToastLoadException("mode", e);
                                }
                            }
                            result.success(null);
                            break;
                        case "getLogPath":
                            // The log path comes straight from the DJI SDK.
                            result.success(DJISDKManager.getInstance().getLogPath());
                            break;
                        default:
                            // Method names not handled above get Flutter's not-implemented
                            // response, so the Dart side sees a MissingPluginException.
                            result.notImplemented();
                            break;
                    }
                }
        );
    }

    /**
     * Turns a load failure into a log line and a long toast. For example, a plan load that fails
     * with KernelUnavailableException shows "Unable to load plan: Kernel unavailable!".
     */
    private void showToastLoadException(String executableName, Exception e) {
        String detail;
        if (e instanceof Evnorix.KernelUnavailableException) {
            detail = "Kernel unavailable!";
        }
        else if (e instanceof Evnorix.UnregisteredException) {
            detail = "Evnorix unregistered!";
        }
        else {
            detail = "unknown error.";
        }
        String errorMsg = "Unable to load " + executableName + ": " + detail;
        Log.e(TAG, errorMsg);
        showToast(errorMsg);
    }

    protected void onDestroy() {
        // Flushing sends Mixpanel events still queued in memory before the activity is torn down.
        mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public void onRegistered(String error) {
    }

    /**
     * Log tag shared by every Log.e call in this class.
     */
    private static final String TAG = Evnorix.class.getCanonicalName();
    /**
     * Each entry is checked in onCreate. DJI registration starts only once none of them is
     * missing.
     */
    private static final String[] REQUIRED_PERMISSION_LIST = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.VIBRATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * Request codes that tell this activity's permission and dashboard results apart.
     */
    private class RequestCodes {
        final static int REQUEST_PERMISSION = 1;
        final static int DASHBOARD = 2;
    }

    private static final String CHANNEL = "evnorix";
    /**
     * Filled by checkAndRequestPermissions and shrunk as grants arrive in
     * onRequestPermissionsResult. An empty list is the signal to register with DJI.
     */
    private List<String> missingPermission = new ArrayList<>();
    private MixpanelAPI mixpanel;
    private String userID;
    private String deviceID;
    private MethodChannel platformChannel;
    /**
     * Times of the last updateMission and updateMode sends, in milliseconds stored as doubles.
     * They start at construction time, so the first full content send waits a minute unless
     * onMissionEngaging or a disengage resets the timer.
     */
    private double lastUpdateMissionMillis = System.currentTimeMillis();
    private double lastUpdateMissionContentMillis = System.currentTimeMillis();
    private double lastUpdateModeMillis = System.currentTimeMillis();
    private double lastUpdateModeContentMillis = System.currentTimeMillis();
    /**
     * Null until Dart calls updateAccountPlans. Readers cast into it inside try blocks, so a null
     * map counts as no restriction and no features.
     */
    private Map<String, Object> accountPlans;
    private String userAccountPlanID;
    private String userAccountPlanName;
    /**
     * Set only by applyAccountFeatures. It decides whether loads receive a details URL.
     */
    private boolean missionDetailsEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permissions are checked before anything else. If they are already granted, DJI
        // registration starts from here. Mixpanel is created next, so it exists before any session
        // callback can track an event.
        checkAndRequestPermissions();
        mixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel_token));
        EvnorixUI.initialize(this);
        Evnorix.getInstance().addListener(this);
        // Every opened session gets its own listener. That listener reports drone info, motor
        // state and the model check to Dart and Mixpanel.
        Evnorix.getInstance().getSessionManager().addListener(new DroneSessionManager.Listener() {
            @Override
            public void onOpened(DroneSession session) {
                session.addListener(new DroneSession.Listener() {
                    @Override
                    public void onInitialized(DroneSession session) {
                        // On initialization Dart first gets the drone info, then the event is
                        // tracked, then validateDroneModel(true) shows a toast if the account plan
                        // does not allow this model.
                        updateDroneInfo();

                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("droneID", session.getId());
                            // Null session fields are recorded as "unknown", so each event carries
                            // the same property keys.
                            properties.put("serialNumber", session.getSerialNumber() == null ? "unknown" : session.getSerialNumber());
                            properties.put("name", session.getName() == null ? "unknown" : session.getName());
                            properties.put("model", session.getModel() == null ? "unknown" : session.getModel());
                            properties.put("firmwarePackageVersion", session.getFirmwarePackageVersion() != null ? session.getFirmwarePackageVersion() : "unknown");
                            mixpanel.track("DroneSession - onDroneStateInitialized", properties);
                        } catch (JSONException ignored) {
                        }

                        validateDroneModel(true);
                    }

                    @Override
                    public void onLocated(DroneSession session) {
                        updateDroneInfo();
                    }

                    @Override
                    public void onMotorsChanged(DroneSession session, boolean value) {
                        // Session callbacks may arrive off the main thread. Flutter channel calls
                        // must run on the platform thread, so the motor state is posted to the
                        // main looper first.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (platformChannel == null) {
                                return;
                            }

                            platformChannel.invokeMethod("updateDroneMotors", value);
                        });
                    }

                    @Override
                    public void onCommandExecuted(DroneSession session, Command command) {
                    }

                    @Override
                    public void onCommandFinished(DroneSession session, Command command, CommandError error) {
                    }

                    @Override
                    public void onVideoFeedSourceUpdated(DroneSession session, Integer channel) {
                    }

                    @Override
                    public void onCameraFileGenerated(DroneSession droneSession, CameraFile cameraFile) {
                    }
                });
                

                // Tracked after the session listener is attached, once for each opened session.
                mixpanel.track("DroneSessionManager - onSessionOpened");
            }

            @Override
            public void onClosed(DroneSession session) {
                // Drone info is refreshed after the close. It reports whatever session the manager
                // holds by the time the posted task runs, and null when there is none.
                updateDroneInfo();

                try {
                    JSONObject properties = new JSONObject();
                    // Session length in seconds. For example, a session opened 90,500 ms earlier
                    // is recorded as 90.5.
                    properties.put("duration", (System.currentTimeMillis() - session.getOpened().getTime()) / 1000.0);
                    mixpanel.track("DroneSessionManager - onSessionClosed", properties);
                } catch (JSONException ignored) {
                }
            }
        });
    }

    private void updateDroneInfo() {
        // Posted to the main looper because callers include SDK callbacks on other threads. The
        // session is read only when the task runs, so it reflects the latest state rather than the
        // state at call time.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (platformChannel == null) {
                    return;
                }

                DroneSession session = Evnorix.getInstance().getSessionManager().getSession();
                // Dart gets the session JSON only when a session exists and has a non-empty serial
                // number, and null otherwise. A JSONException drops this update silently.
                String value = session != null && session.getSerialNumber() != null && !session.getSerialNumber().isEmpty() ? Evnorix.getDroneSessionAsJSON(session, false).toString() : null;
                platformChannel.invokeMethod("updateDroneInfo", value);
            }
            catch (JSONException ignored) {
            }
        });
    }

    /**
     * Checks the connected drone's model against the current plan's "droneModels" list. It returns
     * null when the model is allowed or cannot be judged, because there is no session, no model,
     * no plan data or an empty list. With toast true, a refusal is shown as a toast and null is
     * still returned. With toast false, the refusal Message is returned for the engage checks.
     */
    private Message validateDroneModel(boolean toast) {
        DroneSession droneSession = Evnorix.getInstance().getSessionManager().getSession();
        if (droneSession == null) {
            return null;
        }

        String droneModel = droneSession.getModel();
        if (droneModel == null) {
            return null;
        }

        List<String> droneModels;
        try {
            // A null accountPlans map, an unknown plan ID or entries of the wrong type throw. The
            // catch below turns that into null, meaning no restriction.
            droneModels = (List<String>)((Map<String, Object>)accountPlans.get(userAccountPlanID)).get("droneModels");
            if (droneModels == null) {
                return null;
            }

            if (droneModels.isEmpty()) {
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }

        boolean include = false;
        boolean exclude = false;

        // Entries starting with "!" name models that are excluded from the plan
        for (String supported : droneModels) {
            // Matching is a case-insensitive substring test. For example, with ["mavic", "!mavic
            // mini"] the model "Mavic Mini 2" matches both entries, so it is included and excluded
            // and therefore refused, while "Mavic 2 Pro" is only included and allowed. A list
            // holding only "!" entries never sets include, so every model is refused.
            if (supported.startsWith("!")) {
                if (droneModel.toLowerCase().contains(supported.toLowerCase().substring(1))) {
                    exclude = true;
                }
                continue;
            }
            if (droneModel.toLowerCase().contains(supported.toLowerCase())) {
                include = true;
            }
        }

        // A model is allowed only when at least one entry includes it and no "!" entry excludes
        // it.
        if (include && !exclude) {
            return null;
        }

        try {
            JSONObject properties = new JSONObject();
            properties.put("model", droneModel);
            properties.put("plan", userAccountPlanID);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            // Each refusal is tracked with the model, plan, user and device before the message is
            // built.
            mixpanel.track("Evnorix - Drone model not supported", properties);
        } catch (JSONException ignored) {
        }

        // The title and details come from string resources. The details are formatted with the
        // plan name and the drone model.
        Message message = new Message(getResources().getString(R.string.AppDelegate_validate_drone_model_title),
                getResources().getString(R.string.AppDelegate_validate_drone_model_details, userAccountPlanName, droneModel));

        if (toast) {
            showToast(message.title + ": " + message.details);
            return null;
        }

        return message;
    }

    /**
     * Resetting to false first means switching to a plan without the preview feature turns details
     * off. Missing plans, missing features or wrong types fall into the empty catch and leave the
     * value false.
     */
    private void applyAccountFeatures() {
        missionDetailsEnabled = false;

        try {
            Object preview = ((Map<String, Object>)((Map<String, Object>)accountPlans.get(userAccountPlanID)).get("features")).get("preview");
            // Only a Boolean true enables details. A string such as "true" does not count.
            if (preview != null && preview.equals(true)) {
                missionDetailsEnabled = true;
            }
        }
        catch (Exception e) {
        }
    }

    private void checkAndRequestPermissions() {
        for (String eachPermission : REQUIRED_PERMISSION_LIST) {
            if (ContextCompat.checkSelfPermission(this, eachPermission) != PackageManager.PERMISSION_GRANTED) {
                missingPermission.add(eachPermission);
            }
        }
        // When nothing is missing, DJI registration starts at once through the session manager,
        // which this cast assumes is the DJI implementation.
        if (missingPermission.isEmpty()) {
            ((DJIDroneSessionManager) Evnorix.getInstance().getSessionManager()).register(getApplicationContext());
        } else {
            // Only the missing permissions are requested. The answer arrives in
            // onRequestPermissionsResult, which finishes the registration.
            ActivityCompat.requestPermissions(this,
                    missingPermission.toArray(new String[missingPermission.size()]),
                    RequestCodes.REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCodes.REQUEST_PERMISSION) {
            // Granted entries are removed from missingPermission. A denied permission stays in the
            // list, so registration does not start from this callback.
            for (int i = grantResults.length - 1; i >= 0; i--) {
                // Permission granted by the user
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Remove the permission from the missing permission
                    missingPermission.remove(permissions[i]);
                }
            }
        }
        // Once all permissions are granted, start the registration
        if (missingPermission.isEmpty()) {
            ((DJIDroneSessionManager) Evnorix.getInstance().getSessionManager()).register(getApplicationContext());
        }
    }

    /**
     *
     * EVNORIX EXECUTORS
     */

    private MethodChannel.Result loadMissionResult;
    /**
     * These pending replies, loadMissionResult and loadPlanResult, hold a Dart call that is still
     * waiting. Each is answered once and cleared before its serialization runs, so a second event
     * cannot answer the same reply again.
     */
    private MethodChannel.Result loadPlanResult;

    @Override
    public void onMissionLoaded(MissionExecutor executor) {
        // The reply exists only for loads started with a copy ID. Content is serialized
        // asynchronously, and the reply is posted back to the main thread with the mission name
        // and content.
        MethodChannel.Result result = loadMissionResult;
        if (result != null) {
            loadMissionResult = null;
            executor.getMissionSerialized(mission -> {
                Map<String, Object> missionMap = new HashMap<>();
                missionMap.put("name", executor.descriptors.name);
                missionMap.put("content", mission);
                new Handler(Looper.getMainLooper()).post(() ->
                        result.success(missionMap)
                );
            });
        }

        try {
            JSONObject properties = new JSONObject();
            // Every load is tracked, whether or not a Dart reply was waiting.
            properties.put("missionID", executor.id);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            mixpanel.track("Evnorix - onMissionLoaded", properties);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onMissionUnloaded(MissionExecutor executor) {

    }

    @Override
    public void onMissionEstimating(MissionExecutor executor) {

    }

    @Override
    public void onMissionEstimated(MissionExecutor executor, MissionExecutor.Estimate estimate) {
        try {
            JSONObject properties = new JSONObject();
            // Only the estimated total time is recorded for this event.
            properties.put("estimateTotalTime", estimate.time);
            mixpanel.track("MissionExecutor - onMissionEstimated", properties);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public Message[] missionEngageDisallowedReasons(MissionExecutor executor) {
        // The model check is run without a toast, so the refusal comes back as a message that
        // blocks engagement. Null means this activity has no objection.
        final Message disallowedReason = validateDroneModel(false);
        if (disallowedReason != null) {
            return new Message[]{disallowedReason};
        }

        return null;
    }

    @Override
    public void onMissionEngaging(MissionExecutor executor) {
        // Answers a pending loadPlan reply with the mission name and content once engagement
        // begins. Both mission timers are reset so throttling counts from this moment.
        MethodChannel.Result result = loadPlanResult;
        if (result != null) {
            loadPlanResult = null;

            lastUpdateMissionContentMillis = lastUpdateMissionMillis = System.currentTimeMillis();
            executor.getMissionSerialized(mission -> {
                Map<String, Object> missionMap = new HashMap<>();
                missionMap.put("name", executor.descriptors.name);
                missionMap.put("content", mission);
                new Handler(Looper.getMainLooper()).post(() -> result.success(missionMap));
            });
        }
    }

    @Override
    public void onMissionEngaged(MissionExecutor executor, Executor.Engagement engagement) {
        MissionExecutor.Estimate estimate = executor.getEstimate();
        // A missing estimate is recorded as zero.
        double totalTime = estimate != null ? estimate.time : 0;

        try {
            JSONObject properties = new JSONObject();
            properties.put("missionID", executor.id);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            properties.put("droneID", engagement.droneSession.getId());
            properties.put("droneModel", engagement.droneSession.getModel() == null ? "" : engagement.droneSession.getModel());
            properties.put("executionEngine", engagement.getExecutionEngineRaw());
            properties.put("status", executor.getStatusRaw());
            properties.put("estimateTotalTime", totalTime);
            properties.put("engagementCount", executor.getEngagementCount());
            properties.put("timeElapsed", executor.getEngagementsTimeElapsed());
            mixpanel.track("MissionExecutor - onMissionEngaged", properties);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onMissionExecuted(MissionExecutor executor, Executor.Engagement engagement) {
        // The full content check comes first, so a due content send also resets the light timer.
        // For example, 65 s since the last content send gives a full update; 7 s since any send
        // but 30 s since content gives a light one; 3 s since any send gives nothing.
        if ((System.currentTimeMillis() - lastUpdateMissionContentMillis) >= (60.0 * 1000)) {
            updateMission(executor, engagement, true);
        }
        else if ((System.currentTimeMillis() - lastUpdateMissionMillis) >= (5.0 * 1000)) {
            updateMission(executor, engagement, false);
        }
    }

    @Override
    public void onMissionDisengaged(MissionExecutor executor, Executor.Engagement engagement, Message message) {
        // A full update with content is sent on every disengage, so Dart ends up with the final
        // state before the analytics event is tracked.
        updateMission(executor, engagement, true);

        MissionExecutor.Estimate estimate = executor.getEstimate();
        double totalTime = estimate != null ? estimate.time : 0;

        try {
            JSONObject properties = new JSONObject();
            properties.put("missionID", executor.id);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            properties.put("droneID", engagement.droneSession.getId());
            properties.put("droneModel", engagement.droneSession.getModel() == null ? "" : engagement.droneSession.getModel());
            properties.put("executionEngine", engagement.getExecutionEngineRaw());
            properties.put("status", executor.getStatusRaw());
            properties.put("engagementCount", executor.getEngagementCount());
            properties.put("estimateTotalTime", totalTime);
            properties.put("timeElapsed", executor.getEngagementsTimeElapsed());
            properties.put("reasonTitle", message.title);
            properties.put("reasonDetails", message.details == null ? "" : message.details);
            mixpanel.track("MissionExecutor - onMissionDisengaged", properties);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onMissionUpdatedDisconnected(MissionExecutor executor, Executor.Engagement engagement) {
        // Forced full update when the mission changes while disconnected, followed by analytics.
        updateMission(executor, engagement, true);

        try {
            JSONObject properties = new JSONObject();
            properties.put("missionID", executor.id);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            properties.put("droneID", engagement.droneSession.getId());
            properties.put("droneModel", engagement.droneSession.getModel() == null ? "" : engagement.droneSession.getModel());
            properties.put("executionEngine", engagement.getExecutionEngineRaw());
            properties.put("status", executor.getStatusRaw());
            properties.put("engagementCount", executor.getEngagementCount());
            properties.put("timeElapsed", executor.getEngagementsTimeElapsed());
            mixpanel.track("MissionExecutor - onMissionUpdatedDisconnected", properties);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sends Dart a positional list of 13 values that Dart reads by index: executor ID, user ID,
     * device ID, drone ID, kernel version, engaged flag, status, estimated time, progress, elapsed
     * time, serialized device, serialized drone and mission content. Changing the order or the
     * count breaks the Dart reader.
     */
    private void updateMission(MissionExecutor executor, Executor.Engagement engagement, boolean updateContent) {
        // The timers are updated when the send is started, not when it is delivered, so an async
        // content send still counts against the throttle at once.
        lastUpdateMissionMillis = System.currentTimeMillis();
        if (updateContent) {
            lastUpdateMissionContentMillis = lastUpdateMissionMillis;
        }

        MissionExecutor.Estimate estimate = executor.getEstimate();
        double estimatedTime = estimate != null ? estimate.time : 0;
        double executionDuration = executor.getExecutionDuration();
        Version version = Evnorix.getInstance().getKernelVersion();
        String kernelVersion = version != null ? version.toString() : "";

        List<Object> updates = new ArrayList<>();

        updates.add(executor.id);
        updates.add(userID == null ? "" : userID);
        updates.add(deviceID == null ? "" : deviceID);
        updates.add(engagement.droneSession.getId());
        updates.add(kernelVersion);
        updates.add(executor.isEngaged());
        updates.add(executor.getStatusRaw());
        updates.add(estimatedTime);
        // Progress is the ratio of execution time to the estimate. For example, 120 s executed of
        // a 480 s estimate gives 0.25. A zero or missing estimate sends 0 instead of dividing by
        // zero.
        updates.add(estimatedTime > 0 ? executionDuration / estimatedTime : 0);
        updates.add(executor.getEngagementsTimeElapsed());
        updates.add(executor.getDeviceSerialized());
        updates.add(executor.getDroneSerialized());

        if (!updateContent) {
            // An empty string fills the content slot so a light update has the same length as a
            // full one.
            updates.add("");
            new Handler(Looper.getMainLooper()).post(() -> {
                if (platformChannel == null) {
                    return;
                }

                platformChannel.invokeMethod("updateMission", updates);
            });
            return;
        }

        // Content comes back asynchronously and is appended as the last element. Only then is the
        // list posted to the main thread.
        executor.getMissionSerialized(missionSerialized -> {
            updates.add(missionSerialized);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (platformChannel == null) {
                    return;
                }

                platformChannel.invokeMethod("updateMission", updates);
            });
        });
    }

    @Override
    public void onFuncLoaded(FuncExecutor executor) {
        try {
            JSONObject properties = new JSONObject();
            // Tracked for every func load. Nothing is sent to Dart at this point.
            properties.put("funcID", executor.id);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            mixpanel.track("Evnorix - onFuncLoaded", properties);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onFuncUnloaded(FuncExecutor executor) {
    }

    @Override
    public void onFuncInputsChanged(FuncExecutor executor) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFuncExecuted(FuncExecutor executor) {
        if (platformChannel == null) {
            return;
        }

        String executableType = executor.getExecutableType();
        if (executableType == null) {
            return;
        }

        Log.e(TAG, "Evnorix onFuncExecuted: " + executableType);

        Descriptors descriptors = executor.getExecutableDescriptors();
        GeoCoordinate coordinate = executor.getExecutableCoordinate();
        String content = executor.getExecutableSerialized();
        // Each missing part is logged separately, so the log shows which one stopped the
        // conversion.
        if (descriptors == null
                || coordinate == null
                || content == null) {
            Log.e(TAG,"Evnorix descriptors " + (descriptors == null));
            Log.e(TAG,"Evnorix coordinate " + (coordinate == null));
            Log.e(TAG,"Evnorix content " + (content == null));

            return;
        }

        Map<String, Object> descriptorsMap = new HashMap<>();
        // Null names and descriptions become empty strings, and null tags become an empty list, so
        // Dart always gets the same keys.
        descriptorsMap.put("name", descriptors.name == null ? "" : descriptors.name);
        descriptorsMap.put("description", descriptors.description == null ? "" : descriptors.description);
        List<String> tags = new ArrayList<>();
        if (descriptors.tags != null) {
            for (String tag : descriptors.tags) {
                tags.add(tag);
            }
        }
        descriptorsMap.put("tags", tags);

        Map<String, Object> coordinateMap = new HashMap<>();
        coordinateMap.put("latitude",coordinate.latitude);
        coordinateMap.put("longitude", coordinate.longitude);
        descriptorsMap.put("coordinate", coordinateMap);
        descriptorsMap.put("content", content);

        // A positional list of seven values for Dart: account ID, task ID or an empty string,
        // mission ID, mode ID, func ID, user ID and the descriptors map. The order must match the
        // Dart handler.
        List<Object> templateBinders = new ArrayList<>();
        // The cast holds for funcs loaded through loadFunc above, which always attach a
        // FuncExecutorMetadata.
        FuncExecutorMetadata metadata = (FuncExecutorMetadata)executor.metadata;
        templateBinders.add(metadata.accountID);
        templateBinders.add(metadata.taskID == null ? "" : metadata.taskID);
        templateBinders.add(executor.missionID);
        templateBinders.add(executor.modeID);
        templateBinders.add(executor.id);
        templateBinders.add(userID == null ? "" : userID);
        templateBinders.add(descriptorsMap);

        new Handler(Looper.getMainLooper()).post(() -> {
            if (this.platformChannel == null) {
                return;
            }

            // Only "Mission" and "Mode" output types reach Dart. Any other type is dropped after
            // the checks above.
            if ("Mission".equals(executableType)) {
                Log.e(TAG,"Evnorix Mission");
                this.platformChannel.invokeMethod("createMissionFromFunc", templateBinders);
            }
            else if ("Mode".equals(executableType)) {
                Log.e(TAG,"Evnorix Mode");
                this.platformChannel.invokeMethod("createModeFromFunc", templateBinders);
            }
        });
    }

    @Override
    public void onCameraFocusCalibrationRequested(CameraFocusCalibration calibration) {
    }

    @Override
    public void onCameraFocusCalibrationUpdated(CameraFocusCalibration calibration) {
    }

  /**
     *
     * MODE EXECUTORS
     */

    private MethodChannel.Result loadModeResult;

    @Override
    public void onModeLoaded(ModeExecutor executor) {
        // Answers the pending loadMode reply once with the mode name and serialized content. The
        // content is serialized asynchronously, and the reply is posted to the main thread.
        MethodChannel.Result result = loadModeResult;
        if (result != null) {
            loadModeResult = null;
            executor.getExecutableSerialized(mode -> {
                Map<String, Object> modeMap = new HashMap<>();
                modeMap.put("name", executor.descriptors.name);
                modeMap.put("content", mode);
                new Handler(Looper.getMainLooper()).post(() ->
                        result.success(modeMap)
                );
            });
        }
    }

    @Override
    public void onModeUnloaded(ModeExecutor executor) {
    }

    @Override
    public Message[] modeEngageDisallowedReasons(ModeExecutor executor) {
        // Same model check as for missions, so a plan that refuses the drone blocks modes too.
        final Message disallowedReason = validateDroneModel(false);
        if (disallowedReason != null) {
            return new Message[]{disallowedReason};
        }

        return null;
    }

    @Override
    public void onModeEngaging(ModeExecutor executor) {
    }

    @Override
    public void onModeEngaged(ModeExecutor executor, Executor.Engagement engagement) {
        // Unlike missions, a mode sends a light update as soon as it is engaged, before analytics
        // are tracked.
        updateMode(executor, engagement, false);

        try {
            JSONObject properties = new JSONObject();
            properties.put("name", executor.descriptors.name);
            properties.put("modeID", executor.id);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            properties.put("droneID", engagement.droneSession.getId());
            properties.put("droneModel", engagement.droneSession.getModel() == null ? "" : engagement.droneSession.getModel());
            properties.put("executionEngine", engagement.getExecutionEngineRaw());
            properties.put("engagementCount", executor.getEngagementCount());
            properties.put("timeElapsed", executor.getEngagementsTimeElapsed());
            mixpanel.track("ModeExecutor - onModeEngaged", properties);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onModeExecuted(ModeExecutor executor, Executor.Engagement engagement) {
        // Same two-tier throttle as missions but with separate timers: a full update after 60 s
        // without content, and otherwise a light update after 5 s.
        if ((System.currentTimeMillis() - lastUpdateModeContentMillis) >= (60.0 * 1000)) {
            updateMode(executor, engagement, true);
        }
        else if ((System.currentTimeMillis() - lastUpdateModeMillis) >= (5.0 * 1000)) {
            updateMode(executor, engagement, false);
        }
    }

    @Override
    public void onModeDisengaged(ModeExecutor executor, Executor.Engagement engagement, Message error) {
        // Final full update with content on every disengage, followed by the analytics event.
        updateMode(executor, engagement, true);

        try {
            JSONObject properties = new JSONObject();
            properties.put("name", executor.descriptors.name);
            properties.put("modeID", executor.id);
            properties.put("userID", userID == null ? "unknown" : userID);
            properties.put("deviceID", deviceID == null ? "unknown" : deviceID);
            properties.put("droneID", engagement.droneSession.getId());
            properties.put("droneModel", engagement.droneSession.getModel() == null ? "" : engagement.droneSession.getModel());
            properties.put("executionEngine", engagement.getExecutionEngineRaw());
            properties.put("engagementCount", executor.getEngagementCount());
            properties.put("timeElapsed", executor.getEngagementsTimeElapsed());
            properties.put("reasonTitle", error.title);
            properties.put("reasonDetails", error.details == null ? "" : error.details);
            mixpanel.track("ModeExecutor - onModeDisengaged", properties);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Like updateMission, but the list has 10 positions: executor ID, user ID, device ID, drone
     * ID, kernel version, engaged flag, elapsed time, serialized device, serialized drone and
     * content. A light update sends an empty string as content.
     */
    private void updateMode(ModeExecutor executor, Executor.Engagement engagement, boolean updateContent) {
        lastUpdateModeMillis = System.currentTimeMillis();
        if (updateContent) {
            lastUpdateModeContentMillis = lastUpdateModeMillis;
        }

        Version version = Evnorix.getInstance().getKernelVersion();
        String kernelVersion = version != null ? version.toString() : "";

        List<Object> updates = new ArrayList<>();

        updates.add(executor.id);
        updates.add(userID == null ? "" : userID);
        updates.add(deviceID == null ? "" : deviceID);
        updates.add(engagement.droneSession.getId());
        updates.add(kernelVersion);
        updates.add(executor.isEngaged());
        updates.add(executor.getEngagementsTimeElapsed());
        updates.add(executor.getDeviceSerialized());
        updates.add(executor.getDroneSerialized());

        if (!updateContent) {
            updates.add("");
            new Handler(Looper.getMainLooper()).post(() -> {
                if (platformChannel == null) {
                    return;
                }

                platformChannel.invokeMethod("updateMode", updates);
            });
            return;
        }

        executor.getExecutableSerialized(modeSerialized -> {
            updates.add(modeSerialized);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (platformChannel == null) {
                    return;
                }

                platformChannel.invokeMethod("updateMode", updates);
            });
        });
    }

    /**
     * Callers include SDK callbacks and load error handlers, so the toast is moved onto the UI
     * thread. The application context is used for it.
     */
    private void showToast(final String message) {
        runOnUiThread(() ->
        {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Carries account and task data with a func executor. onFuncExecuted reads accountID and
     * taskID back to fill createMissionFromFunc or createModeFromFunc.
     */
    private class FuncExecutorMetadata {
        private FuncExecutorMetadata(String accountID, String accountPlan, String taskID) {
            this.accountID = accountID;
            this.accountPlan = accountPlan;
            this.taskID = taskID;
        }

        private final String accountID;
        private final String accountPlan;
        private final String taskID;
    }

    /**
     * Carries account and task data with a mode executor. It is attached in the loadMode branch
     * and stays with that executor.
     */
    private class ModeExecutorMetadata {
        private ModeExecutorMetadata(String accountID, String accountPlan, String taskID) {
            this.accountID = accountID;
            this.accountPlan = accountPlan;
            this.taskID = taskID;
        }

        private final String accountID;
        private final String accountPlan;
        private final String taskID;
    }
}
