package games.my.mrgs.internal.logger;

import java.io.File;

/**
 * Keeps the SDK's log lines in files; completed files can be sent to the server and deleted.
 */
public interface MRGSLogger {
    void log(String message);

    void setSendingEnabled(boolean sendingEnabled);

    File getFirstCompletedLog();

    /**
     * Takes a file name as text, not the File that getFirstCompletedLog returns.
     */
    boolean deleteLogFile(String logFile);
}
