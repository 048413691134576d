package util;

/**
 * Receives a donation found or recorded by DonationManager; sku is null when none is owned.
 */
public interface DonationCallback {
    void onDonationResult(String sku, boolean cancelled);
}
