/*
 * A Segment that also carries two Cell links, the Loops on its right and left, and a tag; copies
 * made here leave those unset.
 */
package com.renlalio.cloudlibrary.drawing;

public class Edge extends Segment {
	Cell startSide = null;

	Cell endSide = null;

	// the two loops shared by this edge
	Loop rightLoop = null,

	leftLoop = null;

	public int tag = 0;

	Edge() {
	}

	Edge(Vector32 a, Vector32 b) {
		super(a, b);
	}

	Edge(Vector32 a, Vector32 b, Vector32 c, boolean linear) {
		super(a, b, c, linear);
	}

	Edge(Edge edge) {
		super(edge);
	}

	@Override
	protected Edge clone() {
		return new Edge(this);
	}
}
