/*
 * Writes log messages to rotating files through java.util.logging, passing each message to one
 * background thread so the caller does no disk writing itself. Records are built on the caller's
 * thread so they keep its name and id. The worker then publishes them to an MRGSFilesHandler,
 * which writes the formatted line and rotates files. The sending-related methods only delegate to
 * that handler, which decides which finished log is offered next and which files are removed.
 */
package games.my.mrgs.internal.logger;

import android.content.Context;
import android.util.Log;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class MRGSFileLogger implements MRGSLogger {

    private final Logger logger = Logger.getLogger("MRGSLogger");
    private final MRGSFilesHandler fileHandler;
    private final Executor worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "MRGSFileLoggerThread"));

    public MRGSFileLogger(Context context) {
        logger.setLevel(Level.ALL);
        // Active logs live in the app directory, completed logs in the cache directory
        String logsDir = MRGSFileManager.getWritableAppPath(context) + "mrgservice/logs/";
        String logsDirCache = context.getCacheDir() + File.separator + "mrgservice/logs/";

        fileHandler = new MRGSFilesHandler(logsDir, logsDirCache);
        fileHandler.setFormatter(new MRGSLogBufferFormatter());
        logger.addHandler(fileHandler);
        // Keeps records away from the root logger's handlers, so they reach only the file handler.
        logger.setUseParentHandlers(false);
    }

    /**
     * Returns null instead of throwing when the directories or the first log file cannot be set
     * up, so callers must check the result.
     */
    public static MRGSLogger newInstance(Context context) {
        try {
            return new MRGSFileLogger(context);
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't create a logger.", e);
            return null;
        }
    }

    @Override
    public void setSendingEnabled(boolean sendingEnabled) {
        fileHandler.setSendingEnabled(sendingEnabled);
    }

    @Override
    public File getFirstCompletedLog() {
        return fileHandler.getFirstCompletedLog();
    }

    @Override
    public boolean deleteLogFile(String logFile) {
        return fileHandler.deleteLog(logFile);
    }

    @Override
    public void log(final String message) {
        try {
            // Built here rather than on the worker so that MRGSLogRecord captures the calling
            // thread. The catch also covers execute rejecting the task.
            final LogRecord record = new MRGSLogRecord(Level.INFO, message);
            // The single-thread executor publishes records one at a time, in the order they were
            // submitted.
            worker.execute(() -> logger.log(record));
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't log message: " + message, e);
        }
    }

    /**
     * Produces one line per record: a millisecond-precision timestamp, then "threadName(threadId):
     * message" and a newline.
     */
    private static class MRGSLogBufferFormatter extends Formatter {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        @Override
        public String format(final LogRecord record) {
            Date date = new Date(record.getMillis());
            return new StringBuffer(1000)
                    .append(dateFormat.format(date))
                    .append(" ")
                    .append(currentThreadInfo(record))
                    .append(": ")
                    .append(record.getMessage())
                    .append("\n")
                    .toString();
        }

        /**
         * Uses the thread captured when the record was made. Other record types fall back to the
         * thread running the formatter, which here is the logging worker.
         */
        private String currentThreadInfo(LogRecord record) {
            long threadId;
            String threadName;
            if (record instanceof MRGSLogRecord) {
                MRGSLogRecord mrgsLogRecord = (MRGSLogRecord) record;
                threadId = mrgsLogRecord.threadId;
                threadName = mrgsLogRecord.threadName;
            } else {
                Thread thread = Thread.currentThread();
                threadId = thread.getId();
                threadName = thread.getName();
            }

            return new StringBuffer(threadName)
                    .append("(")
                    .append(threadId)
                    .append(")")
                    .toString();
        }
    }

    private static class MRGSLogRecord extends LogRecord {
        final long threadId;
        final String threadName;

        public MRGSLogRecord(Level level, String msg) {
            super(level, msg);
            Thread thread = Thread.currentThread();
            threadId = thread.getId();
            threadName = thread.getName();
        }
    }

}
