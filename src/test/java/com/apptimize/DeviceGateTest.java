/*
 * Tests the device gate in ConfigManager: whether the stored list of device ids and server data
 * name this device decides isEnabled and isUsable. Other cases cover an unreadable stored value
 * and a marker file named after the device id in the cache folder. setUp starts the SDK, reads
 * this device's id and collects every log message at VERBOSE, so tests can count how often a
 * message was logged.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceGateTest {
    private Application app;
    private String id;
    private final List<String> logs = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Apptimize.H = null;
        Apptimize.setup(app, "key");
        // Read after setup, which gives the device its id.
        id = DeviceIdentity.getDeviceId();
        Logger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Logger.setMonitor(new Apptimize.LogMonitor() {
            @Override
            public void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable t) {
                logs.add(message);
            }
        }, false);
    }

    // The blank keys make the stored excluded, whitelisted and testing lists one preference.
    private ConfigManager managerWithStoredIds(JSONArray ids) {
        // The list is stored before the manager is built, so the constructor reads it.
        PreferenceStore.getInstance().setString(app, "", ids.toString());
        return newManager();
    }

    // built as setup builds it in a one-process app whose process runs the service
    private ConfigManager newManager() {
        return new ConfigManager(app, Apptimize.H, false, true);
    }

    @Test
    public void storedDeviceListsDecideTheGate() {
        assertNotNull(id);
        ConfigManager listed = managerWithStoredIds(new JSONArray().put(id));
        // A listed device is enabled but not usable, and an unlisted one is the reverse.
        assertTrue(listed.isEnabled());
        assertFalse(listed.isUsable());
        ConfigManager unlisted = managerWithStoredIds(new JSONArray().put("other"));
        assertFalse(unlisted.isEnabled());
        assertTrue(unlisted.isUsable());
    }

    @Test
    public void unreadableStoredListLeavesTheDeviceUsable() {
        PreferenceStore.getInstance().setString(app, "", "not json");
        ConfigManager manager = newManager();
        // A stored value that is not JSON is treated like a list without this device.
        assertFalse(manager.isEnabled());
        assertTrue(manager.isUsable());
    }

    @Test
    public void markerFileWithBlankCharsetIsKept() throws Exception {
        // The marker file is named by the device id in the cache folder and holds "1".
        File marker = new File(app.getCacheDir(), id);
        FileOutputStream out = new FileOutputStream(marker);
        out.write("1".getBytes("UTF-8"));
        out.close();
        ConfigManager manager = managerWithStoredIds(new JSONArray());
        // the scanner's charset name is blank: the value is not read, so no testing device is saved
        assertTrue(marker.exists());
        assertEquals("[]", PreferenceStore.getInstance().getString(app, "", null));
        assertTrue(manager.isUsable());
        // The marker is deleted so later tests find the cache folder as before.
        marker.delete();
    }

    @Test
    public void serverDataNamingThisDeviceEnablesItOnce() throws Exception {
        ConfigManager manager = managerWithStoredIds(new JSONArray());
        assertFalse(manager.isEnabled());
        JSONObject response = new JSONObject().put("", new JSONArray().put(id));
        manager.applyServerData(response);
        // Applying the same data a second time must not log the enabling again, which the count
        // below checks.
        manager.applyServerData(response);
        assertTrue(manager.isEnabled());
        // The stored list is replaced with the server's list.
        assertEquals(new JSONArray().put(id).toString(), PreferenceStore.getInstance().getString(app, "", null));
        int enabledLogs = 0;
        for (String message : logs) {
            if (message.contains("enabled on this device")) {
                enabledLogs++;
            }
        }
        assertEquals(1, enabledLogs);
    }

    @Test
    public void serverDataWithoutThisDeviceKeepsItDisabled() throws Exception {
        ConfigManager manager = managerWithStoredIds(new JSONArray());
        manager.applyServerData(new JSONObject().put("", new JSONArray().put("other")));
        assertFalse(manager.isEnabled());
        // The server's list is stored even when it does not name this device.
        assertEquals("[\"other\"]", PreferenceStore.getInstance().getString(app, "", null));
    }
}
