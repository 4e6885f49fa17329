package com.sky.switcher;

/** One row of the overlay's badge list: a library badge, or a borrowed item. */
final class BadgeItem {
    final String id, name, meta, sku, error, art;
    final boolean favorite, borrowed;

    BadgeItem(String id, String name, String meta, String sku, String error, boolean favorite, boolean borrowed, String art) {
        this.id = id;
        this.name = name;
        this.meta = meta;
        this.sku = sku;
        this.error = error;
        this.favorite = favorite;
        this.borrowed = borrowed;
        this.art = art;
    }
}
