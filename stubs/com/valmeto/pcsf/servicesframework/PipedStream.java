// Stand-in for the host's services framework pipe: passes items from a writing thread to a reading thread.
package com.valmeto.pcsf.servicesframework;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/**
 * The buffer is bounded; the reader sees the end (null) once the writer has closed the pipe and
 * everything is read.
 */
public class PipedStream<T> {
	private final int capacity;
	private final LinkedList<T> items = new LinkedList<T>();
	private boolean closed;

	public PipedStream(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("capacity must be positive");
		}
		this.capacity = capacity;
	}

	/** Waits while the buffer is full. */
	public synchronized void write(T item) throws IOException {
		if (item == null) {
			throw new IllegalArgumentException("item is null");
		}
		while (items.size() >= capacity && !closed) {
			await();
		}
		if (closed) {
			throw new IOException("The pipe is closed");
		}
		items.addLast(item);
		notifyAll();
	}

	/** The next item, waiting for it; null once the pipe is closed and empty. */
	public synchronized T read() throws IOException {
		while (items.isEmpty() && !closed) {
			await();
		}
		if (items.isEmpty()) {
			return null;
		}
		T item = items.removeFirst();
		notifyAll();
		return item;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	private void await() throws InterruptedIOException {
		try {
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting on the pipe");
		}
	}
}
