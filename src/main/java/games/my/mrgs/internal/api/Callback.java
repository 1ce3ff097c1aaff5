/*
 * Receives the outcome of a Call: either an HttpResponse or an IOException.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Callback {

    void onResponse(Call call, HttpResponse response);

    void onFailure(Call call, IOException e);
}
