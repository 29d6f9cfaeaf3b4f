/*
 * Round-trips a map through serializeObject and deSerializeObject expecting an equal map, and
 * expects null back when deserializing the fixed string input.
 */
package com.calvodex.ads.fw.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import org.junit.jupiter.api.Test;

public class CacheUtilTest {

    @Test
    public void objectSurvivesSerializeThenDeserialize() {
        HashMap<String, Integer> value = new HashMap<>();
        value.put("count", 42);
        assertEquals(value, CacheUtil.deSerializeObject(CacheUtil.serializeObject(value)));
        assertNull(CacheUtil.deSerializeObject("bm90IGFuIG9iamVjdA=="));
    }
}
