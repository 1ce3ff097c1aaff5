/*
 * Runs one request through the client's interceptors, followed by CallServerInterceptor. execute
 * does this on the calling thread. enqueue hands an AsyncCall to the client's dispatcher, which is
 * told through finished when that call ends, whether it ran or the executor rejected it.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

class CallImpl implements Call {

  private final RestClient client;
  private final HttpRequest originalRequest;

  CallImpl(RestClient client, HttpRequest originalRequest) {
    this.client = client;
    this.originalRequest = originalRequest;
  }

  @Override
  public HttpResponse execute() {
    return getResponseWithInterceptorChain();
  }

  @Override
  public void enqueue(Callback responseCallback) {
    client.dispatcher().enqueue(new AsyncCall(responseCallback));
  }

  HttpResponse getResponseWithInterceptorChain() {
    // The client's interceptors are copied into a new list, so appending the server interceptor
    // leaves the client's own list untouched. The chain starts at index 0.
    List interceptors = new ArrayList();
    interceptors.addAll(client.interceptors());
    interceptors.add(new CallServerInterceptor());

    ChainImpl chain =
        new ChainImpl(
            originalRequest,
            this,
            interceptors,
            client.sslSocketFactory(),
            client.connectTimeoutMillis(),
            client.readTimeoutMillis(),
            client.getRequestTimeout(),
            0);
    return chain.proceed(originalRequest);
  }

  final class AsyncCall implements Runnable {

    private final Callback callback;

    AsyncCall(Callback callback) {
      this.callback = callback;
    }

    void executeOn(ExecutorService executorService) {
      boolean success = false;
      try {
        executorService.execute(this);
        success = true;
      } catch (RejectedExecutionException e) {
        // A rejected task is reported as an InterruptedIOException that carries the rejection as
        // its cause.
        InterruptedIOException ioException = new InterruptedIOException(e.getMessage());
        ioException.initCause(e);
        callback.onFailure(CallImpl.this, ioException);
      } finally {
        // On success the call is finished by run()
        if (!success) {
          client.dispatcher().finished(this);
        }
      }
    }

    @Override
    public void run() {
      boolean signalledCallback = false;
      try {
        HttpResponse response = getResponseWithInterceptorChain();
        // Set before onResponse, so an IOException thrown by the callback itself is not reported
        // again through onFailure.
        signalledCallback = true;
        callback.onResponse(CallImpl.this, response);
      } catch (Exception e) {
        // The interceptor chain may throw an IOException without declaring it
        if (!(e instanceof IOException)) {
          // Other exceptions propagate to the executor, but finished still runs.
          throw e;
        }
        if (!signalledCallback) {
          // Do not signal the callback twice!
          callback.onFailure(CallImpl.this, (IOException) e);
        }
      } finally {
        client.dispatcher().finished(this);
      }
    }
  }
}
