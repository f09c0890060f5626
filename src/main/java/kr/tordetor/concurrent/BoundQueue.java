/*
 * Passes items between threads through an unbounded LinkedBlockingQueue. Producers call enqueue,
 * and a consumer either blocks in dequeueThrow or dequeue, or waits with a timeout in dequeue(ms).
 * pickAll and drainAll read the whole content at once. Each dequeue call records its thread in
 * dequeueThread, so the field holds the thread that called last.
 */
package kr.tordetor.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kr.tordetor.logging.Logger;

public class BoundQueue<T> {
    private static Logger logger = Logger.getLogger();

    private LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();
    /**
     * This field is overwritten on every dequeue call and never cleared.
     */
    Thread dequeueThread; // dequeue 대기 중인 thread

    public void enqueue(T o) {
        try {
            queue.put(o);
        } catch (InterruptedException e) {
            logger.e(e.getMessage());
            // The queue has no capacity, so the element is added all the same and the interrupt
            // is kept for the caller.
            queue.offer(o);
            Thread.currentThread().interrupt();
        }
    }

    public T dequeueThrow() throws InterruptedException {
        dequeueThread = Thread.currentThread();
        return queue.take();
    }

    /**
     * LinkedBlockingQueue rejects null elements, so null here can only mean the wait was
     * interrupted.
     */
    public T dequeue() {
        try {
            return dequeueThrow();
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Null comes back both when nothing arrives within ms milliseconds and when the wait is
     * interrupted.
     */
    public T dequeue(int ms) {
        try {
            dequeueThread = Thread.currentThread();
            return queue.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void clear() {
        queue.clear();
    }

    /**
     * Takes a snapshot copy and leaves the queue unchanged.
     */
    public List<T> pickAll() {
        return Arrays.stream(queue.toArray()).map(x -> (T) x).collect(Collectors.toList());
    }

    /**
     * Removes and returns everything present at the moment of the call, in queue order.
     */
    public List<T> drainAll() {
        var list = new ArrayList<T>();
        queue.drainTo(list);
        return list;
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return 0 == size();
    }

}
