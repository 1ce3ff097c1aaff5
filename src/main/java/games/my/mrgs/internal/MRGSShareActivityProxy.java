/*
 * Bridge activity that opens the system share chooser for plain text and relays the chooser's
 * result code to a ResultReceiver. start packs the options and receiver into one Bundle under the
 * data extra. onCreate unpacks it and launches the chooser, whose chosen app is reported to
 * MRGSShareBroadcastReceiver, and onActivityResult forwards the code and finishes.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareTextOptions;

public class MRGSShareActivityProxy extends Activity {

    /**
     * Lets onActivityResult ignore results of any other request this activity starts.
     */
    private static final int REQUEST_CODE = 4342;

    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_OPTIONS = "options";
    private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";

    @Nullable
    private ResultReceiver resultReceiver;

    public static void start(@NonNull Context context, @NonNull MRGSShareOptions options, @Nullable ResultReceiver resultReceiver) {
        final Bundle data = new Bundle();
        data.putParcelable(EXTRA_OPTIONS, options);
        data.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);

        final Intent intent = new Intent(context, MRGSShareActivityProxy.class);
        intent.putExtra(EXTRA_DATA, data);
        // NEW_TASK is needed because context may be an application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedkStartActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Bundle bundle = intent.getBundleExtra(EXTRA_DATA);
        // Without the bundle or the options nothing can be shared, so the activity closes without
        // notifying any receiver.
        if (bundle == null) {
            MRGSLog.error("MRGSShareActivityProxy data cannot be null.");
            finish();
            return;
        }

        final MRGSShareOptions options = bundle.getParcelable(EXTRA_OPTIONS);
        if (options == null) {
            MRGSLog.error("MRGSShareActivityProxy share options cannot be null.");
            finish();
            return;
        }
        resultReceiver = bundle.getParcelable(EXTRA_RESULT_RECEIVER);
        // The chooser reports the picked app to MRGSShareBroadcastReceiver and its result here.
        final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Only text options add content; any other options type opens the chooser with an empty
        // text/plain share.
        if (options instanceof MRGSShareTextOptions) {
            share.putExtra(Intent.EXTRA_TEXT, ((MRGSShareTextOptions) options).getText());
        }
        startActivityForResult(Intent.createChooser(share, null, MRGSShareBroadcastReceiver.newIntentSender(this)), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQUEST_CODE) {
            return;
        }

        MRGSLog.d("MRGSShareActivityProxy, share result: " + resultCode);

        if (resultReceiver != null) {
            // The receiver gets the chooser's result code with a null bundle.
            resultReceiver.send(resultCode, null);
        }

        // Closes the proxy once the result is delivered, so it does not stay on the back stack.
        if (!isFinishing()) {
            finish();
        }
    }

    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored; otherwise this logs a fixed line and starts the activity from
        // the given context.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
