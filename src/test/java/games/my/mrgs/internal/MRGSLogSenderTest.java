/*
 * Starts the SDK as a test device pointed at a local game server and writes lines at five log
 * levels. It then checks that each line, in its formatted form, appears in the .log files on disk.
 * Next, it adds 64 KiB of lines to complete the first file, and waits until the server has
 * answered a LogToServer upload and that file is gone. The helpers concatenate all .log files in
 * name order and poll, idling the main looper between checks.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mrgs.GameServer;

/**
 * The logging job on a test device: log lines go to the file log, and once the stand-in server
 * answers isTest=1 a completed log file is uploaded as LogToServer and deleted on the echo.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSLogSenderTest {

    @Test
    public void logLinesGoToTheFileAndATestDeviceUploadsThem() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // The last argument, a client id, is null because this test uses no MyGames sign-in.
        GameServer server = GameServer.shared("1234", "test-secret", RuntimeEnvironment.getApplication().getPackageName(), "ANDROID", null);
        // Points the SDK at this server before service starts it.
        MRGService.getInstance().setHost(server.host());
        MRGServiceParams params = MRGServiceParams.init("1234", "test-secret", MRGSPlatform.ANDROID);
        params.setTestDevice(true);
        MRGService.service(RuntimeEnvironment.getApplication(), params);
        // Builds and resumes a game activity, as a running game would have.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        File logs = new File(MRGSFileManager.getWritableAppPath(RuntimeEnvironment.getApplication()) + "mrgservice/logs/");
        MRGSLog.d("line d");
        MRGSLog.vp("line vp");
        MRGSLog.warning("line warning");
        // The error line carries the exception's message, so the file should contain "line error
        // boom".
        MRGSLog.error("line error", new IllegalStateException("boom"));
        MRGSLog.printStackTrace("line trace");
        // Lines reach disk after the log calls return, so the test waits for the last one before
        // checking all five.
        waitFor(() -> text(logs).contains("line trace"));
        for (String line : new String[]{"line d", "line vp", "line warning", "line error boom", "printStackTrace for function call: line trace"}) {
            assertTrue(line, text(logs).contains(line));
        }

        // 64 KiB more completes the first file, which a test device may send.
        File first = files(logs)[0];
        // Each of the 64 lines is 1024 'x' characters, which adds 65,536 characters plus per-line
        // formatting.
        char[] kilobyte = new char[1024];
        Arrays.fill(kilobyte, 'x');
        for (int i = 0; i < 64; i++) {
            MRGSLog.d(new String(kilobyte));
        }
        // Polls up to 600 times at 100 ms, about a minute; the asserts that follow report which
        // condition failed.
        waitFor(() -> server.received().contains("LogToServer 200") && !first.exists());
        assertTrue(server.received().contains("LogToServer 200"));
        assertFalse(first.exists());
    }

    private static File[] files(File dir) {
        // Keeps only .log files, sorted by name, so files[0] is the first file in that order.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    private static String text(File dir) {
        StringBuilder text = new StringBuilder();
        for (File file : files(dir)) {
            text.append(MRGSFileManager.fileToString(file));
        }
        return text.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 600 rounds; callers assert afterwards.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
