package com.baidu.wallet.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The JSON-to-fields mapping every bean answer goes through. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    public static class Item {
        public String name;
        public int count;
    }

    public static class Box {
        public String id;
        public long total;
        public boolean on;
        public Item item;
        public Item[] items;
        public List<Item> list;
        public int untouched = 7;
    }

    @Test
    public void mapsKeysToPublicFieldsRecursively() throws Exception {
        Box box = JsonUtils.fromJson("{\"id\":12,\"total\":\"300\",\"on\":true,\"item\":{\"name\":\"a\",\"count\":\"2\"},"
                + "\"items\":[{\"name\":\"b\"}],\"list\":[{\"count\":3}],\"unknown\":1}", Box.class);
        assertEquals("12", box.id);
        assertEquals(300L, box.total);
        assertTrue(box.on);
        assertEquals("a", box.item.name);
        assertEquals(2, box.item.count);
        assertEquals("b", box.items[0].name);
        assertEquals(3, box.list.get(0).count);
        assertEquals(7, box.untouched);

        Item[] top = JsonUtils.fromJson("[{\"name\":\"x\"},{\"name\":\"y\"}]", Item[].class);
        assertEquals("y", top[1].name);

        Box again = JsonUtils.fromJson(JsonUtils.toJson(box), Box.class);
        assertEquals("b", again.items[0].name);
        assertEquals(300L, again.total);
    }
}
