package games.my.mrgs.authentication.mygames;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page of the MyGames hub, given by the parameters that open it (e.g. "page" to "news").
 */
public final class MRGSMyGamesHubPage {

    private final Map<String, Object> params;

    public MRGSMyGamesHubPage(@NonNull Map<String, ?> params) {
        // The map is copied into a LinkedHashMap, so later changes by the caller don't show here.
        // Insertion order is kept, and the copy is read-only.
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    @NonNull
    public Map<String, Object> getParams() {
        return params;
    }
}
