// Stand-in for the surrounding monitoring server (CategoryHandler).
package com.adventnet.me.opmanager.server.category;

/**
 * No category has a parent here.
 */
public class CategoryHandler {

    private static final CategoryHandler INSTANCE = new CategoryHandler();

    public static CategoryHandler getInstance() {
        return INSTANCE;
    }

    public Object getParentCategory(Object category) {
        return null;
    }
}
