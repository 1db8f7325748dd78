/*
 * Runs Android runtime permission requests for a table of permissions whose indexes double as
 * request codes; the table holds only external-storage read. A single request either reports
 * granted at once, shows a rationale dialog, or opens the app's settings page. The dialog is shown
 * when the system asks for a rationale or when the user's last recorded choice in a small
 * key=value file calls for it. A combined request either asks the system directly or shows one
 * shared dialog. The host activity must pass its onRequestPermissionsResult data to
 * requestPermissionsResult, which ends every such flow at the PermissionGrant callback. The static
 * dialog flag and activity are shared by all calls.
 */
package com.tencent.hlfish;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {
    /**
     * Permission string stored at index 0 of requestPermissions.
     */
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Request code for combined requests; it lies outside the table's index range, so
     * requestPermissionsResult can tell it apart from single codes.
     */
    public static final int CODE_MULTI_PERMISSION = 100;
    // android检查权限的回调
    public static final int CODE_READ_EXTERNAL_STORAGE = 0;

    /**
     * Routed by requestPermissionsResult to the same all-granted check as CODE_MULTI_PERMISSION.
     */
    public static final int CODE_MULTI_PERMISSION_GDT = 101;

    /**
     * Receives each outcome: requestCode is the table index for a single request, or a combined
     * code for a combined one.
     */
    interface PermissionGrant {
        void onPermissionGranted(int requestCode, boolean granted);
    }

    /**
     * Stops rationale dialogs from stacking. It is set before the dialog is built and cleared when
     * the dialog closes, so while one is open, further single requests return without any
     * callback. A dialog whose activity is destroyed counts as closed.
     */
    private static boolean isShowingMessageDlg = false;
    /**
     * Set together with isShowingMessageDlg and read only while that flag is true, so its initial
     * null is never dereferenced in shouldShowRationale.
     */
    private static Activity messageDlgActivity = null;

    private static final String TAG = "HLFish";

    /**
     * Permissions indexed by request code; its length bounds every valid single code, which is
     * just 0 here.
     */
    private static final String[] requestPermissions = {
            PERMISSION_READ_EXTERNAL_STORAGE,
    };

    /**
     * Not granted: a dialog is shown when the system wants a rationale or checkLastClickCancel is
     * true. Otherwise the settings page opens, and only if isAlwaysMakeRationale is set. E.g.
     * first call, no permission.txt: checkLastClickCancel is true, so the dialog comes before the
     * system prompt. A null activity, a bad code, a dialog already open or the settings path all
     * return without calling permissionGrant.
     */
    public static void requestPermission(final Activity activity, final int requestCode, PermissionGrant permissionGrant, boolean isAlwaysMakeRationale) {
        if (null == activity) {
            return;
        }
        Log.i(TAG, "requestPermission requestCode:" + requestCode);

        // Codes outside the table are logged and dropped without a callback.
        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            Log.w(TAG, "requestPermission illegal requestCode:" + requestCode);
            return;
        }

        final String requestPermission = requestPermissions[requestCode];

        int permissionCheck = PackageManager.PERMISSION_GRANTED;

        try {
            permissionCheck = ActivityCompat.checkSelfPermission(activity,
                    requestPermission);
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException:" + e.getMessage());
            permissionGrant.onPermissionGranted(requestCode, false);
            return;
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    requestPermission) || checkLastClickCancel(activity, requestCode)) {
                Log.i(TAG, "requestPermission shouldShowRequestPermissionRationale");

                shouldShowRationale(activity, requestCode, requestPermission, permissionGrant);
            } else {
                Log.d(TAG, "requestCameraPermission else");

                // Without isAlwaysMakeRationale this branch does nothing and makes no callback.
                if (isAlwaysMakeRationale) {
                    openSettingActivity(activity);
                }
            }
        } else {
            Log.d(TAG, "ActivityCompat.checkSelfPermission ==== PackageManager.PERMISSION_GRANTED");
            permissionGrant.onPermissionGranted(requestCode, true);
        }
    }

    /**
     * Reports granted only when grantResults is not empty and every entry in it is granted. Empty
     * arrays, which the system delivers when a request is interrupted, report false. grantResults
     * must be at least as long as permissions.
     */
    private static void requestMultiResult(Activity activity, String[] permissions, int[] grantResults, int requestCode, PermissionGrant permissionGrant) {

        // A null activity returns without a callback.
        if (null == activity) {
            return;
        }

        Log.d(TAG, "onRequestPermissionsResult permissions length:" + permissions.length);
        final List<String> deniedPermissions = new ArrayList<String>();

        // Collects every permission whose paired result is not granted; results are matched by
        // index.
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG,"permissions: [i]:" + i + ", permissions[i]" + permissions[i] + ",grantResults[i]:" + grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }

        if(deniedPermissions.size() == 0 && grantResults.length > 0) {
            permissionGrant.onPermissionGranted(requestCode, true);
        }else {
            permissionGrant.onPermissionGranted(requestCode, false);
        }
    }

    /**
     * Each entry of permissionsCode must be a valid requestPermissions index, or the lookup
     * throws. Ungranted permissions are split in two. Those the system flags for a rationale go to
     * the dialog list, and with isAlwaysMakeRationale so do all of them; the rest go to the direct
     * list. Results of any system request come back through requestPermissionsResult under
     * CODE_MULTI_PERMISSION.
     */
    public static void requestMultiPermissions(final Activity activity, final int[] permissionsCode, PermissionGrant permissionGrant, boolean isAlwaysMakeRationale) {
        //第一次检查所有权限，有待申请的加入permissionsList,如果有待申请的，则申请所有权限
        final List<String> permissionsList = new ArrayList<String>();
        //第二次检查所有权限，已拒绝的加入shouldRationalePermissionsList,如果有已拒绝的，则进行权限提示
        final List<String> shouldRationalePermissionsList = new ArrayList<String>();

        for (int i = 0; i < permissionsCode.length; i++) {
            String requestPermission = requestPermissions[permissionsCode[i]];
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            try {
                permissionCheck = ActivityCompat.checkSelfPermission(activity,
                        requestPermission);
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException:" + e.getMessage());
                // A permission whose check throws is left out of both lists, so it does not block
                // a granted report.
                continue;
            }

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "getNoGrantedPermission ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED:" + requestPermission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission) || isAlwaysMakeRationale) {
                    // ignore the shouldShowRequestPermissionRationale that always must show again
                    Log.d(TAG, "shouldShowRequestPermissionRationale if");
                    shouldRationalePermissionsList.add(requestPermission);
                } else {
                    permissionsList.add(requestPermission);
                    Log.d(TAG, "shouldShowRequestPermissionRationale else");
                }
            }
        }

        Log.d(TAG, "requestMultiPermissions permissionsList:" + permissionsList.size() + ",shouldRationalePermissionsList:" + shouldRationalePermissionsList.size());
        //如果需要申请且不需要提示就直接申请，如果需要申请且需要提示规则，则提示确认申请或者取消，如果在判断之前都已经允许，那就回调直接True即可
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    CODE_MULTI_PERMISSION);
            Log.d(TAG, "showMessageOKCancel requestPermissions");
        } else if (shouldRationalePermissionsList.size() > 0) {

            // String resources are looked up by name at runtime; getIdentifier gives 0 for a
            // missing name, and getString then throws Resources.NotFoundException.
            final int residMulti = activity.getResources().getIdentifier("permission_hint_multi", "string", activity.getPackageName());
            final String multiHint = activity.getString(residMulti);

            String hint = null;
            // The reference comparison holds because list entries are taken from the same
            // requestPermissions array, so the storage-only hint is used when that is the one
            // pending permission.
            if(shouldRationalePermissionsList.size() == 1 && shouldRationalePermissionsList.get(0) == requestPermissions[0]) {
                    final int residSingle = activity.getResources().getIdentifier("permission_hint_storage", "string", activity.getPackageName());
                    hint = activity.getString(residSingle);
            }else {
                hint = multiHint;
            }

            final int residOk = activity.getResources().getIdentifier("premission_query_allow", "string", activity.getPackageName());
            final int residCancel = activity.getResources().getIdentifier("premission_query_deny", "string", activity.getPackageName());
            final String btnOk = activity.getString(residOk);
            final String btnCancel = activity.getString(residCancel);

            showMessageOKCancel(activity, hint, btnOk, btnCancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which == 1 is treated as acceptance and asks for all dialog-list
                            // permissions at once; any other value reports denial.
                            if (which == 1) {
                                ActivityCompat.requestPermissions(activity,
                                        shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]),
                                        CODE_MULTI_PERMISSION);
                                Log.d(TAG, "showMessageOKCancel requestPermissions");
                            } else {
                                // A refusal is reported under the combined code, not per
                                // permission.
                                permissionGrant.onPermissionGranted(CODE_MULTI_PERMISSION, false);
                            }
                        }
                    });
        } else {
            // Nothing left to ask for, so success is reported at once under the combined code.
            permissionGrant.onPermissionGranted(CODE_MULTI_PERMISSION, true);
        }
    }

    /**
     * Returns true when permission.txt has no entry for requestCode or its stored value is "0",
     * and false for any other value. E.g. a file line "0=1" makes it return false for code 0. The
     * dialog then appears only if the system asks for a rationale.
     */
    private static boolean checkLastClickCancel(Activity activity, int requestCode) {
        // The same path is built in setLastClickAction, so reads and writes use one file under the
        // app's files directory.
        String path = "/data/data/" + activity.getPackageName() + File.separator + "files" + File.separator + "permission.txt";
        Map<String, String> properties = readClickAction(path);

        String code = String.valueOf(requestCode);
        if(properties.containsKey(code)) {
            String ret = properties.get(code);
            return ret.equals("0") ? true : false;
        }
        else {
            return true;
        }
    }

    /**
     * The message comes from the string-array resource "permissions" at index requestCode, so that
     * array needs an entry for every table code. Acceptance starts the system request, whose
     * result arrives later through requestPermissionsResult. Any other choice reports denial at
     * once. While another live dialog is open this returns with no callback.
     */
    private static void shouldShowRationale(final Activity activity, final int requestCode, final String requestPermission, final PermissionGrant permissionGrant) {
        // Short-circuit order matters: messageDlgActivity is read only when the flag is set, and
        // by then it has been assigned.
        if (!isShowingMessageDlg || messageDlgActivity.isDestroyed()) {
            isShowingMessageDlg = true;
            messageDlgActivity = activity;

            String[] permissions = activity.getResources().getStringArray(activity.getResources().getIdentifier("permissions", "array", activity.getPackageName()));
            int resOk = activity.getResources().getIdentifier("premission_query_allow", "string", activity.getPackageName());
            int resCancel = activity.getResources().getIdentifier("premission_query_deny", "string", activity.getPackageName());
            String btnOk = activity.getString(resOk);
            String btnCancel = activity.getString(resCancel);

            showMessageOKCancel(activity, permissions[requestCode], btnOk, btnCancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{requestPermission},
                                        requestCode);
                                Log.d(TAG, "showMessageOKCancel requestPermissions:" + requestPermission);
                            } else {
                                permissionGrant.onPermissionGranted(requestCode, false);
                            }
                            // Cleared here as well as in the dismiss listener, so the next request
                            // can show a dialog even if no dismiss event follows.
                            isShowingMessageDlg = false;
                            // Records the choice for checkLastClickCancel. A stored 1 leaves later
                            // requests to the system rationale flag, while a stored 0 keeps
                            // forcing the dialog.
                            setLastClickAction(activity, requestCode, which);
                        }
                    });
        }
    }

    /**
     * Builds and shows the dialog inside runOnUiThread, so callers on any thread can use it. The
     * title comes from the string resource "premission_query".
     */
    private static void showMessageOKCancel(final Activity context, final String message, final String btnOk, final String btnCancel, final DialogInterface.OnClickListener listener) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setMessage(message);
                dialog.setTitle(context.getString(context.getResources().getIdentifier("premission_query", "string",context.getPackageName())));
                dialog.setBtnCancel(btnCancel);
                dialog.setBtnOK(btnOk);
                dialog.setConfirmListener(listener);
                // The back key closes the dialog without a click.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Runs on any dismissal, clearing the flag even when no button was
                        // pressed.
                        isShowingMessageDlg = false;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Routes both combined codes to requestMultiResult, and handles table indexes as single
     * results; other codes and a null activity end without a callback.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions,
                                                @NonNull int[] grantResults, PermissionGrant permissionGrant) {

        if (null == activity) {
            return;
        }
        Log.d(TAG, "requestPermissionsResult requestCode:" + requestCode);
        if (requestCode == CODE_MULTI_PERMISSION || requestCode == CODE_MULTI_PERMISSION_GDT) {
            PermissionUtils.requestMultiResult(activity, permissions, grantResults, requestCode, permissionGrant);
            return;
        }

        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            Log.w(TAG, "requestPermissionsResult illegal requestCode:" + requestCode);
            return;
        }
        Log.i(TAG, "onRequestPermissionsResult requestCode:" + requestCode + ",permissions:" + permissions.toString()
                + ",grantResults:" + grantResults.toString()
                + ",length:" + grantResults.length);
        // A single result counts as granted only with exactly one granted entry; an empty array
        // from an interrupted request reports false.
        if (grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "onRequestPermissionsResult PERMISSION_GRANTED");
            permissionGrant.onPermissionGranted(requestCode, true);
        } else {
            Log.i(TAG, "onRequestPermissionsResult PERMISSION NOT GRANTED");
            permissionGrant.onPermissionGranted(requestCode, false);
        }
    }

    /**
     * With isAlwaysMakeRationale, returns the ungranted permissions the system flags for a
     * rationale. Without it, returns the ungranted ones it does not flag. E.g. storage denied
     * once, flagged: included only when the flag is true. Returns null if any check throws, so
     * callers must handle null as well as an empty list.
     */
    public static ArrayList<String> getNoGrantedPermission(final Activity activity, boolean isAlwaysMakeRationale) {

        ArrayList<String> permissions = new ArrayList<String>();
        for (int i = 0; i < requestPermissions.length; i++) {
            String requestPermission = requestPermissions[i];
            int permissionCheck = -1;
            try {
                permissionCheck = ActivityCompat.checkSelfPermission(activity,
                        requestPermission);
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException:" + e.getMessage());
                return null;
            }

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "getNoGrantedPermission ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED:" + requestPermission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        requestPermission)) {
                    Log.d(TAG, "shouldShowRequestPermissionRationale if");

                    if (isAlwaysMakeRationale) {
                        permissions.add(requestPermission);
                    }
                } else {
                    if (!isAlwaysMakeRationale) {
                        permissions.add(requestPermission);
                    }
                    Log.d(TAG, "shouldShowRequestPermissionRationale else");
                }
            }
        }
        return permissions;
    }

    /**
     * Reports false for an out-of-range code or a failed check rather than throwing.
     */
    public static boolean checkPermission(Activity activity, int requestCode) {
        if (requestCode < 0 || requestCode >= requestPermissions.length) {
            Log.w(TAG, "checkPermission illegal requestCode:" + requestCode);
            return false;
        }

        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        try {
            permissionCheck =  ActivityCompat.checkSelfPermission( activity,
                    requestPermissions[requestCode]);
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException:" + e.getMessage());
            return false;
        }
        return permissionCheck == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Only starts the system settings screen; no PermissionGrant callback follows, so callers must
     * check again when the user returns.
     */
    public static void openSettingActivity(final Activity activity) {
        Intent intent = new Intent();
        // The package URI opens this app's own details page.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Log.d(TAG, "getPackageName(): " + activity.getPackageName());
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Read-modify-write: loads every stored entry, replaces the one for requestCode, then rewrites
     * the whole file. Lines are "key=value" joined by CRLF in HashMap order. I/O errors are only
     * logged, so the choice may be lost.
     */
    private static void setLastClickAction(Activity activity, int requestCode, int action) {
        String path = "/data/data/" + activity.getPackageName() + File.separator + "files" + File.separator + "permission.txt";
        Map<String, String> properties = readClickAction(path);

        String code = String.valueOf(requestCode);
        String ret = String.valueOf(action);
        properties.put(code, ret);

        String content = "";
        for(String key : properties.keySet()) {
            String value = properties.get(key);
            String tmp = key+"="+value;
            content = content + tmp + "\r\n";
        }

        try {
            File file = new File(path);
            if(!file.exists()) {
                file.createNewFile();
            }

            // false opens the file for overwrite, so the rebuilt content replaces the old file
            // instead of being appended.
            FileWriter out = new FileWriter(path, false);
            BufferedWriter bufferedWriter = new BufferedWriter(out);
            bufferedWriter.write(content);
            bufferedWriter.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "setLastClickAction():Exception err");
        }
    }

    /**
     * Parses "key=value" lines into a map, trimming both sides, e.g. " 0 = 1 " gives key "0" and
     * value "1". A missing file yields an empty map. A line without "=", including a blank one,
     * throws at split[1]. That exception is caught, so lines after it are skipped and the entries
     * read so far are returned.
     */
    private static Map<String, String> readClickAction(String path) {
        Map<String, String> properties = new HashMap<String, String>();
        try {
            File propertiesFile = new File(path);
            if(propertiesFile.exists()) {
                BufferedReader rd = new BufferedReader(new FileReader(new File(path)));
                while (true) {
                    String line = rd.readLine();
                    if(line != null) {
                        String[] split = line.trim().split("=");
                        properties.put(split[0].trim(), split[1].trim());
                    }
                    else {
                        break;
                    }
                }
                rd.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "readCliclAction():Exception err");
        }
        return properties;
    }
}
