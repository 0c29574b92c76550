/*
 * Checks, requests and reports Android runtime permissions for a caller that must be a support
 * Activity or Fragment implementing PermissionCallbacks. verifyCaller enforces this in every
 * method that takes such a caller. showRationaleDialog and its button variant either show a dialog
 * or request the permissions directly. onRequestPermissionsResult takes the platform's result
 * arrays, splits them into granted and denied lists and reports each. When everything was granted,
 * it uses reflection to run the caller's methods marked with RequestCodeMethod for that request
 * code. hasPermissions is a separate check that needs only a Context.
 */
package com.lorneza.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;

import com.lorneza.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {
    /**
     * grantResults must be at least as long as permissions, since both are read at the same index.
     * Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] give granted
     * [CAMERA] and denied [RECORD_AUDIO]. Both callbacks fire, and no annotated method runs. Empty
     * arrays fire nothing.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object object) {
        verifyCaller(object);

        // The cast cannot fail, because verifyCaller has already rejected objects that do not
        // implement PermissionCallbacks.
        PermissionCallbacks callbacks = (PermissionCallbacks) object;

        // Make a collection of granted and denied permissions from the request.
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        // Report granted permissions, if any.
        if (!granted.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted);
        }

        // Report denied permissions, if any.
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
        // All requested permissions granted: run the methods annotated with this request code.
        if (!granted.isEmpty() && denied.isEmpty()) {
            runAnnotatedMethods(object, requestCode);
        }
    }

    /**
     * Scans only the methods declared on the caller's own class, not inherited ones, and invokes
     * every one whose RequestCodeMethod code matches. Several matches all run, in no guaranteed
     * order. A matching method that takes parameters throws RuntimeException. Failures inside an
     * invoked method are logged, not rethrown.
     */
    private static void runAnnotatedMethods(Object object, int requestCode) {
        Class clazz = object.getClass();
        for (Method method : clazz.getDeclaredMethods()) {
            boolean containsCorrectAnnotation = method.isAnnotationPresent(RequestCodeMethod.class) && method.getAnnotation(RequestCodeMethod.class).requestCode() == requestCode;
            if (containsCorrectAnnotation) {
                if (method.getParameterTypes().length > 0) {
                    throw new RuntimeException("Cannot execute non-void method " + method.getName());
                }
                try {
                    if (!method.isAccessible()) {
                        // setAccessible lets private annotated methods be invoked as well.
                        method.setAccessible(true);
                    }
                    method.invoke(object);
                } catch (IllegalAccessException e) {
                    Log.e("EasyPermissions", "runDefaultMethod:IllegalAccessException", e);
                } catch (InvocationTargetException e) {
                    Log.e("EasyPermissions", "runDefaultMethod:InvocationTargetException", e);
                }
            }
        }
    }

    public static void showRationaleDialogWithButtons(final Object object, String rationale,
                                                      int positiveButton,
                                                      int negativeButton,
                                                      final int requestCode,
                                                      final String... perms) {

        verifyCaller(object);
        final PermissionCallbacks callbacks = (PermissionCallbacks) object;
        boolean shouldShowRationale = false;

        // Becomes true as soon as any permission needs a rationale, and the || then skips the
        // remaining checks.
        for (String perm : perms) {
            shouldShowRationale = shouldShowRationale || shouldShowRationale(object, perm);
        }

        if (shouldShowRationale) {
            // With a rationale due, the positive button opens this app's system settings page
            // instead of asking again. The negative button reports every requested permission as
            // denied.
            AlertDialog rationaleDialog = new AlertDialog.Builder(getActivity(object), R.style.DialogTheme)
                    .setMessage(rationale)
                    .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity(object).startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:com.lorneza")));
                        }
                    })
                    .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callbacks.onPermissionsDenied(requestCode, Arrays.asList(perms));
                        }
                    })
                    .create();
            // Called before show, because window features must be requested before the dialog's
            // content is added.
            rationaleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rationaleDialog.show();
        } else {
            // No rationale is needed, so the system permission prompt is requested directly.
            requestPermissionsCompat(object, perms, requestCode);
        }

    }

    public static void showRationaleDialog(final Object object,
                                           String rationale,
                                           final int requestCode,
                                           final String... perms) {
        // Uses the platform OK and Cancel strings as the button labels.
        showRationaleDialogWithButtons(object, rationale, android.R.string.ok, android.R.string.cancel, requestCode, perms);
    }

    /**
     * Request permissions with Android Support library compatibility.
     */
    private static void requestPermissionsCompat(Object object,
                                                 String[] perms, int requestCode) {
        verifyCaller(object);

        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, perms, requestCode);
        } else if (object instanceof Fragment) {
            if (object != null) {
                Fragment fragment = (Fragment) object;
                // A Fragment not yet added to an Activity makes no request at all, so no result
                // and no callback follow.
                if (fragment.isAdded()) {
                    fragment.requestPermissions(perms, requestCode);
                }
            }

        }
    }

    /**
     * Returns true only if every permission is granted, so an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check to see if we should show rationale for this permission.
     */
    private static boolean shouldShowRationale(Object object, String perm) {
        // Any other caller type gets false, which leads to a direct request rather than a dialog.
        if (object instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, perm);
        } else if (object instanceof Fragment) {
            return ((Fragment) object).shouldShowRequestPermissionRationale(perm);
        }
        return false;
    }

    private static Activity getActivity(Object object) {
        if (object instanceof Activity) {
            return (Activity) object;
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        }
        // Callers that pass verifyCaller always take one of the two branches above.
        return null;
    }

    /**
     * Accepts only an Activity or the support-library Fragment imported here, and also requires
     * PermissionCallbacks. Anything else throws IllegalArgumentException before any work is done.
     */
    private static void verifyCaller(Object object) {
        if (!(object instanceof Fragment) && !(object instanceof Activity)) {
            throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
        }
        if (!(object instanceof PermissionCallbacks)) {
            throw new IllegalArgumentException("Caller must implement PermissionCallbacks.");
        }
    }

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onAllPermissionsGranted();

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);

    }

}
