// Stand-in for DJI's SDK manager (a device SDK; its served build only loads encrypted code): the
// SDK's log folder, under the app's files, is set when the app registers with the SDK.
package dji.sdk.sdkmanager;

import android.content.Context;

import java.io.File;

public class DJISDKManager {
    private static final DJISDKManager instance = new DJISDKManager();
    private String logPath;

    public static DJISDKManager getInstance() {
        return instance;
    }

    public void registerApp(Context context) {
        File folder = new File(context.getFilesDir(), "DJI/log");
        folder.mkdirs();
        logPath = folder.getPath();
    }

    public String getLogPath() {
        return logPath;
    }
}
