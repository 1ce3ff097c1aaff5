/*
 * Receives the broadcast that the share chooser sends after the user picks a target, and passes a
 * SHARED result with that target to a static one-shot listener. newIntentSender builds the
 * IntentSender that MRGSShareActivityProxy hands to the chooser.
 */
package games.my.mrgs.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

public class MRGSShareBroadcastReceiver extends BroadcastReceiver {

    private static final int REQUEST_CODE = 5743;

    /**
     * Package-visible so the share flow can set it; onReceive clears it after one call, so later
     * broadcasts are dropped until it is set again.
     */
    @Nullable
    static BiConsumer<MRGSShareResult, MRGSError> shareResultListener;

    public static IntentSender newIntentSender(@NonNull Context context) {
        final Intent intent = new Intent(context, MRGSShareBroadcastReceiver.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        // FLAG_MUTABLE lets the chooser fill in the chosen component; the intent is explicit, as
        // newer Android versions require of a mutable one. FLAG_UPDATE_CURRENT reuses the same
        // sender across calls.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

        // Uses the same request code and explicit component on every call, so each call returns a
        // sender for one shared PendingIntent.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags).getIntentSender();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (shareResultListener == null) {
            MRGSLog.d("MRGSShareBroadcastReceiver, shareResultListener is null.");
            return;
        }

        final ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // flattenToString gives the package/class form; packageName is null when the chooser sent
        // no component.
        final String packageName = component != null ? component.flattenToString() : null;
        MRGSLog.d("MRGSShareBroadcastReceiver, target app result: " + packageName);

        // Any received broadcast is reported as SHARED with no error.
        final ShareResultImpl result = new ShareResultImpl(MRGSShareResult.Status.SHARED, packageName);
        shareResultListener.accept(result, null);
        shareResultListener = null;
    }

}
