package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.internal.identifier.MRGSOpenUDIDService;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSHandlersTest {

    @Test
    public void openUdidServiceAnswersOtherApps() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        RuntimeEnvironment.getApplication().getSharedPreferences("open_udid_cache", 0).edit().putString("openUdid", "udid-1").commit();
        MRGSOpenUDIDService service = Robolectric.buildService(MRGSOpenUDIDService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent("games.my.mrgs.intent.action.OPEN_UDID")));
        AtomicReference<String> reply = new AtomicReference<>();
        Message request = Message.obtain(null, 1);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            reply.set(msg.getData().getString("udid"));
            return true;
        }));
        messenger.send(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("udid-1", reply.get());
    }

    @Test
    public void shareProxyOpensTheChooserAndReportsBack() {
        AtomicReference<Integer> code = new AtomicReference<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code.set(resultCode);
            }
        };
        Bundle data = new Bundle();
        data.putParcelable("options", new Options());
        data.putParcelable("resultReceiver", receiver);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MRGSShareActivityProxy.class).putExtra("data", data);
        MRGSShareActivityProxy proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, intent).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(4342, chooser.requestCode);
        shadowOf(proxy).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Integer.valueOf(Activity.RESULT_OK), code.get());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void shareReceiverReportsTheChosenAppOnce() {
        AtomicReference<MRGSShareResult> result = new AtomicReference<>();
        MRGSShareBroadcastReceiver.shareResultListener = (shared, error) -> result.set(shared);
        Intent chosen = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.chat", "com.example.chat.Share"));
        new MRGSShareBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), chosen);
        assertEquals(MRGSShareResult.Status.SHARED, result.get().getStatus());
        assertEquals("com.example.chat/com.example.chat.Share", result.get().getChosenTarget());
        assertNull(MRGSShareBroadcastReceiver.shareResultListener);
    }

    @Test
    public void storePollerFindsNoCountryWithoutBilling() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        games.my.mrgs.internal.store.StoreManager store = new games.my.mrgs.internal.store.StoreManager(RuntimeEnvironment.getApplication());
        store.onAppStarted();
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idle();
        store.onAppStopped();
        assertNull(DeviceUtils.getGPStoreCountryCode());
    }

    static final class Options extends MRGSShareOptions {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<Options> CREATOR = new Creator<Options>() {
            @Override
            public Options createFromParcel(Parcel source) {
                return new Options();
            }

            @Override
            public Options[] newArray(int size) {
                return new Options[size];
            }
        };
    }
}
