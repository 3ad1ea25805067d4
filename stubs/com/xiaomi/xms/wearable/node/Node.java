// Stand-in for Xiaomi's wearable SDK (not served here).
package com.xiaomi.xms.wearable.node;

public class Node {
    public final String id;
    public final String name;

    public Node(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
