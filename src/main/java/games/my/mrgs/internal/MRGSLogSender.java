/*
 * Uploads finished log files one at a time. sendIfReady takes the first completed log from the
 * MRGSLogger, queues it with MRGSTransferManager and sets isWaitingResult. When a LogToServer
 * response arrives, onRequestSuccess deletes the named file and clears the flag, so the next call
 * can send the following log.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.io.IOException;

public final class MRGSLogSender {

    static class MRGSLogRequest extends MRGSRequest {

        /**
         * The file name goes into the sending params, where onRequestSuccess reads it back under
         * SENDING_PARAMS to choose the file to delete.
         */
        @NonNull
        public static MRGSMap createRequest(@NonNull String filename,
                                            @NonNull String log) {
            MRGSRequest request = new MRGSLogRequest();
            request.mPost.put("log", log);
            request.mSendingParams.put("NOT_STORE", true);
            request.mSendingParams.put("log_name", filename);
            return request.build();
        }

        private MRGSLogRequest() {
            mGet.put("action", "LogToServer");
        }
    }

    private final MRGSLogger logger;
    private boolean isWaitingResult = false;

    public MRGSLogSender(MRGSLogger logger) {
        this.logger = logger;
    }

    public synchronized void sendIfReady() {
        if (logger == null || isWaitingResult) return;
        final File logFile = logger.getFirstCompletedLog();
        if (logFile == null) return;
        // If reading or queuing fails, the flag stays false, so the next call retries the same
        // first completed log.
        try {
            MRGSTransferManager.addToSendingBuffer(MRGSLogRequest.createRequest(logFile.getName(),  MRGSFileManager.fileToString(logFile)));
            isWaitingResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRequestSuccess(String result, MRGSMap request) {
        if (logger != null) {
            MRGSMap mrgsMap = MRGSJson.mapWithString(result);
            if (mrgsMap != null && mrgsMap.valueForKey("action") != null && "LogToServer".equals(mrgsMap.valueForKey("action").toString())) {
                Object value = request.getFromPath("SENDING_PARAMS", "log_name");
                if (value instanceof String) {
                    // The flag clears only when the delete succeeds; until then, sendIfReady sends
                    // no further log.
                    boolean done = logger.deleteLogFile(value.toString());
                    if (done) {
                        isWaitingResult = false;
                    }
                }
            }
        }
    }
}
