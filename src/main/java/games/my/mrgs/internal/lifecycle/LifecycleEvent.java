package games.my.mrgs.internal.lifecycle;

/**
 * The activity callbacks that the watcher remembers as the last one seen.
 */
enum LifecycleEvent {
    /**
     * There is no ON_CREATE or ON_DESTROY: creation and destruction are not recorded.
     */
    ON_START, ON_RESUME, ON_PAUSE, ON_STOP
}
