/*
 * Static helpers that create thread-safe collections (copy-on-write lists and sets, concurrent
 * hash maps) and build reversed or trimmed copies, leaving the argument list unchanged.
 */
package kr.tordetor.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import kr.tordetor.concurrent.FixedList;

public class LamUtils {
	/**
	 * Copies into a CopyOnWriteArrayList before reversing, so the caller's list keeps its order;
	 * [1,2,3] yields [3,2,1].
	 */
	public static <T> List<T> reverse(List<T> org){
		List<T> cp = new CopyOnWriteArrayList<T>(org);
		Collections.reverse(cp);
		return cp;
	}
	
	public static <T> List<T> newList(){
		return new CopyOnWriteArrayList<T>();
	}
	
	public static <K,V> Map<K,V> newMap(){
		return new ConcurrentHashMap<K, V>();
	}
	
	public static <T> Set<T> newSet(){
		return new CopyOnWriteArraySet<T>();
	}
	
	public static <T> List<T> newFixedList(int size){
		return new FixedList<T>(size);
	}
	
	public static <K,V> Map<K,V> newMap(int capa){
		return new ConcurrentHashMap<K,V>(capa);
	}

	public static <T> T first(List<T> ll) {
		return ll.get(0);
	}
	
	/**
	 * Returns a copy without index 0; an empty list throws an IndexOutOfBoundsException here, as
	 * it does in first and last.
	 */
	public static <T> List<T> firstNot( List<T> ll ){
		List<T> a = new CopyOnWriteArrayList<T>(ll);
		a.remove(0);
		return a;
	}
	
	public static <T> T last(List<T> ll) {
		return ll.get(ll.size()-1);
	}
	
	public static <T> List<T> lastNot( List<T> ll ){
		List<T> a = new CopyOnWriteArrayList<T>(ll);
		a.remove( ll.size()-1 );
		return a;
	}
}
