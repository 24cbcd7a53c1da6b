/*
 * Wraps another iterator and yields only the elements the subclass's isDesired accepts, reading
 * one element ahead so that hasNext can answer without consuming input.
 */
package com.torlavex.festival.datamodel.impl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilterIterator implements Iterator<Object> {
	
	Iterator<?> it;
	Object theNext = null;

	public FilterIterator(Iterator<?> it) {
		this.it = it;
		// isDesired runs here, inside the superclass constructor, before any subclass field
		// initializers or constructor body have run.
		findNext();
	}

	protected abstract boolean isDesired(Object o);

	public boolean hasNext() {
		// Null marks the end of iteration, so a null element that isDesired accepts also ends it.
		return theNext != null;
	}

	public Object next() {
		if (!hasNext())
			throw new NoSuchElementException();
		Object o = theNext;
		findNext();
		return o;
	}

	private void findNext() {
		theNext = null;
		while (it.hasNext()) {
			Object o = it.next();
			if (isDesired(o)) {
				theNext = o;
				return;
			}
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
