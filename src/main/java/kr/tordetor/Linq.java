/*
 * Provides ready-made stream collectors and comparators through one shared, stateless instance
 * whose default methods do all the work. toList collects into a CopyOnWriteArrayList, and toMap
 * collects into a concurrent map with each element as the value under its key. orderAsc and
 * orderDesc compare by an extracted key, and groupList groups elements into lists by key.
 */
package kr.tordetor;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Linq 를 CopyOnWriteArrayList 에서 사용하기 위한 도구
 */
public interface Linq {
    static final Linq instance = new Linq() {
    };

    static Linq getInstance() {
        return instance;
    }

    default <T> Collector<T, ?, List<T>> toList() {
        return Collectors.toCollection(CopyOnWriteArrayList::new);
    }

    default <K, T> Collector<? super T, ?, ?> toMap(Function<? super T, ? extends K> key) {
        // With no merge function, two elements that map to the same key make the collection throw
        // IllegalStateException.
        return Collectors.toConcurrentMap(key, x -> x);
    }

    default <K, T extends Comparable<? super T>> Comparator<K> orderAsc(Function<? super K, ? extends T> key) {
        return Comparator.comparing(key);
    }

    default <K, T extends Comparable<? super T>> Comparator<? super K> orderDesc(Function<? super K, ? extends T> key) {
        // The order is reversed, so larger keys come first.
        return Comparator.comparing(key).reversed();
    }

    default <T, K> Collector<T, ?, Map<K, List<T>>> groupList(Function<? super T, ? extends K> key) {
        return Collectors.groupingBy(key);
    }

}
