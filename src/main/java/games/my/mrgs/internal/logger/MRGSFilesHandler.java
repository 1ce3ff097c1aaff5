/*
 * Keeps log output in size-limited files. The file in use and up to three earlier "active" files
 * stay in a persistent directory, and finished files are moved to a cache directory that holds up
 * to forty, oldest first. On construction it re-registers files left by earlier runs, keeps only
 * the newest of each kind, and opens a new file named after the current time. A MeteredStream
 * counts each published record after it is flushed. When the count reaches the limit the file is
 * rotated, and the sending flag decides whether the oldest active file is moved to the cache or
 * deleted.
 */
package games.my.mrgs.internal.logger;

import android.util.Log;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

final class MRGSFilesHandler extends StreamHandler {

    private final String persistentDir;
    private final String cacheDir;
    /**
     * Byte count after which publish rotates to a new file; 0 turns rotation off.
     */
    private final int limit;

    /**
     * Counting wrapper around the current file's stream; replaced on every open.
     */
    private MeteredStream meter;
    /**
     * The file being written; it joins activeLogs only when it is rotated out.
     */
    private File logFile;

    private boolean isSendingEnabled = false;

    /**
     * Earlier files in the persistent directory, oldest at the head; capped at three, so
     * changeLogFile polls one out before adding.
     */
    private final LinkedBlockingQueue<File> activeLogs = new LinkedBlockingQueue<>(3);
    private final LinkedBlockingQueue<File> completedLogs = new LinkedBlockingQueue<>(40);

    public MRGSFilesHandler(String persistentDir, String cacheDir) {
        this(persistentDir, cacheDir, 65536);
    }

    public MRGSFilesHandler(String persistentDir, String cacheDir, int limit) {
        // Rejects an empty persistent directory or a negative limit; the cache directory is not
        // checked.
        if (persistentDir.length() < 1 || limit < 0)
            throw new IllegalArgumentException();

        this.persistentDir = persistentDir;
        this.cacheDir = cacheDir;
        this.limit = limit;

        // Restoring runs before the new file is created, so the new file is not counted among the
        // old logs.
        restoreLogs();
        startLogging();
    }

    private void open(File fname, boolean append) {
        int len = 0;
        // When appending, the file's current length seeds the byte count. E.g. a 60000-byte file
        // under the 65536 limit rotates after about 5536 more bytes.
        if (append) len = (int) fname.length();
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(fname.toString(), append);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        BufferedOutputStream bout = new BufferedOutputStream(fout);
        this.meter = new MeteredStream(bout, len);
        setOutputStream(meter);
    }

    private void restoreLogs() {
        File logDirectory = new File(persistentDir);
        if (logDirectory.exists() && logDirectory.isDirectory()) {
            File[] outdatedActiveLogs = logDirectory.listFiles((dir, name) -> name.endsWith(".log"));
            sortLogs(outdatedActiveLogs);
            if (outdatedActiveLogs != null && outdatedActiveLogs.length > 0) {
                List<File> logsList = new ArrayList<>(Math.min(outdatedActiveLogs.length, 3));
                // Walks from the newest file backward, keeping the first three and inserting each
                // at the front so the order stays ascending; older files are deleted. E.g. t1..t5
                // keeps t3, t4, t5 and deletes t1, t2.
                for (long i = (outdatedActiveLogs.length - 1), j = 0; i >= 0; i--, j++) {
                    if (j < 3) {
                        logsList.add(0, (outdatedActiveLogs[(int) i]));
                    } else {
                        MRGSFileManager.deleteFileSilently(outdatedActiveLogs[(int) i]);
                    }
                }
                activeLogs.addAll(logsList);
            }
        }

        File logDirectoryCache = new File(cacheDir);
        if (logDirectoryCache.exists() && logDirectoryCache.isDirectory()) {
            File[] outdatedCachedLogs = logDirectoryCache.listFiles((dir, name) -> name.endsWith(".log"));
            sortLogs(outdatedCachedLogs);
            if (outdatedCachedLogs != null && outdatedCachedLogs.length > 0) {
                List<File> logsCacheList = new ArrayList<>(Math.min(outdatedCachedLogs.length, 40));
                // Same trimming, using the completed-log capacity of forty.
                for (long i = (outdatedCachedLogs.length - 1), j = 0; i >= 0; i--, j++) {
                    if (j < 40) {
                        logsCacheList.add(0, (outdatedCachedLogs[(int) i]));
                    } else {
                        MRGSFileManager.deleteFileSilently(outdatedCachedLogs[(int) i]);
                    }
                }
                completedLogs.addAll(logsCacheList);
            }
        }
    }

    /**
     * Orders files by the number before the first dot, which createLogFile sets to the creation
     * time in milliseconds, so ascending means oldest first. Names that don't parse are logged and
     * compare as equal.
     */
    private void sortLogs(File[] logs) {
        if (logs != null && logs.length > 0) {
            Arrays.sort(logs, (o1, o2) -> {
                try {
                    String[] filename1 = o1.getName().split("\\.");
                    String[] filename2 = o2.getName().split("\\.");
                    return Long.compare(Long.parseLong(filename1[0]), Long.parseLong(filename2[0]));
                } catch (Exception e) {
                    Log.e("MRGService", "Couldn't sort logs, cause " + e);
                }
                return 0;
            });
        }
    }

    private void startLogging() {
        logFile = createLogFile(persistentDir);
        open(logFile, true);
    }

    private File createLogFile(String logsDir) {
        File logDirectory = new File(logsDir);
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        // If a file with this name already exists, it is reused rather than recreated.
        String fileName = System.currentTimeMillis() + ".log";
        File newLog = new File(logDirectory, fileName);
        try {
            if (!newLog.exists()) {
                newLog.createNewFile();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return newLog;
    }

    /**
     * Closes the current file, makes room in activeLogs, queues the closed file there and opens a
     * fresh one.
     */
    synchronized void changeLogFile() {
        // The level is OFF during the swap so isLoggable rejects records meanwhile. It is restored
        // at the end even if opening fails, because the catch does not rethrow.
        Level level = getLevel();
        setLevel(Level.OFF);
        super.close();
        try {
            if (activeLogs.size() >= 3) {
                if (isSendingEnabled) {
                    // Drops the oldest completed file so completedLogs keeps at most forty
                    // entries.
                    if (completedLogs.size() >= 40) {
                        MRGSFileManager.deleteFileSilently(completedLogs.poll());
                    }
                    // If can send, move the first active log to the completed logs
                    File prepareToSend = activeLogs.poll();
                    if (prepareToSend != null) {
                        File completedFile = MRGSFileManager.moveFile(prepareToSend, new File(cacheDir));
                        if (completedFile != null) {
                            completedLogs.add(completedFile);
                        }
                    }
                } else {
                    // If can't send, delete first active log
                    MRGSFileManager.deleteFileSilently(activeLogs.poll());
                }
            }
            activeLogs.add(logFile);

            logFile = createLogFile(persistentDir);
            boolean append = false; // always false. File always created new.
            open(logFile, append);

        } catch (Exception e) {
            // The failure goes to the handler's ErrorManager instead of being thrown, so the
            // caller of publish does not see it.
            reportError(null, e, ErrorManager.OPEN_FAILURE);
        }
        setLevel(level);
    }

    public void setSendingEnabled(boolean canSend) {
        isSendingEnabled = canSend;
    }

    /**
     * Offers the oldest completed file first. Only when none exist and sending is enabled does it
     * fall back to the oldest active file, never the one being written.
     */
    public File getFirstCompletedLog() {
        if (!completedLogs.isEmpty()) {
            return completedLogs.peek();
        } else if (isSendingEnabled && !activeLogs.isEmpty()) {
            return activeLogs.peek();
        }
        return null;
    }

    public boolean deleteLog(String logFile) {

        //First search and delete completed log
        for (File log : completedLogs) {
            if (log.getName().equals(logFile)) {
                // The non-short-circuit & removes the queue entry even if deleting the file fails;
                // the result is true only when both succeed.
                return MRGSFileManager.deleteFileSilently(log) & completedLogs.remove(log);
            }
        }

        //Then, as we have anything to send, delete active log.
        for (File log : activeLogs) {
            return MRGSFileManager.deleteFileSilently(log) & activeLogs.remove(log);
        }

        return false;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        super.publish(record);
        flush();
        // With the default 65536 limit, the record that takes the count to 65536 or past it still
        // goes to the current file; the next record goes to the new one.
        if (limit > 0 && meter.written >= limit) {
            changeLogFile();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged. The RuntimeException
        // return type only lets callers write throw rethrow(t), which tells the compiler that
        // branch ends.
        throw (T) thrown;
    }

    /**
     * Forwards bytes to the wrapped buffered stream and counts them, rethrowing any error
     * unchanged.
     */
    private static class MeteredStream extends OutputStream {

        private final OutputStream out;
        /**
         * Counts bytes handed to the buffered stream, plus the starting length given when
         * appending; publish compares it with limit.
         */
        private int written;

        MeteredStream(OutputStream out, int written) {
            this.out = out;
            this.written = written;
        }

        @Override
        public void write(int b) {
            try {
                out.write(b);
                written++;
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        public void write(byte[] buff) {
            try {
                out.write(buff);
                written += buff.length;
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        public void write(byte[] buff, int off, int len) {
            try {
                out.write(buff, off, len);
                written += len;
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        public void flush() {
            try {
                out.flush();
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        public void close() {
            try {
                out.close();
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }
    }
}
