/*
 * Queues analytics requests, persists them across pauses, and sends them from one low-priority
 * background thread to the service API. Callers add request maps from any thread. Metric requests
 * are held back and merged into batches, and every other request is stamped with device, app and
 * user fields before it enters the sending buffer. The worker thread restores the saved buffer,
 * then wakes every five seconds or on a signal to merge metrics, flush the log sender and post
 * each buffered item as a signed HTTP request. Failed items are reported to the delegate and put
 * back for a later pass.
 */
package games.my.mrgs.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.FirebaseUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds only static state, so the whole process shares one sending queue, one worker thread and
 * one delegate.
 */
public abstract class MRGSTransferManager {
    /**
     * Referrer checks run through this main-looper handler, so checkReferrer executes on the UI
     * thread. A message is recognised only by its arg1 tag of 1000, and any other message is left
     * unhandled by returning false.
     */
    private static void initHandler() {
        _handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.arg1 == 1000) {
                final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                // _isReferChecked becomes true only once the service reports the referrer as
                // received, so checkReferer keeps posting one message per send cycle until then.
                final boolean isReferrerReceived = service.checkReferrer();
                if (isReferrerReceived) {
                    _isReferChecked = true;
                }

                return true;
            }

            return false;
        });
    }

    /**
     * Carries failure text for SendCallback.failed, which passes getMessage() on to the delegate
     * and into the retry metadata.
     */
    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(final String message) {
            super(message);
        }
    }

    /**
     * Receives the outcome of each request. uploadFinished gets the raw response body, and
     * uploadFailed gets the item (null when the body was empty) together with the error text.
     */
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(final String response, final MRGSMap params);
        void uploadFailed(final MRGSMap sendItem, final String error, final MRGSMap params);
    }

    /**
     * Each request ends in exactly one of these calls, and each implementation must remove the
     * item from runningRequests or the send loop in sendData never advances.
     */
    interface SendCallback {
        void succeeded(final MRGSMap sendItem, final String data);
        void failed(final MRGSMap sendItem, final Exception exc);
    }

    /**
     * Lets the device-id callback built in requestRestClient reach the request's params, its queue
     * item and its result callback without capturing locals.
     */
    abstract static class SendUIDCallback implements MRGSDevice.CallbackOpenUDID {

        final MRGSMap params;
        final MRGSMap sendItem;
        final SendCallback callback;

        SendUIDCallback(final MRGSMap params, final MRGSMap sendItem, final SendCallback callback) {
            this.params = params;
            this.sendItem = sendItem;
            this.callback = callback;
        }
    }

    /**
     * Replaced on each run() call and dereferenced without a null check, so run() must happen
     * before any request completes.
     */
    private static MRGSTransferManagerDelegate _delegate;

    /**
     * Items waiting for the next send pass. Every read and write is guarded by synchronizing on
     * this list, and items added with sendNow go to index 0.
     */
    private static final List _sendingBuffer = new ArrayList();
    /**
     * Items moved out of the buffer for the current pass. An item leaves the queue only when its
     * callback removes it, and saveSendingBufferSync persists whatever is still here.
     */
    private static final LinkedBlockingQueue runningRequests = new LinkedBlockingQueue<MRGSMap>();

    /**
     * Raw metric requests waiting to be merged. Access goes through static synchronized methods,
     * and mergeMetrics swaps in a new list instead of clearing this one.
     */
    private static List _metrics = new ArrayList();
    /**
     * Starts at 0, so the first loop iteration always merges; after that the merge repeats at most
     * once every 300 seconds.
     */
    private static int _metricsLastMergeTime;

    /**
     * Created lazily by initHandler the first time run() starts the worker thread.
     */
    private static Handler _handler = null;

    /**
     * Both the lock and the condition stay null until run() creates them, and sendNow checks for
     * that before signalling.
     */
    private static ReentrantLock lock;
    private static Condition sendNowCondition;
    /**
     * Zero means nothing has been sent yet, and in that state sendData adds no online ping.
     */
    private static long _lastSendTime = 0;
    /**
     * Written by the lifecycle calls and read on the worker thread, which is why it is volatile.
     * _pauseStartTimestamp is in the same unix-second units as MRGS.timeUnix().
     */
    private static volatile boolean _isPause;
    private static long _pauseStartTimestamp;
    /**
     * Starts from the stored user default, is forced false on test devices, and becomes true once
     * the handler sees the referrer.
     */
    private static volatile boolean _isReferChecked;

    /**
     * Created once and never replaced, so later run() calls only swap the delegate and log sender.
     */
    private static Thread thread;
    private static MRGSLogSender logSender;

    /**
     * Synchronized so two first calls cannot both see a null thread and start two workers.
     */
    static synchronized void run(final MRGSLogger logger, final MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;

        logSender = new MRGSLogSender(logger);

        // A test device always re-checks the referrer, whatever value is stored.
        _isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);
        if (MRGService.getInstance().isTestDevice()) {
            _isReferChecked = false;
        }

        if (thread == null) {
            initHandler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The saved buffer is restored before anything is sent, and restored items go
                    // ahead of anything queued since start.
                    openSendingBuffer();
                    int countWait = 5;

                    // Waits at most five one-second sleeps for the advertising id, so requests
                    // sent early can carry it. After that it goes on without the id.
                    while (countWait > 0 && !MRGSDevice.getInstance().isAdvertisingIdSet()) {
                        countWait--;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // Each pass runs while holding the lock, so a sendNow signal can only land
                    // while this thread is waiting. A signal or the 5-second timeout starts the
                    // next pass.
                    while (true) {
                        lock.lock();
                        try {
                            tryToMergeMetrics();
                            logSender.sendIfReady();
                            tryToSendData();
                            sendNowCondition.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            sendData();
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            };

            thread = new Thread(runnable, "MRGSTransferManagerThread");
            // The lock and condition are created before start() because the runnable uses them on
            // its first pass.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            // Registers the worker thread with crash reporting only when the service has crash
            // reports turned on.
            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    /**
     * The condition reduces to returning early only when the app has been paused for at least 15
     * seconds. For example, paused at t=100, a pass at t=110 still sends and one at t=115 does
     * not.
     */
    private static void tryToSendData() {
        if ((_isPause && (!_isPause || MRGS.timeUnix() - _pauseStartTimestamp >= 15))) {
            return;
        }

        // Posts the referrer check to the main thread before each send, as long as the referrer
        // has not been seen.
        checkReferer();
        sendData();
    }

    /**
     * Keeps merged metrics flowing at least every 300 seconds even when fewer than five metrics
     * arrive to trigger a batch.
     */
    private static void tryToMergeMetrics() {
        if (MRGS.timeUnix() - _metricsLastMergeTime >= 300) {
            _metricsLastMergeTime = MRGS.timeUnix();
            MRGSMap metricsObj = mergeMetrics();

            if (metricsObj != null && metricsObj.size() > 0) {
                internalAddToSendingBuffer(metricsObj);
            }
        }
    }

    /**
     * Only posts a message; the check itself runs later on the main thread through the handler
     * from initHandler.
     */
    private static void checkReferer() {
        if (!_isReferChecked) {
            Message message = new Message();
            message.arg1 = 1000;
            _handler.sendMessage(message);
        }
    }

    /**
     * Signals from a background thread because the caller may not be allowed to block on the lock.
     * Calls made before run() are dropped.
     */
    private static void sendNow() {
        ThreadUtils.invokeInBackground(() -> {
            if (lock != null && sendNowCondition != null) {
                lock.lock();
                sendNowCondition.signal();
                lock.unlock();
            }
        });
    }

    /**
     * Runs on the worker thread. It moves the whole buffer into runningRequests and posts each
     * item in turn, then saves the buffer if the app is paused.
     */
    private static void sendData() {
        ((MRGSApplicationImpl)MRGSApplication.getInstance()).dateChange();

        boolean isSendingBufferEmpty;

        synchronized (_sendingBuffer) {
            isSendingBufferEmpty = _sendingBuffer.isEmpty();

            // After more than 180 idle seconds with nothing queued, an online ping is requested.
            // It goes through the asynchronous addToSendingBuffer, and isSendingBufferEmpty is set
            // false to force the send path.
            if (isSendingBufferEmpty && _lastSendTime > 0 && MRGS.timeUnix() - _lastSendTime > 180) {
                MRGSMap onlineObj = new MRGSMap();
                MRGSMap eventObjGET = new MRGSMap();
                eventObjGET.put("action", "online");
                onlineObj.put("GET", eventObjGET);
                addToSendingBuffer(onlineObj);
                isSendingBufferEmpty = false;
            }
        }

        if (!isSendingBufferEmpty) {
            if (MRGSDevice.getInstance().getReachability() > 0) {
                SendCallback callback = new SendCallback() {
                    @Override
                    public void succeeded(MRGSMap sendItem, String data) {
                        // Removing the item is what lets the peek loop below move on to the next
                        // request.
                        runningRequests.remove(sendItem);
                        handleLoadData(data, (MRGSMap)sendItem.get("params"));
                    }

                    @Override
                    public void failed(MRGSMap sendItem, Exception exc) {
                        // The delegate hears about every failure, including ones that are then
                        // queued again.
                        runningRequests.remove(sendItem);
                        _delegate.uploadFailed(sendItem, exc.getMessage(), (MRGSMap)sendItem.get("params"));
                        MRGSLog.d("exception = " + exc.getLocalizedMessage());

                        // Resend request
                        synchronized (_sendingBuffer) {
                            // The retry flags come from the item's SENDING_PARAMS. A missing flag
                            // counts as false, so by default an item is resent and goes to the
                            // back of the queue.
                            MRGSMap sendObjParams = (MRGSMap)sendItem.get("params");
                            boolean sendNow = false;
                            boolean dontResend = false;
                            if (sendObjParams != null) {
                                MRGSMap prmSendingParams = (MRGSMap)sendObjParams.get("SENDING_PARAMS");
                                if (prmSendingParams != null) {
                                    Object prmNow = prmSendingParams.get("SEND_NOW");
                                    Object prmDontResend = prmSendingParams.get("DONT_RESEND");
                                    sendNow = prmNow != null && (boolean)prmNow;
                                    dontResend = prmDontResend != null && (boolean)prmDontResend;
                                }
                            }

                            if (!dontResend) {
                                // Set identifier for end to end tracking of request
                                if (sendObjParams != null) {
                                    // Chains retries. For example, an item with requestUniqueId A
                                    // that fails with "ResponseCode = 500" gets
                                    // previousRequestIdentifier A, that reason, and a fresh id B.
                                    // A failure of B would then link back to B.
                                    MRGSMap params = (MRGSMap) sendObjParams.get("POST");
                                    if (params != null) {
                                        String previousRequestIdentifier = (String) params.get("requestUniqueId", "");
                                        params.addObject("previousRequestIdentifier", previousRequestIdentifier);
                                        params.addObject("previousRequestFailReason", exc.getMessage());
                                        params.addObject("requestUniqueId", MRGSTransferManager.generateUniqueRequestIdentifier());
                                    }
                                }

                                // Failed items go back into the buffer, not into runningRequests,
                                // so they are retried on a later pass and not in this loop.
                                if (sendNow)
                                    _sendingBuffer.add(0, sendItem);
                                else
                                    _sendingBuffer.add(sendItem);
                            }
                        }
                    }
                };

                // Buffer items are moved over under the buffer lock so that items added meanwhile
                // wait for the next pass.
                synchronized (_sendingBuffer) {
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                MRGSMap sendItem;
                // The send is synchronous, and the item at the head stays there until its callback
                // removes it. The loop therefore ends only once every item has reported success or
                // failure.
                while ((sendItem = (MRGSMap)runningRequests.peek()) != null) {
                    requestRestClient(sendItem, callback);
                }

                // Taken after all requests finish, so the 180-second online-ping interval counts
                // from the end of the last pass.
                _lastSendTime = MRGS.timeUnix();
            } else {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }

        // While paused, the buffer is saved after each pass so that retried items also reach the
        // file.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * Expects a fully built item with status and params; it does no metric merging or field
     * stamping.
     */
    static void addToSendingBufferReadyObject(final MRGSMap sendObject, final boolean sendNow) {
        synchronized (_sendingBuffer) {
            if (sendNow) {
                _sendingBuffer.add(0, sendObject);
            }
            else {
                _sendingBuffer.add(sendObject);
            }

            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * The built map goes through the same metric check and stamping as a map passed in directly.
     */
    public static void addToSendingBuffer(final MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /**
     * Synchronized on the class, like saveMetric, so a metric added during the swap lands in
     * either the old or the new list. With no metrics it returns an empty map, which callers skip
     * by its size.
     */
    private static synchronized MRGSMap mergeMetrics() {
        List metrics = _metrics;
        _metrics = new ArrayList();
        MRGSMap map = new MRGSMap();

        if (metrics.size() > 0) {
            MRGSMap POSTTemplate = new MRGSMap();
            List metricsList = new MRGSList();

            for (Object object : metrics) {
                MRGSMap metricObj = (MRGSMap)object;
                if (metricObj != null) {
                    // Each metric keeps its GET fields minus action. For example, five maps
                    // {action: addMetric, name: x} become one request whose POST metrics list
                    // holds five {name: x} maps.
                    MRGSMap params = (MRGSMap)metricObj.get("GET");

                    if (params != null) {
                        params.remove("action");
                        metricsList.add(params);
                    }
                }
            }

            POSTTemplate.addObject("metrics", metricsList);

            MRGSMap GETParams = new MRGSMap();
            GETParams.put("action", "addMetric");
            // multimetrics=1 marks the request as a batch, since its metrics travel in POST and
            // not as GET fields.
            GETParams.put("multimetrics", 1);

            map.put("GET", GETParams);
            map.put("POST", POSTTemplate);
        }
        return map;
    }

    /**
     * Only requests whose GET action is exactly addMetric are batched; a missing GET or action
     * counts as a normal request.
     */
    private static boolean isMetric(final MRGSMap map) {
        MRGSMap params = (MRGSMap)map.get("GET");
        if (params != null) {
            String action = (String)params.get("action");
            if (!MRGSStringUtils.isEmpty(action) && action.equals("addMetric")) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void saveMetric(final MRGSMap metricsObject) {
        _metrics.add(metricsObject);
    }

    /**
     * Five pending metrics is the size that triggers a batch, apart from the 300-second merge and
     * the merge done on pause.
     */
    private static synchronized boolean enoughMetricsToSend() {
        return _metrics != null && _metrics.size() >= 5;
    }

    /**
     * Runs on a background thread so callers never wait for the device id.
     */
    public static void addToSendingBuffer(final MRGSMap sendObjectMap) {
        MRGSThreadUtil.invokeInBackground(() -> {
            if (isMetric(sendObjectMap)) {
                saveMetric(sendObjectMap);
                // The merged batch goes straight to internalAddToSendingBuffer, so it is not
                // mistaken for a single metric and saved again.
                if (enoughMetricsToSend()) {
                    internalAddToSendingBuffer(mergeMetrics());
                }
            } else {
                internalAddToSendingBuffer(sendObjectMap);
            }
        });
    }

    /**
     * Stamps the request inside the device-id callback, wraps it as {status: 1, params:
     * structure}, and queues it. SEND_NOW requests go to the front of the buffer and wake the
     * worker.
     */
    private static void internalAddToSendingBuffer(final MRGSMap sendObjectStructure) {
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            MRGSMap sendObject = new MRGSMap();
            sendObject.put("status", 1);

            MRGSMap paramsGET = (MRGSMap)sendObjectStructure.get("GET");
            // POST defaults to an empty map, so requests given only GET fields still carry the
            // device and user fields.
            MRGSMap paramsPOST = (MRGSMap)sendObjectStructure.get("POST", new MRGSMap());
            Object sendNowParam = sendObjectStructure.getFromPath("SENDING_PARAMS", "SEND_NOW");
            boolean sendNow = false;
            if (sendNowParam != null)
                sendNow = (boolean)sendNowParam;

            // Filling POST params
            paramsPOST.put("openUDID", openUDID);

            // Filling GET params
            paramsGET.put("deviceName", MRGSDevice.getInstance().getName());
            paramsPOST.put("localizedModel", MRGSDevice.getInstance().getModel());
            paramsGET.put("platform", MRGSDevice.getInstance().getPlatform());
            paramsGET.put("currentTime", MRGS.timeUnix());
            paramsGET.put("libVersion", "6.29.1:11425");
            paramsGET.put("protocol", "5.0");
            paramsGET.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
            paramsGET.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
            paramsGET.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
            paramsGET.put("country", MRGSDevice.getInstance().getCountry());
            paramsGET.put("language", MRGSDevice.getInstance().getLanguage());

            // An explicit userId in the request is kept; the current user's id is only added when
            // none is present.
            Object objUserID = paramsPOST.objectForKey("userId");
            if (objUserID == null) {
                MRGSUsers.getInstance().getCurrentUserIdOptional()
                            .ifPresent((Consumer<String>) userID -> paramsPOST.put("userId", userID));
            }

            paramsPOST.put("memoryMax", MRGSDevice.getInstance().getHwMemoryMax());
            paramsPOST.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());
            paramsPOST.put("reachability", MRGSDevice.getInstance().getReachability());
            // Each queued item starts with a fresh id and empty retry fields, which the failure
            // callback fills in on a resend.
            paramsPOST.put("requestUniqueId", generateUniqueRequestIdentifier());
            paramsPOST.put("previousRequestIdentifier", "");
            paramsPOST.put("previousRequestFailReason", "");

            // TRACK CODE
            String refString = MRGS.getUserDefaults("MRGSUtmSource","");
            // The tracking block is added only when a non-empty source is stored in user defaults.
            if (refString.length() > 0) {
                MRGSMap trackMap = new MRGSMap();
                trackMap.put("utm_source", refString);
                paramsPOST.put("tracking", trackMap);
            }

            sendObjectStructure.put("POST", paramsPOST);
            sendObjectStructure.put("GET", paramsGET);

            // The caller's map is changed in place and becomes the item's params, so callers
            // should not reuse it afterwards.
            sendObject.put("params", sendObjectStructure);
            addToSendingBufferReadyObject(sendObject, sendNow);

            if (sendNow)
                sendNow();
        });
    }

    /**
     * Builds and posts one HTTP request for a queue item and reports the result through the
     * callback. Each return path shown ends in either failed or succeeded.
     */
    private static void requestRestClient(final MRGSMap sendItem, final SendCallback callback) {
        // Work happens on a clone, but the original sendItem is what is passed to the callback so
        // that runningRequests.remove can find it.
        MRGSMap sendObject = (MRGSMap)sendItem.clone();
        if (Integer.parseInt(sendObject.get("status").toString()) > 1) {
            MRGSLog.d("status > 1");
        }

        final MRGSMap params = (MRGSMap)sendObject.get("params");
        // An item without params or GET cannot be signed, so it fails at once and, unless
        // DONT_RESEND is set, is queued again by the failure callback.
        if (params == null) {
            sendObject.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't params"));
            return;
        }

        final MRGSMap paramsGET = (MRGSMap)params.get("GET");
        if (paramsGET == null) {
            sendObject.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't in params GET"));
            return;
        }

        // Calls to result below are direct and synchronous, so the request finishes before
        // requestRestClient returns.
        MRGSDevice.CallbackOpenUDID callbackIds = new SendUIDCallback(params, sendItem, callback) {
            @Override
            public void result(final String openUDID) {
                // Device ids are removed from GET here and sent only in POST.
                final MRGSMap paramsGET = (MRGSMap)params.get("GET");

                // Transfer in POST ID
                if (paramsGET.containsKey("idfa"))
                    paramsGET.remove("idfa");

                if (paramsGET.containsKey("idfv"))
                    paramsGET.remove("idfv");

                if (paramsGET.containsKey("openUDID"))
                    paramsGET.remove("openUDID");

                final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();

                paramsGET.put("sessionId", application.getSessionId());
                paramsGET.put("appId", application.getAppId());

                // The GDPR hash is added only when the cache holds one.
                final Optional<String> hashOpt = MRGSIDCache.getGDPRHash();
                if (hashOpt.isPresent()) {
                    paramsGET.put("gdprHash", hashOpt.get());
                }

                // SECURE chooses the host's SSL endpoint; a missing flag means the plain API
                // endpoint.
                boolean isSecure = false;
                MRGSMap sendingParams = (MRGSMap)params.get("SENDING_PARAMS");
                if (sendingParams != null) {
                    Object objIsSecure = sendingParams.get("SECURE");
                    if (objIsSecure != null) {
                        isSecure = (boolean)objIsSecure;
                    }
                }

                // A new id for every attempt, sent as the ref header, separate from
                // requestUniqueId in POST.
                String reqUniqueId = MRGS.generateUniqueId();

                MRGSMap paramsPOST = (MRGSMap)params.get("POST");
                if (paramsPOST != null) {
                    // Fill post params with dynamic params
                    paramsPOST.putAll(DeviceUtils.collectAdvertisingIds());
                    // Boot time and send time are set per attempt, so a retried item carries the
                    // time of its latest try.
                    paramsPOST.put("bootTime", DeviceUtils.getBootTime());
                    paramsPOST.put("sendTime", MRGS.timeUnix());

                    // Open UDID
                    if (openUDID != null)
                        paramsPOST.put("openUDID", openUDID);

                    if (DeviceUtils.hasAndroidId())
                        paramsPOST.put("udid", DeviceUtils.getAndroidId());

                    // Advertising and vendor ids already present in POST are kept; device values
                    // are used only when a key is absent.
                    if (!paramsPOST.containsKey("idfa") && DeviceUtils.hasAdvertisingId())
                        paramsPOST.put("idfa", DeviceUtils.getAdvertisingId());

                    if (!paramsPOST.containsKey("idfv") && DeviceUtils.hasVendorId())
                        paramsPOST.put("idfv", DeviceUtils.getVendorId());

                    if (FirebaseUtils.isLibExist()) {
                        String iid = FirebaseUtils.getAppInstanceId();
                        if (MRGSStringUtils.isNotEmpty(iid)) {
                            paramsPOST.put("firebaseInstanceId", iid);
                        }
                    }

                    if (DeviceUtils.isTestDevice()) {
                        paramsPOST.put("testDevice", 1);
                    }

                    String appsFlyerId = service.getAppsFlyerId();
                    if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                        paramsPOST.put("appsflyerId", appsFlyerId);
                    }

                    String gpStoreCountryCode = DeviceUtils.getGPStoreCountryCode();
                    if (MRGSStringUtils.isNotEmpty(gpStoreCountryCode)) {
                        paramsPOST.put("storeCountryCode", gpStoreCountryCode);
                    }
                }

                // The hash uses these same formatted strings that go into the URL and the body, so
                // neither set of params may change after this point.
                final String GETString = MRGS.formatForHTTP(paramsGET, null);
                final String POSTString = MRGS.formatForHTTP(paramsPOST, null);

                String action = paramsGET.get("action").toString();

                final MRGSHost host = service.getHost();

                String url;

                // The URL has the form api?GET&hash=md5, and the two branches differ only in which
                // host endpoint they use.
                if (isSecure) {
                    url = host.getSSLAPI() + "?" + GETString + "&hash=" +
                            MRGSTransferManager.getHash(action, GETString, POSTString);
                } else {
                    url = host.getAPI() + "?" + GETString + "&hash=" +
                            MRGSTransferManager.getHash(action, GETString, POSTString);
                }

                NoSslTrustingFactory sslFactory = NoSslTrustingFactory.provide();
                HostProvider hostProvider = HostProvider.getInstance();
                MRGSRestClient client = new MRGSRestClient(url, sslFactory, hostProvider);

                client.AddHeader("User-Agent", "MRGSHTTPRequest");
                // The action header repeats the GET action for the request.
                client.AddHeader("ref", reqUniqueId);
                client.AddHeader("action", action);
                client.AddParam("POST", POSTString);

                try {
                    client.Execute(MRGSRestClient.RequestMethod.POST);
                } catch (Exception e) {
                    callback.failed(sendItem, new MRGSTransferException("IOException url = " + url + " message = " + e.getMessage()));
                    return;
                }

                String response = client.getResponse();
                int responseCode = client.getResponseCode();

                // Any status other than 200, redirects included, counts as a failure and goes
                // through the retry path.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.d("request url = " + url);
                    MRGSLog.d("responseCode = " + responseCode);
                    MRGSLog.d("response = " + response);

                    callback.failed(sendItem, new MRGSTransferException("ResponseCode = " + responseCode + " url = " + url + " response = " + response));
                    return;
                }

                // A 200 response is handed on even when its body is empty; handleLoadData reports
                // that case to the delegate as a failure.
                callback.succeeded(sendItem, response);
            }
        };

        // If GET carried no openUDID, the device id is fetched here, blocking the worker thread.
        // Otherwise null is passed and POST keeps the openUDID stamped when the item was queued.
        if (paramsGET.valueForKey("openUDID") == null) {
            String openUDID = DeviceUtils.getDeviceIdBlocking();
            callbackIds.result(openUDID);
        }
        else
            callbackIds.result(null);
    }

    /**
     * Signs the request as an MD5 of "GET&POST&secret". For example, GET a=1 and POST b=2 give
     * md5("a=1&b=2&" + secret).
     */
    private static String getHash(final String action, final String getString, final String postString) {
        String hashString = String.format("%s&%s&%s", getString, postString, MRGSApplication.getInstance().getAppSecret());

        // Requests with the LogToServer action skip this debug logging.
        if (!action.equals("LogToServer")) {
            MRGSLog.d("GETString = " + getString);
            MRGSLog.d("--------------------------");
            MRGSLog.d("POSTString = " + postString);
            // The app secret is masked so it never reaches the log
            MRGSLog.d("getHashString = " + String.format("%s&%s&%s", getString, postString, "***"));
        }

        return MRGS.md5(hashString);
    }

    /**
     * An empty or null body is reported as a failure with no send item, so the item is not queued
     * again. Only successful bodies reach the log sender.
     */
    private static void handleLoadData(final String data, final MRGSMap params) {
        if (data == null || data.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", params);
            return;
        }

        _delegate.uploadFinished(data, params);
        if (logSender != null)
            logSender.onRequestSuccess(data, params);
    }

    // IO from file
    @SuppressWarnings("unchecked")
    static void openSendingBuffer() {
        // Reads the file written by saveSendingBufferSync; if the file is missing or cannot be
        // read, nothing is restored.
        byte[] saveBuffer = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        if (saveBuffer != null) {
            // Uses the same key as saveSendingBufferSync, so both must change together or saved
            // buffers will no longer decode.
            byte[] decodedBuffer = MRGS.decode(saveBuffer, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            if (decodedBuffer != null) {
                List tmpBuffer = null;
                try {
                    ByteArrayInputStream bos = new ByteArrayInputStream(decodedBuffer);
                    ObjectInput in = new ObjectInputStream(bos);
                    // A stream that cannot be read is logged and dropped, and the in-memory buffer
                    // is left as it was.
                    tmpBuffer = (List) in.readObject();
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }

                if (tmpBuffer != null) {
                    synchronized (_sendingBuffer) {
                        _sendingBuffer.addAll(0, tmpBuffer);
                    }
                }
            }
        }
    }

    // IO from file
    private static void saveSendingBuffer() {
        // Writes from a background thread, and any error is only logged.
        ThreadUtils.invokeInBackground(() -> {
            try {
                saveSendingBufferSync();
            } catch (Throwable e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        });
    }

    // IO from file
    static void saveSendingBufferSync() {
        // Writes in-flight requests first and then queued ones, dropping any item whose
        // SENDING_PARAMS has a NOT_STORE key, whatever its value. Errors are rethrown unchecked.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            synchronized (_sendingBuffer) {
                // Both collections are copied while holding the buffer lock, so the snapshot does
                // not change partway through the copy.
                List tmpList = new ArrayList(_sendingBuffer.size() + runningRequests.size());
                tmpList.addAll(runningRequests);
                tmpList.addAll(_sendingBuffer);

                List filterTmpList = new ArrayList(tmpList.size());

                for (Object tmpListItem : tmpList) {
                    boolean linkedFile = true;
                    MRGSMap tmpMap = (MRGSMap)tmpListItem;

                    MRGSMap sendObjParams = (MRGSMap)tmpMap.get("params");
                    if (sendObjParams != null) {
                        MRGSMap prmSendingParams = (MRGSMap) sendObjParams.get("SENDING_PARAMS");
                        if (prmSendingParams != null) {
                            if (prmSendingParams.containsKey("NOT_STORE"))
                                linkedFile = false;
                        }
                    }

                    if (linkedFile) {
                        filterTmpList.add(tmpMap);
                    }
                }

                // Serialized while still holding the lock; encoding and the file write happen
                // after it is released.
                out.writeObject(filterTmpList);
            }

            // Each save overwrites the whole file, so the file holds only the latest snapshot.
            MRGSFileManager.writeFile(MRGS.encode(bos.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes()), MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Clears the pause so tryToSendData sends again on the next pass.
     */
    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Starts the 15-second grace period after which the worker stops sending, then queues pending
     * metrics and saves the buffer.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();

        // Pending metrics are merged now, whatever their count, so they are not left only in
        // memory while the app is in the background.
        MRGSMap metricsObj = mergeMetrics();

        if (metricsObj != null && metricsObj.size() > 0) {
            internalAddToSendingBuffer(metricsObj);
        }

        saveSendingBuffer();
    }

    /**
     * Joins a generated id with the current time in milliseconds.
     */
    private static String generateUniqueRequestIdentifier() {
        return MRGS.generateUniqueId() + System.currentTimeMillis();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
