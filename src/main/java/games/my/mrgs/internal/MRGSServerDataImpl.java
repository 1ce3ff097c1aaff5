/*
 * Queues requests for server data, promo banners and bonus codes into MRGSTransferManager's
 * sending buffer. Each request is a map with a GET part naming the action and a POST part holding
 * the current user id, when there is one. Every public call only logs and returns until enable()
 * has run.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUsers;

/**
 * Asks the server for the game's data and promo banners; MRGServiceImpl hands the answers
 * ("ServerData" and "PromoBanners") to the host's delegate. Nothing is asked until enable().
 */
public final class MRGSServerDataImpl extends MRGSServerData {

    /**
     * Volatile, so an enable() on one thread is seen by loadData or bonusInformer on another;
     * nothing here sets it back to false.
     */
    private volatile boolean enabled = false;

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void loadData() {
        if (!enabled) {
            MRGSLog.d("MRGSServerData is not enabled, loadData skipped");
            return;
        }
        MRGSTransferManager.addToSendingBuffer(packet("ServerData", userPost()));
        MRGSTransferManager.addToSendingBuffer(packet("PromoBanners", userPost()));
    }

    @Override
    public void bonusInformer(String bonusCode) {
        if (!enabled) {
            MRGSLog.d("MRGSServerData is not enabled, bonusInformer skipped");
            return;
        }
        MRGSMap post = userPost();
        post.put("bonusCode", bonusCode);
        MRGSTransferManager.addToSendingBuffer(packet("BonusInformer", post));
    }

    private static MRGSMap userPost() {
        MRGSMap post = new MRGSMap();
        Object userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);
        // With no current user the POST map is sent empty rather than the request being dropped.
        if (userId != null) {
            post.put("userId", userId);
        }
        return post;
    }

    private static MRGSMap packet(String action, MRGSMap post) {
        MRGSMap packet = new MRGSMap();
        // For loadData this yields {GET: {action: ServerData}, POST: {userId: ...}}, then the same
        // shape again with the PromoBanners action.
        packet.put("GET", new MRGSMap("action", action));
        packet.put("POST", post);
        return packet;
    }
}
