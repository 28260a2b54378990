/*
 * Checks, under Robolectric, that the ScreenCapture plugin marks a fresh activity's window secure,
 * clears that flag when setAllowed gets true, keeps the choice for a newly started activity, and
 * sets the flag again when setAllowed gets no argument. Each test builds a PluginManager through
 * start, which records the status of the last sent plugin result in the shared status field for
 * the assertions to read.
 */
package br.com.VelleFen;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.apache.cordova.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCapturePluginTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int status;

    private PluginManager start(Activity activity) {
        // A dynamic proxy implements CordovaWebView; every call returns null, so only
        // sendPluginResult has any effect.
        PluginManager pluginManager = new PluginManager((CordovaWebView) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendPluginResult")) {
                    status = ((PluginResult) args[0]).getStatus();
                }
                return null;
            }), new CordovaInterfaceImpl(activity),
            Collections.singletonList(new PluginEntry("ScreenCapture", "br.com.VelleFen.ScreenCapturePlugin", true)));
        // The entry's last argument is true, so init loads the plugin right away and it acts on
        // the activity before any exec.
        pluginManager.init();
        return pluginManager;
    }

    private boolean secure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void setAllowedIsAppliedSavedAndRestored() {
        PluginManager pluginManager = start(activity);
        assertTrue(secure(activity));
        pluginManager.exec("ScreenCapture", "setAllowed", "1", "[true]");
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), status);
        assertFalse(secure(activity));

        // A second activity and manager model a restart; this one can only come up without the
        // flag if the earlier choice was kept.
        Activity restarted = Robolectric.buildActivity(Activity.class).setup().get();
        start(restarted);
        assertFalse(secure(restarted));

        // Empty arguments count as not allowed, so the first activity becomes secure again.
        pluginManager.exec("ScreenCapture", "setAllowed", "2", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), status);
        assertTrue(secure(activity));
    }

    @Test
    public void unknownActionIsRefusedAndNullActivityIgnored() {
        start(activity).exec("ScreenCapture", "setDenied", "1", "[true]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), status);
        // Must return without throwing.
        ScreenCapturePlugin.applySavedPolicy(null);
    }
}
