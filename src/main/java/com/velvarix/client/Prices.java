package com.velvarix.client;

import com.velvarix.economy.Discount;

/**
 * Shop prices as this client will be charged them: the base figure run through
 * {@link Discount#price} with the player's current progress.
 */
public final class Prices {

    private Prices() {}

    /** The discounted price for a base figure. */
    public static long of(long base) {
        // ClientProgress is read on every call, so the price follows progress without any cache.
        return Discount.price(ClientProgress.get(), base);
    }

    /**
     * The same discount applied to int figures.
     */
    public static int of(int base) {
        return Discount.price(ClientProgress.get(), base);
    }

    /** The percentage actually being given, for the small print. */
    public static int percent() {
        return Discount.percent(ClientProgress.get());
    }
}
