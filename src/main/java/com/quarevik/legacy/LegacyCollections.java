/*
 * Static first/last accessors and removers for lists and deques, each touching index 0 or size()-1
 * on a List and the head or tail on a Deque.
 */
package com.quarevik.legacy;

import java.util.Deque;
import java.util.List;

public final class LegacyCollections {
    private LegacyCollections() {}

    /**
     * On an empty list, get(0) throws IndexOutOfBoundsException; on an empty deque, getFirst
     * throws NoSuchElementException.
     */
    public static <T> T first(List<T> values) { return values.get(0); }
    public static <T> T last(List<T> values) { return values.get(values.size() - 1); }
    public static <T> T first(Deque<T> values) { return values.getFirst(); }
    public static <T> T last(Deque<T> values) { return values.getLast(); }
    public static <T> T removeFirst(List<T> values) { return values.remove(0); }
    public static <T> T removeFirst(Deque<T> values) { return values.removeFirst(); }
    public static <T> T removeLast(List<T> values) { return values.remove(values.size() - 1); }
    public static <T> T removeLast(Deque<T> values) { return values.removeLast(); }
}
