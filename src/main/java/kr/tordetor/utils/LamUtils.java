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

  public static <T> List<T> reverse(List<T> org) {
    // Works on a copy, so org keeps its order.
    List<T> cp = newList();
    cp.addAll(org);
    Collections.reverse(cp);
    return cp;
  }

  public static <T> CopyOnWriteArrayList<T> newList() {
    return new CopyOnWriteArrayList<T>();
  }

  public static <K, V> Map<K, V> newMap() {
    // ConcurrentHashMap rejects null keys and values.
    return new ConcurrentHashMap<>();
  }

  public static <T> Set<T> newSet() {
    // Every write copies the whole set, which suits mostly-read use.
    return new CopyOnWriteArraySet<T>();
  }

  /**
   * 지정 크기의 FixedList를 생성합니다.
   *
   * @param size 설정 크기
   * @param <T>  FixedList의 데이터 타입
   * @return 생성된 FixedList
   */
  public static <T> List<T> newFixedList(int size) {
    return new FixedList<>(size);
  }

  /**
   * capa is an initial sizing hint, not a limit.
   */
  public static <K, V> ConcurrentHashMap<K, V> newMap(int capa) {
    return new ConcurrentHashMap<>(capa);
  }

  ///////////////////////////////////////////////////////////////////////////
  // List Utils
  ///////////////////////////////////////////////////////////////////////////

  /**
   * 지정 된 <code>list</code>의 첫 번째 요소를 반환합니다.
   *
   * @param list 대상 리스트
   * @param <T>  리스트 객체 타입
   * @return 리스트 첫 번재 객체
   */
  public static <T> T first(List<T> list) {
    // An empty list throws IndexOutOfBoundsException.
    return list.get(0);
  }

  public static <T> List<T> firstNot(List<T> list) {
    // Returns a copy without the first element. An empty input gives an empty copy, and the input
    // is never changed.
    List<T> cpList = new CopyOnWriteArrayList<>(list);
    if(!cpList.isEmpty()) {
      cpList.remove(0);
    }
    return cpList;
  }

  /**
   * 지정 된 <code>list</code>의 마지막 요소를 반환합니다.
   *
   * @param list 대상 리스트
   * @param <T>  리스트 객체 타입
   * @return 리스트 마지막 객체
   */
  public static <T> T last(List<T> list) {
    // An empty list throws IndexOutOfBoundsException.
    return list.get(list.size() - 1);
  }

  public static <T> List<T> lastNot(List<T> list) {
    // Returns a copy without the last element. An empty input gives an empty copy.
    List<T> cpList = new CopyOnWriteArrayList<>(list);
    if(!cpList.isEmpty()) {
      cpList.remove(cpList.size() - 1);
    }
    return cpList;
  }

}
