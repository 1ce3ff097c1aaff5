package games.my.mrgs.internal.api;

/**
 * One request that is sent either synchronously or through the dispatcher.
 */
public interface Call {

  /**
   * Synchronously sends the request and returns its response.
   */
  HttpResponse execute();

  /**
   * Schedules the request on the {@link RestClient#dispatcher dispatcher}; the callback later
   * receives either the HTTP response or the failure.
   */
  void enqueue(Callback responseCallback);
}
