// Stand-in for com.google.android.gms.wallet.AutoResolveHelper (play-services-wallet, not served here):
// delivers a finished task's outcome to the activity's onActivityResult, as the payment sheet would.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }

    /**
     * Google Play services shows the payment sheet when a task needs user resolution, but this
     * stub never shows any UI: it waits for the task and posts the outcome straight to
     * onActivityResult, so a resolvable failure arrives as RESULT_ERROR.
     */
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(t -> {
            int resultCode;
            Intent data = new Intent();
            if (t.isCanceled()) {
                resultCode = Activity.RESULT_CANCELED;
            } else if (t.isSuccessful()) {
                resultCode = Activity.RESULT_OK;
                Object result = t.getResult();
                if (result instanceof PaymentData) {
                    data.putExtra(PaymentData.EXTRA, ((PaymentData) result).toJson());
                }
            } else {
                resultCode = RESULT_ERROR;
                Exception e = t.getException();
                Status status = e instanceof ApiException ? ((ApiException) e).getStatus() : new Status(13, String.valueOf(e));
                data.putExtra(EXTRA_STATUS, status);
            }
            new Handler(Looper.getMainLooper()).post(() -> deliver(activity, requestCode, resultCode, data));
        });
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, resultCode, data);
                return;
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
