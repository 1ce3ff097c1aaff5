package games.my.mrgs;

/**
 * A store product's details; MRGSPurchaseEvent.google takes it in one overload.
 */
public interface MRGSProductInfo {
}
