package com.torlavex.festival.generalservices.util;

import java.util.Iterator;

/**
 * An iterator over another iterator that does not allow elements to be removed.
 *
 * @param <T> the element type
 */
public class ImmutableIterator<T> implements Iterator<T> {

	private final Iterator<T> iterator;

	public ImmutableIterator(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public T next() {
		// Delegates directly: elements are returned without copying, and NoSuchElementException
		// from the wrapped iterator passes through.
		return iterator.next();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove is not supported by an immutable iterator");
	}
}
