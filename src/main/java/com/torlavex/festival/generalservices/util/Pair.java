package com.torlavex.festival.generalservices.util;

/**
 * Two values held together.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Pair<F, S> {

	private final F first;
	private final S second;

	/**
	 * Either value may be null, in which case toString prints "null". There is no equals or
	 * hashCode, so pairs compare by identity.
	 */
	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
