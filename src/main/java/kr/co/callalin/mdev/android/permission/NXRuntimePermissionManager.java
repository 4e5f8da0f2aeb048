/*
 * Asks for Android runtime permissions and routes each answer to the listener of its request code.
 * requestPermissions shows a non-cancelable explanation whose confirm button calls
 * requestPermissionsWithoutExplanation. That method stores the listener in the shared map and
 * starts the system prompt. The host activity must forward its onRequestPermissionsResult here,
 * which removes the listener and calls it once. When every permission is already held, both
 * request methods skip the prompt and answer at once with an all-granted array.
 */
package kr.co.callalin.mdev.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Process;

import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * Runtime permissions. A request whose permissions are all granted is answered at once; otherwise
 * the activity asks the user and the listener is kept by request code until the host activity
 * hands the answer to onRequestPermissionsResult.
 */
public class NXRuntimePermissionManager {

	/**
	 * One instance per process, so every caller shares the listener map.
	 */
	private static final NXRuntimePermissionManager instance = new NXRuntimePermissionManager();

	/**
	 * Keyed by request code, so a later request with the same code replaces the earlier listener,
	 * which then never hears an answer.
	 */
	private final Map<Integer, NXRuntimePermissionListener> listeners = new HashMap<Integer, NXRuntimePermissionListener>();

	public static NXRuntimePermissionManager getInstance() {
		return instance;
	}

	public boolean checkGrantedPermission(Context context, String permission) {
		// Checks against this process's own pid and uid.
		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Shows the explanation first; the system prompt follows its confirm button.
	 */
	public void requestPermissions(final Activity activity, final String[] permissions, final int requestCode, String explanationMessage, final NXRuntimePermissionListener listener) {
		if (allGranted(activity, permissions)) {
			answerGranted(permissions, requestCode, listener);
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(explanationMessage)
				.setCancelable(false)
				.setPositiveButton(NXToyLocaleManager.getInstance().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissionsWithoutExplanation(activity, permissions, requestCode, listener);
					}
				})
				.show();
	}

	public void requestPermissionsWithoutExplanation(Activity activity, String[] permissions, int requestCode, NXRuntimePermissionListener listener) {
		if (allGranted(activity, permissions)) {
			answerGranted(permissions, requestCode, listener);
			return;
		}
		// Stored before the prompt starts, so the answer that later reaches the activity can find
		// it.
		synchronized (listeners) {
			listeners.put(requestCode, listener);
		}
		activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * To be called from the host activity's onRequestPermissionsResult.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		NXRuntimePermissionListener listener;
		synchronized (listeners) {
			// Removing the entry makes each listener fire once; an unknown code or a stored null
			// listener is ignored.
			listener = listeners.remove(requestCode);
		}
		if (listener != null) {
			listener.onResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * A message the user can only confirm; the confirm button calls the given listener.
	 */
	public void showPermissionAlert(final Activity activity, final String message, final DialogInterface.OnClickListener listener) {
		// Posted to the UI thread so that this method can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(NXToyLocaleManager.getInstance().getString(R.string.confirm), listener)
						.show();
			}
		});
	}

	/**
	 * An empty array returns true, so a request with no permissions is answered as granted with
	 * empty arrays.
	 */
	private boolean allGranted(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (!checkGrantedPermission(context, permission)) {
				return false;
			}
		}
		return true;
	}

	private void answerGranted(String[] permissions, int requestCode, NXRuntimePermissionListener listener) {
		int[] grantResults = new int[permissions.length];
		Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
		if (listener != null) {
			listener.onResult(requestCode, permissions, grantResults);
		}
	}
}
