package com.fendenex.aqicn.airwidget.common;

/**
 * Two values kept together, such as the time and value of one point of a series.
 */
public class Pair<L, R> {
	private final L left;
	private final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}
}
