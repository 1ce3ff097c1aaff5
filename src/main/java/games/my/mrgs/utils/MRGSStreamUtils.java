package games.my.mrgs.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public abstract class MRGSStreamUtils {

    public static void copy(InputStream inputStream, OutputStream outputStream) {
        copy(inputStream, outputStream, 1024);
    }

    /**
     * The whole stream is decoded as UTF-8 in memory. The input stream is not closed here.
     */
    public static String streamToString(InputStream inputStream) {
        BufferedInputStream in;
        ByteArrayOutputStream out;

        in = new BufferedInputStream(inputStream);
        out = new ByteArrayOutputStream();

        copy(in, out);

        try {
            out.flush();
            return new String(out.toByteArray(), Charset.forName("utf-8"));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reading continues until read returns -1. A read of 0 bytes does not stop the loop.
     * IOExceptions escape unchecked.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream, int buffer) {
        StreamWriter writer = new StreamWriter(buffer);

        try {
            while (writer.write(inputStream, outputStream) >= 0) {}
            outputStream.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void closeSilently(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ignored) {}
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static class StreamWriter {
        private byte[] buffer;

        StreamWriter(int size) {
            buffer = new byte[size];
        }

        int write(InputStream in, OutputStream out) throws IOException {
            // clear array
            Arrays.fill(buffer, (byte) 0);
            int res = in.read(buffer);
            if (res > 0) {
                out.write(buffer, 0, res);
            }
            return res;
        }

    }
}
