package games.my.mrgs.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public abstract class MRGSFileManager {

    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     * Prefers dataDir/Documents/ and falls back to dataDir/ when that folder cannot be created.
     * Returns "" when there is no context, so derived paths become relative.
     */
    public static String getWritableAppPath(Context context) {
        if (context == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo == null) return "";

        String path = applicationInfo.dataDir + File.separator;
        String documentsPath = path + "Documents" + File.separator;

        return createDirs(documentsPath) ? documentsPath : path;
    }

    public static String getPastboardPath() {
        String path = getWritableAppPath() + "mrgservice/";
        if (!MRGSFileManager.existFile(path)) {
            MRGSFileManager.createDirs(path);
        }

        return path;
    }

    public static String getAuthPath() {
        String path = getWritableAppPath() + "mrgsauth/";

        if (!existFile(path)) {
            createDirs(path);
        }
        return path;
    }

    // Files

    public static boolean existFile(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    public static boolean createDirs(String path) {
        // A separator is prepended to the path, so a relative path is resolved from the filesystem
        // root.
        File dir = new File(File.separator + path);
        if (!dir.exists()) {
            return dir.mkdirs();
        }

        return true;
    }

    public static boolean writeFile(byte[] data, String filename) {
        return writeFile(data, new File(filename));
    }

    /**
     * Any existing content of the file is overwritten. The stream is not closed if the write
     * throws.
     */
    public static boolean writeFile(byte[] data, File file) {
        FileOutputStream fp;
        try {
            fp = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            MRGSLog.error("MRGService", e);
            return false;
        }

        try {
            fp.write(data);
            fp.close();
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            MRGSStreamUtils.closeSilently(fp);
            return false;
        }

        return true;
    }

    public static byte[] readFile(String filename) {
        return readFile(new File(filename));
    }

    /**
     * Reads the whole file in one call. Files larger than Integer.MAX_VALUE bytes overflow the
     * cast, and a single read may return fewer bytes than the buffer holds.
     */
    public static byte[] readFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        RandomAccessFile fp = null;
        try {
            fp = new RandomAccessFile(file, "r");

            byte[] data = new byte[(int) fp.length()];
            fp.read(data);
            fp.close();
            return data;
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            MRGSStreamUtils.closeSilently(fp);
            return null;
        }
    }

    /**
     * Returns false for null, for a failed delete, and for any exception, and never throws.
     */
    public static boolean deleteFileSilently(File file) {
        try {
            if (file != null && file.delete()) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * A missing file is rethrown unchecked as FileNotFoundException even though the method
     * declares no checked exception.
     */
    public static String fileToString(File file) {
        try {
            return MRGSStreamUtils.streamToString(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Moves by copying and then deleting the source. Returns null if the destination cannot be
     * created or if copying fails; an existing file with the same name is overwritten.
     */
    @Nullable
    public static File moveFile(File input, File outDirectory) {
        File outFile = null;
        InputStream in = null;
        OutputStream out = null;
        try {

            if (!outDirectory.exists()) {
                outDirectory.mkdirs();
            }

            // mkdirs can fail silently, so the directory's existence is checked again.
            if (! outDirectory.exists()) return null;

            outFile = new File(outDirectory, input.getName());

            if (! outFile.exists()) {
                outFile.createNewFile();
            }

            if (! outFile.exists()) return null;

            in = new FileInputStream(input);
            out = new FileOutputStream(outFile);

            MRGSStreamUtils.copy(in, out, 8192);
            // The result of the delete is ignored, so the source may remain while the copy is
            // still returned.
            input.delete();
        }
        catch(Exception e) {
            Log.e("MRGService", "Couldn't move a file, cause: " + e);
            return null;
        }
        finally {
            MRGSStreamUtils.closeSilently(in);
            MRGSStreamUtils.closeSilently(out);
        }

        return outFile;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
