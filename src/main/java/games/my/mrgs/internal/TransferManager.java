/*
 * Queues outgoing HTTP requests and sends them from one low-priority worker thread, which run()
 * starts only once. Requests wait in _sendingBuffer. Each pass of sendData moves them into
 * runningRequests and sends them one at a time, synchronously, through the shared RestClient, then
 * reports each outcome to the delegate given to run(). Persistent requests that fail go back into
 * the buffer for a later pass. Pending requests are written to RequestStorage while paused and are
 * read back to the front of the buffer when the worker starts. requestAsync skips the queue and
 * sends a single request through the client's dispatcher.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.MRGServiceApiImpl;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocketFactory;

public abstract class TransferManager {

  /**
   * Requests waiting for the next send pass. Every access synchronizes on this list, and that lock
   * also covers the snapshot taken in saveSendingBuffer.
   */
  private static final List _sendingBuffer = new ArrayList();
  /**
   * Requests taken from the buffer for the current pass. Each send callback removes its own
   * request, and the send loop in sendData stops only when this queue is empty.
   */
  private static final LinkedBlockingQueue runningRequests = new LinkedBlockingQueue();
  private static final RequestStorage storage = new RequestStorage();
  private static RestClient client = null;
  private static MRGSTransferManager.MRGSTransferManagerDelegate _delegate;
  /**
   * Holds the value of MRGS.timeUnix() from when onPause ran, and 0 after onResume. tryToSendData
   * uses it to limit how long sending goes on after a pause.
   */
  private static long _pauseStartTimestamp;
  private static Thread thread;
  private static ReentrantLock lock;
  private static MRGServiceApi serviceApi;
  private static MetricsCenter metrics;
  private static Tracker tracker;
  /**
   * The worker waits on this for at most 5 seconds between passes. Without a signal, the next pass
   * starts about 5 seconds after the previous one ends.
   */
  private static Condition sendNowCondition;
  /**
   * Set by onPause and cleared by onResume. While it is true, sendData also saves the queue after
   * each pass.
   */
  private static volatile boolean _isPause = false;

  /**
   * Builds the shared client lazily under the class lock, with 30-second connect and read
   * timeouts. Interceptors are added in this order, and CallImpl appends its server interceptor
   * after them, so the network call is the last step in each chain.
   */
  public static RestClient getClient() {
    if (client == null) {
      synchronized (TransferManager.class) {
        if (client == null) {
          MRGSApplication app = MRGSApplication.getInstance();
          String appId = app.getAppId();
          String appSecret = app.getAppSecret();
          MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
          AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);

          int TIMEOUT_SECONDS = 30;

          client =
              new RestClient.Builder()
                  .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                  .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                  .sslSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault())
                  .addInterceptor(new RetryRequestInterceptor())
                  .addInterceptor(new HostSwapInterceptor())
                  .addInterceptor(new AuthHeaderProvider(authCenter))
                  .addInterceptor(new HttpLoggingInterceptor())
                  .build();
        }
      }
    }
    return client;
  }

  /**
   * Runs on every run() call. metrics and tracker must be set here before onPause or the worker
   * loop uses them.
   */
  private static void init() {
    String appId = MRGSApplication.getInstance().getAppId();
    MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();

    client = getClient();
    serviceApi = new MRGServiceApiImpl(appId, host);
    metrics = MetricsCenter.getInstance();
    tracker = Tracker.getInstance();
  }

  /**
   * Stores the delegate and refreshes dependencies on every call, but creates the worker only when
   * no thread exists yet. A second call therefore replaces the delegate without starting a second
   * loop.
   */
  static synchronized void run(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
    _delegate = delegate;
    init();

    if (thread == null) {
      // The worker loads persisted requests first, so they go out ahead of newer ones. It then
      // repeats three steps: flush metrics and tracker if due, try a send pass, and wait.
      final Runnable task =
          () -> {
            HostProvider.getInstance().runPingAsync();
            openSendingBuffer();

            while (true) {
              lock.lock();
              try {
                metrics.flushIfNeed();
                tracker.flushIfNeed();

                tryToSendData();

                // Waiting on the condition releases the lock. An interrupt during the wait
                // triggers one extra send pass, and then the loop continues.
                sendNowCondition.await(5, TimeUnit.SECONDS);
              } catch (InterruptedException e) {
                sendData();
              } finally {
                lock.unlock();
              }
            }
          };

      thread = new Thread(task, "MRGSTransferManagerThreadV2");
      // lock and sendNowCondition are created before start(), which makes them visible to the new
      // thread before the task first uses them.
      lock = new ReentrantLock();
      sendNowCondition = lock.newCondition();
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();

      if (MRGService.getInstance().isCrashReportEnabled()) {
        MRGSCrashReports.subscribe(thread);
      }
    }
  }

  private static void tryToSendData() {
    // offlineSendingTimeout
    long OFFLINE_TIMEOUT_SEC = 15;
    // The test reduces to "paused, and at least 15 elapsed since the pause". While resumed, every
    // pass sends. After a pause at time 100, a pass at 110 still sends, but from 115 on passes are
    // skipped until onResume.
    if (_isPause && (!_isPause || MRGS.timeUnix() - _pauseStartTimestamp >= OFFLINE_TIMEOUT_SEC)) {
      return;
    }

    sendData();
  }

  public static MRGServiceApi serviceApi() {
    return serviceApi;
  }

  /**
   * Appends on a background thread, so the request may not be in the buffer yet when this returns.
   * A null request is ignored.
   */
  public static void addRequestToBuffer(final HttpRequest request) {
    if (request != null) {
      MRGSThreadUtil.invokeInBackground(
          () -> {
            synchronized (_sendingBuffer) {
              _sendingBuffer.add(request);
              MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
            }
          });
    }
  }

  /**
   * Works like addRequestToBuffer but inserts at the head, so this request is sent before those
   * already waiting.
   */
  public static void addRequestFirst(final HttpRequest request) {
    if (request != null) {
      MRGSThreadUtil.invokeInBackground(
          () -> {
            synchronized (_sendingBuffer) {
              _sendingBuffer.add(0, request);
              MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
            }
          });
    }
  }

  /**
   * Sends one request outside the queue, so it is neither retried nor persisted. client and
   * _delegate are used directly, so run() must have been called first. The caller's callback runs
   * first; then the delegate hears the result, with a successful body going through
   * handleLoadData.
   */
  public static void requestAsync(final HttpRequest request, final Callback callback) {
    Preconditions.checkNotNull(request, "HttpRequest cannot be null.");
    Preconditions.checkNotNull(callback, "Callback cannot be null.");

    Callback httpCallback =
        new Callback() {
          @Override
          public void onResponse(Call call, HttpResponse response) {
            callback.onResponse(call, response);
            if (response.isSuccessful()) {
              final MRGSMap reqMap = TransferUtils.toMRGSMap(request);
              handleLoadData(response.body(), (MRGSMap) reqMap.get("params"));
            } else {
              final MRGSMap reqMap = TransferUtils.toMRGSMap(request);
              _delegate.uploadFailed(reqMap, response.message(), (MRGSMap) reqMap.get("params"));
            }
          }

          @Override
          public void onFailure(Call call, IOException e) {
            callback.onFailure(call, e);
            final MRGSMap reqMap = TransferUtils.toMRGSMap(request);
            _delegate.uploadFailed(reqMap, e.getMessage(), (MRGSMap) reqMap.get("params"));
          }
        };

    client.newCall(request).enqueue(httpCallback);
  }

  private static void sendData() {
    ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();

    boolean empty;
    synchronized (_sendingBuffer) {
      empty = _sendingBuffer.isEmpty();
    }

    // When the buffer is empty or the device reports no reachability, nothing is sent and the
    // requests stay queued for a later pass.
    if (!empty) {
      if (MRGSDevice.getInstance().getReachability() > 0) {
        SendCallback sendCallback =
            new SendCallback() {
              @Override
              public void succeeded(HttpRequest request, String response) {
                // Removing the request is what lets the send loop below move on to the next one.
                runningRequests.remove(request);

                final MRGSMap reqMap = TransferUtils.toMRGSMap(request);
                handleLoadData(response, (MRGSMap) reqMap.get("params"));
              }

              @Override
              public void failed(HttpRequest request, int responseCode, Exception exception) {
                MRGSLog.vp("exception = " + exception.getLocalizedMessage());
                runningRequests.remove(request);

                // Add request again if failed
                if (request.persistent()) {
                  // Only persistent requests are retried, and never after a 400 or 404. A code of
                  // -1 from an exception, or a code such as 500, puts the request back into the
                  // buffer, so it is resent on a later pass rather than this one.
                  if (responseCode != 400 && responseCode != 404) {
                    synchronized (_sendingBuffer) {
                      _sendingBuffer.add(request);
                    }
                  }
                }

                final MRGSMap reqMap = TransferUtils.toMRGSMap(request);
                _delegate.uploadFailed(reqMap, exception.getMessage(), (MRGSMap) reqMap.get("params"));
              }
            };

        // Nulls are dropped first. The whole buffer then moves to runningRequests under the buffer
        // lock, so requests added during sending wait for the next pass.
        synchronized (_sendingBuffer) {
          _sendingBuffer.removeAll(Collections.singleton(null));
          runningRequests.addAll(_sendingBuffer);
          _sendingBuffer.clear();
        }

        HttpRequest request;
        // peek does not remove the head. The loop depends on every callback path removing the head
        // request; otherwise it would keep sending that same request.
        while ((request = (HttpRequest) runningRequests.peek()) != null) {
          requestRestClient(request, sendCallback);
        }
      } else {
        MRGSLog.function();
        MRGSLog.vp("can`t send, no internet connection");
      }
    }

    // While paused, every pass also writes the pending requests to storage.
    if (_isPause) {
      saveSendingBuffer();
    }
  }

  /**
   * Sends synchronously after rewriting the project id in the path. Any exception becomes a
   * failed callback with code -1, so the worker loop goes on.
   */
  private static void requestRestClient(HttpRequest request, SendCallback callback) {
    HttpRequest modified;
    HttpResponse response;
    try {
      MRGSApplication application = MRGSApplication.getInstance();
      // Only the rewritten copy is sent. Both callbacks receive the original request, because that
      // is the object runningRequests holds and must remove.
      modified = ApiUtils.replaceProjectId(application.getAppId(), request);

      response = client.newCall(modified).execute();
    } catch (Exception e) {
      // execute() may throw an IOException without declaring it
      callback.failed(
          request,
          -1,
          new MRGSTransferManager.MRGSTransferException(
              (e instanceof IOException ? "IOException" : e.getClass().getSimpleName())
                  + " url = " + request.url() + " message = " + e.getMessage()));
      return;
    }

    int responseCode = response.code();
    String body = response.body();

    // Only 200 counts as success. A 204, for example, goes to failed, and a persistent request
    // that received it is queued again.
    switch (responseCode) {
      case 200:
        callback.succeeded(request, body);
        break;
      default:
        {
          MRGSLog.vp("request url = " + request.url());
          MRGSLog.vp("responseCode = " + responseCode);
          MRGSLog.vp("response = " + body);

          callback.failed(
              request,
              responseCode,
              new MRGSTransferManager.MRGSTransferException(
                  "ResponseCode = "
                      + responseCode
                      + " url = "
                      + request.url()
                      + " response = "
                      + response.message()));
        }
    }
  }

  /**
   * A null or empty body counts as a failure. It is reported with a null request map, even though
   * the request itself went through and is not queued again.
   */
  private static void handleLoadData(final String loadData, final MRGSMap requestParams) {
    if ((loadData == null) || (loadData.length() == 0)) {
      _delegate.uploadFailed(null, "Load Data is null", requestParams);
      return;
    }

    _delegate.uploadFinished(loadData, requestParams);
  }

  /**
   * Stored requests are placed before any already buffered, and they keep their stored order.
   */
  static void openSendingBuffer() {
    synchronized (_sendingBuffer) {
      _sendingBuffer.addAll(0, storage.read());
    }
  }

  /**
   * Skipped until MRGService is initialized. The snapshot lists in-flight requests before waiting
   * ones. The buffer lock is held during the write, so new adds wait until it ends; errors are
   * only logged.
   */
  private static void saveSendingBuffer() {
    if (MRGService.getInstance().isInitialized()) {
      ThreadUtils.invokeInBackground(
          new Runnable() {
            @Override
            public void run() {
              try {
                synchronized (_sendingBuffer) {
                  int size = _sendingBuffer.size() + runningRequests.size();
                  List requestList = new ArrayList(size);
                  requestList.addAll(runningRequests);
                  requestList.addAll(_sendingBuffer);

                  storage.write(requestList);
                }
              } catch (Throwable throwable) {
                Log.e("MRGService", throwable.getMessage(), throwable);
              }
            }
          });
    }
  }

  /**
   * Clearing the timestamp lets sending go on normally from the next pass.
   */
  static void onResume() {
    _isPause = false;
    _pauseStartTimestamp = 0;
  }

  /**
   * Requires run() to have been called first, since metrics and tracker are set there. The
   * recorded time starts the 15-second sending window checked in tryToSendData.
   */
  static void onPause() {
    _isPause = true;
    _pauseStartTimestamp = MRGS.timeUnix();
    metrics.flush();
    tracker.flush();
    saveSendingBuffer();
  }

  /**
   * Reports the outcome of one synchronous send from requestRestClient. responseCode is -1 when no
   * response was received.
   */
  interface SendCallback {
    void succeeded(HttpRequest request, String response);

    void failed(HttpRequest request, int responseCode, Exception exception);
  }
}
