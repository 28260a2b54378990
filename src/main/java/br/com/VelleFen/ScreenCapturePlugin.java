/*
 * A Cordova plugin that turns the window's FLAG_SECURE on or off, which blocks or allows
 * screenshots and screen recording of the host activity. The choice is kept as one boolean in
 * private shared preferences. Plugin initialization reapplies the saved value, and the
 * "setAllowed" action saves a new value and applies it on the UI thread.
 */
package br.com.VelleFen;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenCapturePlugin extends CordovaPlugin {
    static final String PREFS_NAME = "registropro_screen_capture";
    static final String PREFS_KEY_ALLOWED = "allowed";

    public static void applySavedPolicy(Activity activity) {
        if (activity == null) {
            return;
        }

        // The default of false means capture stays blocked until true has been stored.
        final boolean allowed = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREFS_KEY_ALLOWED, false);
        applyPolicy(activity, allowed);
    }

    static void applyPolicy(final Activity activity, final boolean allowed) {
        if (activity == null) {
            return;
        }

        if (allowed) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            // Passing FLAG_SECURE as both value and mask changes only that bit and leaves the
            // window's other flags as they are.
            activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );
        }
    }

    static void persistPolicy(Context context, boolean allowed) {
        if (context == null) {
            return;
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREFS_KEY_ALLOWED, allowed)
            .apply();
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        applySavedPolicy(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action is unknown, so the JavaScript caller gets an
        // error instead of success.
        if (!"setAllowed".equals(action)) {
            return false;
        }

        // With no arguments this is false, so capture gets blocked. A first argument that is
        // neither a boolean nor a "true"/"false" string makes getBoolean throw JSONException.
        final boolean allowed = args.length() > 0 && args.getBoolean(0);
        // Window flags are changed on the UI thread, and success is sent only after both saving
        // and applying have run.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                persistPolicy(cordova.getContext(), allowed);
                applyPolicy(cordova.getActivity(), allowed);
                callbackContext.success();
            }
        });
        return true;
    }
}
