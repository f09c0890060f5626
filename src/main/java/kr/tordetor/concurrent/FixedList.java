/*
 * A List that keeps at most a fixed number of elements and drops the oldest ones to make room for
 * new ones. Every element is stored in a CopyOnWriteArrayList, so iterators work on a snapshot and
 * later writes do not disturb them. The cap is applied in add, addAll passes each element through
 * add, and inserting at an index is not supported.
 */
package kr.tordetor.concurrent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class FixedList<E> implements List<E> {
	/**
	 * Largest number of elements add keeps; the constructor replaces this default of 100.
	 */
	private int fixedSize = 100;
	private CopyOnWriteArrayList<E> cowl = new CopyOnWriteArrayList<E>();

	public FixedList(int size) {
		fixedSize = size;
	}

	@Override
	public int size() {
		return cowl.size();
	}

	@Override
	public boolean isEmpty() {
		return cowl.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return cowl.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return cowl.iterator();
	}

	@Override
	public Object[] toArray() {
		return cowl.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return cowl.toArray(a);
	}

	@Override
	public boolean remove(Object o) {
		return cowl.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return cowl.containsAll(c);
	}

	/**
	 * Each element goes through add(E), so the cap holds.
	 */
	@Override
	public synchronized boolean addAll(Collection<? extends E> c) {
		c.forEach(this::add);
		return !c.isEmpty();
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		// Inserts straight into the backing list at the given position.
		return cowl.addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return cowl.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return cowl.retainAll(c);
	}

	@Override
	public void clear() {
		cowl.clear();
	}

	@Override
	public E get(int index) {
		return cowl.get(index);
	}

	@Override
	public E set(int index, E element) {
		return cowl.set(index, element);
	}

	@Override
	public E remove(int index) {
		return cowl.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return cowl.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return cowl.lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		return cowl.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return cowl.listIterator(index);
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return cowl.subList(fromIndex, toIndex);
	}

	@Override
	public synchronized boolean add(E e) {
		while (size() >= fixedSize) cowl.remove(0);
		return cowl.add(e);
	}

	@Override
	public void add(int index, E element) {
		// Positional insert is rejected, so every single-element append goes through the evicting
		// add.
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return cowl.toString();
	}
}
