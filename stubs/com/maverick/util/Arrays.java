// Stand-in for the SSH library's array helper (com.maverick.util.Arrays): a list over the array.
package com.maverick.util;

import java.util.List;

public class Arrays {

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return java.util.Arrays.asList(values);
    }
}
