/*
 * Keeps at most maxCount entries in a LinkedHashMap, dropping the least recently accessed one
 * after each insert; main demonstrates it.
 */
package com.alderia.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class PGObjectCache<K,V> extends LinkedHashMap<K,V> {

    private int maxCount;

    public PGObjectCache(int cacheSize) {
        // The true flag orders entries by access, so get moves a key to the newest end.
        super(cacheSize+cacheSize/4+1, .75F, true);
        maxCount = cacheSize;
    }

    protected boolean removeEldestEntry(Map.Entry thisEntry) {
        return size() > maxCount;
    }

    public static void main(String[] args) {
        System.out.println("starting...");
        PGObjectCache<Integer,String> cache = new PGObjectCache<Integer,String>(4);
        cache.put(1,"one");
        cache.put(2,"two");
        cache.put(3,"three");
        cache.put(4,"four");
        cache.put(5,"five");
        cache.put(6,"six");
        cache.put(7,"seven");
        String seven = cache.get(7);
        System.out.println("seven is: "+seven);
        // Key 1 was evicted by the fifth put, so this prints null.
        String one = cache.get(1);
        System.out.println("one is: "+one);
    }
}
