package com.renlalio.cloudlibrary.drawing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A straight route of a floor plan: a centre line between two points with a
 * drawing width.  Hosted nodes and dimension frames split the route into
 * resolved segments, which are kept in sync when the route is edited.
 */
public class RouteLayer extends Edge
{
	static final int KIND_FREE		= 0;
	static final int KIND_FIXED		= 1;
	static final int KIND_LINKED	= 2;

	// ---- node / marker collections ----------------------------------------

	/** Nodes mounted on this route. */
	ArrayList<Wall>   nodes       = new ArrayList<Wall>();

	/** Set once the end point has been moved by shiftEnd. */
	boolean dirty = false;

	/** Orientation hint: 1 = horizontal, 2 = vertical, 0 = not yet known. */
	int orientation = 0; 

	int pivot = 0;

	double maxLength = 3000;
	
	/** Resolved per-segment descriptors. */
	ArrayList<ShapeItem>  segments = new ArrayList<ShapeItem>();  

	// ---- stored geometry --------------------------------------------------

	/** Drawing width of the route band. */
	double width;

	// ---- collections ------------------------------------------------------
	/** Labels placed along this route. */
	ArrayList < Annotation > labels = new ArrayList < Annotation > ();

	/**
	 * Place @p p on the route at its current distance from the chosen end,
	 * keeping it just inside the route length.
	 */
	private void clampAlongAxis(boolean startBound, Vector3 axis, Vector32 p)
	{
		double span = this.start.distance(this.end);
		if (startBound)
		{
			double dist = p.distance(this.start);
			if (dist > span)
				dist = span - 1.0f;
			p.assign(this.start.plus(axis.scale(dist)));
		}
		else
		{
			double dist = p.distance(this.end);
			if (dist > span)
				dist = span - 1.0f;
			p.assign(this.end.minus(axis.scale(dist)));
		}
	}

	/**
	 * Split the first base segment of @p out that @p child lies on and
	 * insert the resulting pieces after it.
	 */
	private boolean insertSplitSegment(ArrayList < ShapeItem > out,
	                                           Segment seg,
	                                           ShapeItem child)
	{
		int index = 0;
		while (index < out.size())
		{
			ShapeItem existing = out.get(index);
			if (existing.kind == 0)
			{
				ArrayList < ShapeItem > split = new ArrayList < ShapeItem > ();
				if (splitSegment(existing, child, split))
				{
					// Object-bound nodes are placed according to which end
					// of the route their owner's near point is closer to.
					if (child.kind == 1 &&
					    child.handle.type == 8)
					{
						Vector32 o = child.handle.owner.findNearPoint(this);
						if (o != null)
						{
							if (o.distance(this.start) < o.distance(this.end))
							{
								out.remove(index);
								out.add(index, split.get(0));
								out.add(index + 1, split.get(1));
								return true;
							}
							out.add(index + 1, split.get(0));
						}
						return true;
					}
					out.add(index + 1, split.get(0));
					out.add(index + 2, split.get(1));
					return true;
				}
			}
			index++;
		}
		return false;
	}

	/** Append the route's endpoints, plus the interior segment ends if requested, to @p out. */
	void collectPolyline(ArrayList < Vector32 > out, boolean skipLast,
	                     FloorPlanEditor ic)
	{
		if (segments.size() == 0)
			rebuildSegments(ic);
		out.add(new Vector32(this.start));
		if (skipLast)
			for (int i = 0; i < segments.size() - 1; i++)
			{
				ShapeItem w = segments.get(i);
				out.add(new Vector32(w.end));
			}
		out.add(new Vector32(this.end));
	}

	/**
	 * Build the segments of this route split by the dimension frames into
	 * @p out and return the one containing @p pivot.
	 */
	ShapeItem buildSegmentAt(FloorPlanEditor ic,
	                                      ArrayList < ShapeItem > out,
	                                      Vector32 pivot)
	{
		Segment pivotRec = new Segment();
		computeCornerPair(ic.room, pivotRec);
		ShapeItem pivotHandle = new ShapeItem(pivotRec.start, pivotRec.end, this);
		out.add(pivotHandle);

		Vector3 perp = buildTransform(ic.referenceRoom);
		for (int i = 0; i < ic.dimensions.size(); i++)
		{
			Frame d = ic.dimensions.get(i);
			if (d.startEdge != this &&
			    GeometryUtils.distanceToSegment(d.origin, pivotRec.start, pivotRec.end, new Vector32()) < (d.width / 2.0 + 1.0))
			{
				Vector3 dir = direction();
				Vector32 a = d.origin.minus(dir.scale(d.height / 2.0));
				Vector32 b = d.origin.plus(dir.scale(d.height / 2.0));
				ShapeItem w = new ShapeItem(a, b, d, this);
				w.translate(perp.scale(d.width / 2.0));
				insertSplitSegment(out, pivotHandle, w);
			}
			else
			{
				Vector32 a = d.origin.minus(d.transform.scale(d.width / 2.0));
				Vector32 b = d.origin.plus(d.transform.scale(d.width / 2.0));
				ShapeItem w = new ShapeItem(a, b, d, this);
				w.translate(perp.scale(d.height / 2.0));
				insertSplitSegment(out, pivotHandle, w);
			}
		}

		for (int i = 0; i < out.size(); i++)
		{
			ShapeItem s = out.get(i);
			double t = GeometryUtils.lineParameter(pivot, s.start, s.end);
			if (t > 0.0 && t < 1.0)
				return s;
		}
		return pivotHandle;
	}

	/**
	 * Compute one side of the route band at offset {@code width / 2} and
	 * write its two endpoints into the output args.  The {@code startSide}
	 * argument selects the side of the perpendicular.
	 */
	public void computeOffsetEnds(boolean startSide,
	                                               Vector32 outStart,
	                                               Vector32 outEnd)
	{
		Vector3 axis = direction();
		axis.normalize();
		Vector3 perp = axis.perpendicular();
		if (!startSide)
		{
			perp.x = -perp.x;
			perp.y = -perp.y;
			perp.z = -perp.z;
		}
		double hw = width * 0.5;
		outStart.set(start.x + perp.x * hw,
		             start.y + perp.y * hw,
		             start.z + perp.z * hw);
		outEnd.set(end.x + perp.x * hw,
		           end.y + perp.y * hw,
		           end.z + perp.z * hw);
	}

	/**
	 * Compute the band side of this route facing @p room, with its ends cut
	 * at the neighbouring routes of the room outline.
	 */
	boolean computeCornerPair(RoomOutline room,
	                                          Segment out)
	{
		// Locate the route index in the loop.
		int count = room.edges.size();
		int idx = 0;
		while (idx < count)
		{
			if (room.edges.get(idx) == this)
				break;
			idx++;
		}
		if (idx >= count)
			return false;

		Vector32 startOfs = new Vector32();
		Vector32 endOfs = new Vector32();

		// Forward and backward neighbour
		RouteLayer wn = (RouteLayer) room.edges.get(idx + 1 == count ? 0 : idx + 1);
		RouteLayer wp = (RouteLayer) room.edges.get(idx - 1 == -1 ? count - 1 : idx - 1);

		if (start.distance(wn.start) < 1.0 || start.distance(wn.end) < 1.0)
		{
			if (!computeSideEnds(wn, room, start, startOfs)) return false;
			if (!computeSideEnds(wp, room, end, endOfs)) return false;
		}
		else
		{
			if (!computeSideEnds(wn, room, end, endOfs)) return false;
			if (!computeSideEnds(wp, room, start, startOfs)) return false;
		}

		out.setEnds(startOfs, endOfs);
		return true;
	}

	// ===================================================================
	//  Side/band geometry helpers
	// ===================================================================

	/**
	 * Unit perpendicular of the route, pointing to the side of @p room
	 * when it is the left loop and to the opposite side otherwise.
	 */
	public Vector3 buildTransform(RoomOutline room)
	{
		Vector3 ln = direction();
		ln.copyFrom(ln.perpendicular());
		if (leftLoop == room)
			return ln;
		else
			return ln.negate();
	}

	/**
	 * Compute the corner where the sides of this route and @p u that face
	 * @p room meet.  Fails when either route does not border @p room.
	 */
	public boolean computeSideEnds(RouteLayer u,
	                                               RoomOutline room,
	                                               Vector32 n,
	                                               Vector32 out)
	{
		boolean un;
		if (leftLoop == room)
			un = true;
		else if (rightLoop == room)
			un = false;
		else
			return false;

		boolean nu;
		if (u.leftLoop == room)
			nu = true;
		else if (u.rightLoop == room)
			nu = false;
		else
			return false;

		return intersectSides(u, n, out, un, nu);
	}

	/** Intersect the chosen sides of this route and @p u, writing the corner into @p out. */
	public boolean intersectSides(RouteLayer u, Vector32 n,
	                                 Vector32 out,
	                                 boolean x,
	                                 boolean xo)
	{
		Vector32 s0 = new Vector32();
		Vector32 e0 = new Vector32();
		Vector32 s1 = new Vector32();
		Vector32 e1 = new Vector32();
		computeOffsetEnds(x, s0, e0);
		Segment L0 = new Segment(s0, e0);

		u.computeOffsetEnds(xo, s1, e1);
		Segment L1 = new Segment(s1, e1);

		int[] side = new int[1];
		Vector32 pt = new Vector32();

		// Sides that already share an endpoint meet there.
		if (s0.distance(s1) < 1e-6 || s0.distance(e1) < 1e-6)
		{
			out.assign(s0);
			return true;
		}
		if (e0.distance(s1) < 1e-6 || e0.distance(e1) < 1e-6)
		{
			out.assign(e0);
			return true;
		}

		return L0.intersect(L1, out, pt, side, 3);
	}

	// ---- per-segment flag refresh ---------------------------------------

	/** Set the state of @p w and update the flags of its neighbouring segments. */
	public void updateSegmentFlags(ShapeItem w, int nf)
	{
		int j = segments.indexOf(w);

		// Propagate left-neighbour flag
		w.linkCount = nf;
		if (j > 0)
		{
			ShapeItem p = segments.get(j - 1);
			if (p.kind == 1)
			{
				if (nf == 0)
					p.handle.selected &= 0xFD;
				else
					p.handle.selected |= 0x02;
				if (p.handle.type == 8)
				{
					Path2 o = p.handle.owner;
					Vector32 pt = o.findPointOnEdge(p.handle.track);
					if (o.points.indexOf(pt) == 0)
						o.index |= 0x01;
					else
						o.index |= 0x02;
				}
				else if (j > 1 && nf == 1)
					if (segments.get(j - 2).linkCount == 2)
						p.handle.locked = true;
			}
			else if (p.kind == 2)
			{
				if (nf == 0)
					p.dimension.index &= 0xFD;
				else
					p.dimension.index |= 0x02;
			}
		}

		// Propagate right-neighbour flag
		if (j < segments.size() - 1)
		{
			ShapeItem p = segments.get(j + 1);
			if (p.kind == 1)
			{
				if (nf == 0)
					p.handle.selected &= 0xFE;
				else
					p.handle.selected |= 0x01;
				if (p.handle.type == 8)
				{
					Path2 o = p.handle.owner;
					Vector32 pt = o.findPointOnEdge(p.handle.track);
					if (o.points.indexOf(pt) == 0)
						o.index |= 0x01;
					else
						o.index |= 0x02;
				}
				else if (j < segments.size() - 2 && nf == 1)
					if (segments.get(j + 2).linkCount == 2)
						p.handle.locked = true;
			}
			else if (p.kind == 2)
			{
				if (nf == 0)
					p.dimension.index &= 0xFE;
				else
					p.dimension.index |= 0x01;
			}
		}
	}

	/** Sort hosted nodes by their planar distance from the route start. */
	public void sortNodesBySide()
	{
		if (nodes.size() > 1)
			Collections.sort(nodes, new Comparator<Wall>()
		{
			@Override
			public int compare(Wall a, Wall b)
			{
				Vector32 A = new Vector32(a.start);
				Vector32 B = new Vector32(b.start);
				B.z = 0;
				A.z = 0;
				double da = A.distance2D(RouteLayer.this.start);
				double db = B.distance2D(RouteLayer.this.start);
				if (da < db - 1e-6)
					return -1;
				if (da > db + 1e-6)
					return 1;
				return 0;
			}
		});
	}

	/** Sort connectors by the planar distance of their linked end from the route start. */
	public void sortConnectors(ArrayList<DrawnWall> connectors)
	{
		Collections.sort(connectors, new Comparator<DrawnWall>()
		{
			@Override
			public int compare(DrawnWall a, DrawnWall b)
			{
				Vector32 A = new Vector32(a.startLink == RouteLayer.this ? a.start : a.end);
				Vector32 B = new Vector32(b.startLink == RouteLayer.this ? b.start : b.end);
				B.z = 0;
				A.z = 0;
				double da = A.distance2D(RouteLayer.this.start);
				double db = B.distance2D(RouteLayer.this.start);
				if (da < db - 1e-6)
					return -1;
				if (da > db + 1e-6)
					return 1;
				return 0;
			}
		});
	}

	/**
	 * Update the orientation hint when one extent clearly dominates the
	 * other; otherwise the previous value is kept.
	 */
	public int updateOrientation()
	{
		if (Math.abs(start.x - end.x)
				> Math.abs(start.y - end.y) * 4.0)
			orientation = 1;
		else if (Math.abs(start.y - end.y)
				> Math.abs(start.x - end.x) * 4.0)
			orientation = 2;
		return orientation;
	}

	// ---- label handling ---------

	/** Append a new label. */
	public Annotation addLabel(String text, int flags,
	                                         Vector32 origin)
	{
		Annotation l = new Annotation(flags, text, origin);
		labels.add(l);
		return l;
	}

	/** Rebuild the resolved per-segment descriptors if there are none. */
	public void ensureSegments(FloorPlanEditor ic)
	{
		if (segments.size() == 0)
			rebuildSegments(ic);
	}

	/** Move the dimension frames and connectors attached to this route back onto it.
	    @param startSide true to keep distances from the route start, false from its end. */
	public void applyConstraints(FloorPlanEditor ic, boolean startSide)
	{
		Vector3 axis = direction();

		for (int i = 0; i < ic.dimensions.size(); i++)
		{
			Frame d = ic.dimensions.get(i);
			if (d.startEdge != this)
				continue;
			Vector32 np = new Vector32();
			GeometryUtils.projectOntoLine(d.origin, this.start, this.end, np);
			clampAlongAxis(startSide, axis, np);
			Vector3 t = buildTransform(ic.room);
			Vector32 old = new Vector32(d.origin);
			d.origin.assign(np.plus(t.scale(this.width / 2.0 + d.height / 2.0)));
			d.rebuildPoints();
			Vector3 s = d.origin.minus(old);
			s.z = 0;
			for (int j = 0; j < d.items.size(); j++)
				d.items.get(j).origin.add(s);
		}

		for (int i = 0; i < ic.spans.size(); i++)
		{
			DrawnWall drawnWall = ic.spans.get(i);
			Vector32 e = new Vector32();
			if (drawnWall.startLink == this)
			{
				GeometryUtils.projectOntoLine(drawnWall.start, this.start, this.end, e);
				clampAlongAxis(startSide, axis, e);

				Vector3 s = e.minus(drawnWall.start);
				Vector3 p = new Vector3(0, 0, 0);
				Vector3 dir = drawnWall.direction();
				if (Math.abs(dir.x) > 0.99)
					p.y = s.y;
				else if (Math.abs(dir.y) > 0.99)
					p.x = s.x;

				drawnWall.end.add(p);
				drawnWall.start.assign(e);
				drawnWall.corners();

				s.z = 0;
				for (int j = 0; j < drawnWall.items.size(); j++)
					drawnWall.items.get(j).origin.add(s);
			}
			else if (drawnWall.endLink == this)
			{
				GeometryUtils.projectOntoLine(drawnWall.end, this.start, this.end, e);
				clampAlongAxis(startSide, axis, e);
				Vector3 s = e.minus(drawnWall.end);
				Vector3 p = new Vector3(0, 0, 0);
				Vector3 dir = drawnWall.direction();
				if (Math.abs(dir.x) > 0.99)
					p.y = s.y;
				else if (Math.abs(dir.y) > 0.99)
					p.x = s.x;

				drawnWall.start.add(p);
				drawnWall.end.assign(e);
				drawnWall.corners();

				s.z = 0;
				for (int j = 0; j < drawnWall.items.size(); j++)
					drawnWall.items.get(j).origin.add(s);
			}
		}
	}

	/** Keep hosted nodes and labels in place on the route after an end moved by @p delta. */
	void moveAlong(Vector3 delta, boolean startRelative)
	{
		// Decide if the move runs along the route.
		Vector3 axis = (startRelative ? end.minus(start).minus(delta) : end.minus(start).plus(delta));
		axis.normalize();
		boolean axisAligned = axis.cross(delta).length() < 1e-3;
		Vector3 dir = direction();

		ShapeItem freeSeg;
		if (axisAligned && (freeSeg = findFreeSegment(delta, startRelative)) != null)
		{
			// Shift the segments past the free one and let the free one
			// take up the change in length.
			ArrayList < DrawCommand > lineal = new ArrayList < DrawCommand > ();
			int idx = segments.indexOf(freeSeg);
			if (startRelative)
			{
				for (int i = segments.size() - 1; i > idx; i--)
					lineal.add(new DrawCommand(segments.get(i), 3, delta, 0));
				lineal.add(new DrawCommand(freeSeg, 2, delta, 0));
			}
			else
			{
				for (int i = 0; i < idx; i++)
					lineal.add(new DrawCommand(segments.get(i), 3, delta, 0));
				lineal.add(new DrawCommand(freeSeg, 1, delta, 0));
			}
			for (int i = 0; i < lineal.size(); i++)
				lineal.get(i).apply();
		}
		else
		{
			// ---- hosted nodes, kept inside the route with a margin ----
			for (int k = 0; k < nodes.size(); k++)
			{
				Wall child = nodes.get(k);
				if (child.type == 8 && child.owner != null)
					continue;
				Vector32 np = new Vector32(child.start);
				np.z = 0;
				double l = this.start.distance(this.end);
				if (startRelative)
				{
					double hw = np.distance(this.start);
					double hr = child.height;
					if (hw + hr / 2 > l)
						hw = l - (hr / 2.0 + 60.0);
					else if (hw < hr / 2.0)
						hw = hr / 2.0 + 60.0;
					np.assign(this.start.plus(dir.scale(hw)));
				}
				else
				{
					double hw = np.distance(this.end);
					double hr = child.height;
					if (hw + hr / 2 > l)
						hw = l - (hr / 2.0 + 60.0);
					else if (hw < hr / 2.0)
						hw = hr / 2.0 + 60.0;
					np.assign(this.end.minus(dir.scale(hw)));
				}
				Vector32 old = child.start;
				double oZ = old.z;
				Vector3 d = (np.minus(old));
				child.start.assign(np);
				child.start.z = oZ;
				d.z = 0;
				for (int j = 0; j < child.markers.size(); j++)
					child.markers.get(j).origin.add(d);
			}
		}

		// ---- label locations ----
		for (int i = 0; i < this.labels.size(); i++)
		{
			Annotation l = this.labels.get(i);
			Vector32 np = new Vector32();
			GeometryUtils.projectOntoLine(l.origin, this.start, this.end, np);
			clampAlongAxis(startRelative, dir, np);
			l.origin.assign(np);
			Cell am = l.parent;
			if (am != null)
				am.center.assign(np);
		}
	}

	/** Clear the selection flags of all hosted nodes. */
	public void clearMarks()
	{
		for (int i = 0; i < nodes.size(); i++)
			nodes.get(i).selected = 0;
	}

	@Override
	protected RouteLayer clone()
	{
		return new RouteLayer(this);
	}

	/** Find a free base segment at least as long as @p delta, searching from the chosen end. */
	ShapeItem findFreeSegment(Vector3 delta, boolean fromEnd)
	{
		if (fromEnd)
		{
			for (int i = segments.size() - 1; i >= 0; --i)
			{
				ShapeItem w = segments.get(i);
				if (w.kind == 0
				    && w.linkCount <= 1
				    && w.length() >= delta.length())
					return w;
			}
		}
		else
		{
			for (int i = 0; i < segments.size(); i++)
			{
				ShapeItem w = segments.get(i);
				if (w.kind == 0
				    && w.linkCount <= 1
				    && w.length() >= delta.length())
					return w;
			}
		}
		return null;
	}

	/** Label bound to @p node, or null. */
	public Annotation findLabelFor(Cell node)
	{
		for (int i = 0; i < labels.size(); i++)
		{
			Annotation l = labels.get(i);
			if (l.parent == node)
				return l;
		}
		return null;
	}

	/** First dimension frame of this route whose origin lies near @p segment. */
	public Frame findLinkNear(Segment segment, ArrayList < Frame > frames)
	{
		for (int i = 0; i < frames.size(); i++)
		{
			Frame d = frames.get(i);
			if (d.startEdge != this)
				continue;
			Vector32 pt = new Vector32(d.origin);
			Vector32 o = new Vector32();
			pt.z = 0;
			if (segment.isWithinReach(pt, o, 10.0))
				return d;
		}
		return null;
	}

	/** First hosted node whose base point lies near @p segment. */
	public Wall findNodeNear(Segment segment)
	{
		for (int i = 0; i < nodes.size(); i++)
		{
			Wall w = nodes.get(i);
			Vector32 pt = new Vector32(w.start);
			Vector32 o = new Vector32();
			pt.z = 0;
			if (segment.isWithinReach(pt, o, 10.0))
				return w;
		}
		return null;
	}

	/**
	 * Build the band outline and the measure label of each resolved segment
	 * from the centre line @p centre and the band sides @p lateral and @p facing.
	 */
	void buildSegmentPaths(Segment centre,
	                                    Segment lateral,
	                                    Segment facing,
	                                    Vector3 axis)
	{
		centre.start.assign(this.start);
		centre.end.assign(this.end);

		for (int i = 0; i < this.segments.size(); i++)
		{
			ShapeItem w = this.segments.get(i);
			// Node segments get no band outline.
			if (w.kind != 1)
			{
				ArrayList < Vector32 > polygon = new ArrayList < Vector32 > ();
				if (this.segments.size() == 1)
				{
					// The single segment covers the whole band.
					polygon.add(lateral.start);
					polygon.add(centre.start);
					polygon.add(facing.start);
					polygon.add(facing.end);
					polygon.add(centre.end);
					polygon.add(lateral.end);
				}
				else if (w == this.segments.get(0))
				{
					// First segment starts at the resolved band corners.
					polygon.add(lateral.start);
					polygon.add(centre.start);
					polygon.add(facing.start);
					polygon.add(w.end.minus(axis.scale(this.width / 2.0f)));
					polygon.add(w.end.plus(axis.scale(this.width / 2.0f)));
				}
				else
				{
					if (w == this.segments.get(this.segments.size() - 1))
					{
						// Last segment ends at the resolved band corners.
						polygon.add(lateral.end);
						polygon.add(centre.end);
						polygon.add(facing.end);
						polygon.add(w.start.minus(axis.scale(this.width / 2.0f)));
						polygon.add(w.start.plus(axis.scale(this.width / 2.0f)));
					}
					else
					{
						// Middle segment.
						polygon.add(w.start.plus(axis.scale(this.width / 2.0f)));
						polygon.add(w.start.minus(axis.scale(this.width / 2.0f)));
						polygon.add(w.end.minus(axis.scale(this.width / 2.0f)));
						polygon.add(w.end.plus(axis.scale(this.width / 2.0f)));
					}
				}
				w.label = new PolygonModel(polygon);
				w.label.setClosed(true);
			}

			Vector32 laterStart = w.start.plus(axis.scale(this.width / 2.0));
			Vector32 laterEnd = w.end.plus(axis.scale(this.width / 2.0));
			w.annotation = new MeasureLabel(laterStart, laterEnd, axis.negate());
		}
	}

	/**
	 * Resolve the centre line and both band sides, then build the segment
	 * outlines.
	 */
	void layoutCorners(FloorPlanEditor ic)
	{
		// ---- resolve the centre line and both band sides ----
		Segment centre = new Segment();
		Segment lateral = new Segment();
		Segment facing = new Segment();

		boolean rs = false;
		if (ic.room != null)
			rs = (computeCornerPair(ic.room, lateral)
			      && computeCornerPair(ic.referenceRoom, facing));
		Vector3 t = buildTransform(ic.room);

		if (!rs)
		{
			// Without resolved corners the sides are plain offsets of the
			// centre line.
			centre.start.assign(start);
			centre.end.assign(end);
			lateral.start.assign(centre.start.plus(t.scale(width / 2.0f)));
			lateral.end.assign(centre.end.plus(t.scale(width / 2.0f)));
			facing.start.assign(centre.start.minus(t.scale(width / 2.0f)));
			facing.end.assign(centre.end.minus(t.scale(width / 2.0f)));
			centre.start.assign(start);
			centre.end.assign(end);
		}
		else
		{
			Vector3 perp = t.negate();
			centre.start.assign(lateral.start.plus(perp.scale(width / 2.0f)));
			centre.end.assign(lateral.end.plus(perp.scale(width / 2.0f)));
		}

		buildSegmentPaths(centre, lateral, facing, t);
	}

	/** First dimension segment within reach of @p point. */
	ShapeItem findCurveNear(Vector32 point)
	{
		for (int i = 0; i < segments.size(); i++)
		{
			Vector32 l = new Vector32();
			ShapeItem w = segments.get(i);
			if (w.kind == 2)
			{
				if (w.isWithinReach(point, l, 11.0f))
					return w;
			}
		}
		return null;
	}

	/** Hosted node bound to @p owner, or null. */
	public Wall findNodeFor(Path2 owner)
	{
		for (int i = 0; i < nodes.size(); i++)
		{
			Wall w = nodes.get(i);
			if (w.owner == owner)
				return w;
		}
		return null;
	}

	/** First node segment within reach of @p pt. */
	ShapeItem findLooseSegment(Vector32 pt)
	{
		for (int i = 0; i < segments.size(); i++)
		{
			Vector32 o = new Vector32();
			ShapeItem w = segments.get(i);
			if (w.kind == 1
				    && w.isWithinReach(pt, o, 61.0f))
				return w;
		}
		return null;
	}

	/** Segment at @p c: base segments first, then dimension, then node segments. */
	public ShapeItem findSegmentAt(Vector32 c)
	{
		ShapeItem s = findStraightSegment(c);
		if (s != null)
			return s;
		s = findCurveNear(c);
		if (s != null)
			return s;
		return findLooseSegment(c);
	}

	/** Append every segment along the route; rebuilds if there are none. */
	public void collectSegments(ArrayList < ShapeItem > out,
	                                  FloorPlanEditor ic)
	{
		ensureSegments(ic);
		out.addAll(segments);
	}

	/** Given one end marker, return the other one, or null if @p host is neither. */
	public Cell getPairedSide(Cell host)
	{
		if (startSide == host)
			return endSide;
		else if (endSide == host)
			return startSide;
		return null;
	}

	/** First base segment within reach of @p pt. */
	ShapeItem findStraightSegment(Vector32 pt)
	{
		for (int i = 0; i < segments.size(); i++)
		{
			Vector32 o = new Vector32();
			ShapeItem w = segments.get(i);
			if (w.kind == 0 && w.isWithinReach(pt, o, 61.0f))
				return w;
		}
		return null;
	}

	/**
	 * True if a segment other than @p owner is not in state 2, or is in
	 * state 2 but is an unlocked or object-bound node or an open dimension.
	 */
	public boolean hasOtherBlocker(ShapeItem owner)
	{
		for (int i = 0; i < segments.size(); i++)
		{
			ShapeItem w = segments.get(i);
			if (w == owner)
				continue;
			if (w.linkCount == 2)
			{
				if ((w.kind != 1 || w.handle.locked)
				    && (w.kind != 2 || w.dimension.closed)
				    && (w.kind != 1 || w.handle.type != 8))
					continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Cut the base segment @p owner where @p child lies on it and emit
	 * @p child and the remaining piece into @p out.
	 */
	public boolean splitSegment(ShapeItem owner,
	                                     ShapeItem child,
	                                     ArrayList < ShapeItem > out)
	{
		Vector32 o = new Vector32();
		boolean ns = owner.isWithinReach(child.start, o, 2.0f);
		boolean ne = owner.isWithinReach(child.end, o, 2.0f);
		Vector32 oe = new Vector32(owner.end);
		if (ns && ne)
		{
			owner.end.assign(child.start);
			out.add(child);
			out.add(new ShapeItem(child.end, oe, this));
		}
		else if (ns && !ne)
		{
			owner.end.assign(child.start);
			child.end.assign(oe);
			out.add(child);
			out.add(new ShapeItem(oe, oe, this));
		}
		else if (!ns && ne)
		{
			owner.end.assign(owner.start);
			child.start.assign(owner.start);
			out.add(child);
			out.add(new ShapeItem(child.end, oe, this));
		}
		else
		{
			return false;
		}
		return true;
	}

	/** Remove the label bound to the given marker. */
	public boolean removeLabel(Cell host)
	{
		Annotation target = findLabelFor(host);
		if (target != null)
		{
			labels.remove(target);
			return true;
		}
		return false;
	}

	/** Move the end point along the route direction to distance @p d from the start. */
	public void shiftEnd(double d)
	{
		end.assign(start.plus(direction().scale(d)));
		dirty = true;
	}

	/**
	 * Merge the states of @p commands into the segments, spread the pinned
	 * state inwards from pinned route ends and update the hosted items.
	 */
	void propagateStates(ArrayList < DrawCommand > commands)
	{
		int n = segments.size();
		ArrayList < WallHandle > wants = new ArrayList < WallHandle > ();
		for (int i = 0; i < n; i++)
		{
			ShapeItem w = segments.get(i);
			boolean hit = false;
			for (int j = 0; j < commands.size(); j++)
			{
				DrawCommand c = commands.get(j);
				if (c.owner != w)
					continue;
				WallHandle wr = new WallHandle(c);
				if ((w.linkCount & 0x02) == 0x02)
					wr.side = 2;
				wants.add(wr);
				hit = true;
				break;
			}
			if (!hit)
				wants.add(new WallHandle(w));
		}
		if (wants.size() == 0)
			return;

		// A pinned first or last segment marks its end.
		WallHandle head = wants.get(0);
		if (head.side == 2)
			head.flipped = true;
		WallHandle tail = wants.get(wants.size() - 1);
		if (tail.side == 2)
			tail.flipped = true;

		// Spread the pinned state inwards over pinned segments and
		// locked nodes or closed dimensions.
		if (head.flipped)
		{
			for (int i = 1; i < wants.size(); i++)
			{
				WallHandle r = wants.get(i);
				if (r.side == 2)
				{
					r.flipped = true;
					continue;
				}
				ShapeItem w = r.owner;
				if (w.kind == 1 && w.handle.locked)
				{
					r.side = 2;
					w.linkCount = 2;
					r.flipped = true;
					continue;
				}
				if (w.kind == 2 && w.dimension.closed)
				{
					r.side = 2;
					w.linkCount = 2;
					r.flipped = true;
					continue;
				}
				break;
			}
		}
		if (tail.flipped)
		{
			for (int i = wants.size() - 2; i >= 0; --i)
			{
				WallHandle r = wants.get(i);
				if (r.side == 2)
				{
					r.flipped = true;
					continue;
				}
				ShapeItem w = r.owner;
				if (w.kind == 1 && w.handle.locked)
				{
					r.side = 2;
					w.linkCount = 2;
					r.flipped = true;
					continue;
				}
				if (w.kind == 2 && w.dimension.closed)
				{
					r.side = 2;
					w.linkCount = 2;
					r.flipped = true;
					continue;
				}
				break;
			}
		}

		// Apply the states and count pinned and state-1 segments.
		int far = 0;
		int soft = 0;
		for (int i = 0; i < wants.size(); i++)
		{
			WallHandle r = wants.get(i);
			ShapeItem  w = r.owner;
			w.linkCount |= r.side;
			if (r.side == 2)
			{
				far += 1;
				if (w.handle != null)
					w.handle.locked = true;
				if (w.dimension != null)
					w.dimension.closed = true;
			}
			else if (r.side == 1)
			{
				soft += 1;
			}
			if (r.flipped)
			{
				w.linkCount |= 4;
				if (w.handle != null)
					w.handle.selected = 1;
				if (w.dimension != null)
					w.dimension.index = 1;
			}
		}

		// Unless enough segments are set, reset the state-1 segments.
		if (soft + far < wants.size() + (!dirty ? 1 : 0))
		{
			for (int i = 0; i < wants.size(); i++)
			{
				WallHandle r = wants.get(i);
				if (r.side == 1)
					r.owner.linkCount = 0;
			}
		}
	}

	/**
	 * Rebuild the resolved per-segment array from the base segment, the
	 * hosted nodes and the dimension frames of this route, keeping the
	 * previous segment states where possible.
	 */
	void rebuildSegments(FloorPlanEditor ic)
	{
		// Snapshot the existing segments so their states can be copied back.
		ArrayList < ShapeItem > prevSnapshot =
		        new ArrayList < ShapeItem > ();
		prevSnapshot.addAll(segments);
		boolean prevPinned = false;
		double prevLen = 0.0;
		for (int i = 0; i < segments.size(); i++)
		{
			prevLen += segments.get(i).length();
			if (segments.get(i).linkCount != 0)
				prevPinned = true;
		}
		boolean flagsValid = prevPinned
		                     && Math.abs(ic.measureWallDiff(this) - prevLen) < 1.0;

		segments.clear();

		// ---- resolve band sides (as in layoutCorners) ----
		Segment centre = new Segment();
		Segment lateral = new Segment();
		Segment facing = new Segment();
		boolean rs = false;
		if (ic.room != null)
			rs = (computeCornerPair(ic.room, lateral)
			      && computeCornerPair(ic.referenceRoom, facing));
		Vector3 t = buildTransform(ic.room);
		if (!rs)
		{
			centre.start.assign(start);
			centre.end.assign(end);
			lateral.start.assign(centre.start.plus(t.scale(width / 2.0f)));
			lateral.end.assign(centre.end.plus(t.scale(width / 2.0f)));
			facing.start.assign(centre.start.minus(t.scale(width / 2.0f)));
			facing.end.assign(centre.end.minus(t.scale(width / 2.0f)));
			centre.start.assign(start);
			centre.end.assign(end);
		}
		else
		{
			Vector3 perp = t.negate();
			centre.start.assign(lateral.start.plus(perp.scale(width / 2.0f)));
			centre.end.assign(lateral.end.plus(perp.scale(width / 2.0f)));
		}

		// ---- emit the basic straight segment ----
		ShapeItem baseProto = new ShapeItem(
		        centre.start, centre.end, this);
		segments.add(baseProto);

		// ---- split at every hosted node ----
		Vector32 ps = new Vector32();
		Vector32 pe = new Vector32();
		for (int i = 0; i < nodes.size(); i++)
		{
			Wall child = nodes.get(i);
			child.computeEnds(child.getAngle(), ps, pe);
			ps.z = 0;
			pe.z = 0;
			ShapeItem w = new ShapeItem(ps, pe, child, this);
			if (!insertSplitSegment(segments, centre, w))
				Log.i("\ufffd\ufffd\ufffd\ufffd!",
				        "\ufffd\ufffd\ufffd\u0174\ufffd\u02b5\ufffd\ufffd\u00fb\ufffd\u0433\u0279\ufffd\ufffd\ufffd\ufffd\ubdf6\u03a7!");
		}

		// ---- then at every dimension frame of this route ----
		for (int i = 0; i < ic.dimensions.size(); i++)
		{
			Frame d = ic.dimensions.get(i);
			if (d.startEdge == this)
			{
				Vector32 ls = new Vector32();
				Vector32 le = new Vector32();
				d.positionEnds(this, ls, le);
				ShapeItem w = new ShapeItem(ls, le, d, this);
				if (!insertSplitSegment(segments, centre, w))
					Log.i("\ufffd\ufffd\ufffd\ufffd!",
					        "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b5\ufffd\ufffd\u00fb\ufffd\u0433\u0279\ufffd\ufffd\ufffd\ufffd\ubdf6\u03a7!");
			}
		}

		// ---- write resolved polylines + paths ----
		buildSegmentPaths(centre, lateral, facing, t);

		// Copy the previous states back: by position when the layout is
		// unchanged, otherwise by matching segments.
		if (!flagsValid || !prevPinned || segments.size() != prevSnapshot.size())
		{
			for (int i = 0; i < segments.size(); i++)
			{
				ShapeItem w = segments.get(i);
				for (int j = 0; j < prevSnapshot.size(); j++)
				{
					ShapeItem p = prevSnapshot.get(j);
					if (w.isDuplicate(p))
					{
						w.linkCount = p.linkCount;
						if (w.kind == 0)
						{
							boolean adjacent = false;
							if (i > 0)
							{
								ShapeItem n = segments.get(i - 1);
								if (n.kind == 1
								    && (n.handle.selected & 0x02) == 0x02)
								{
									w.linkCount = 2;
									adjacent = true;
								}
								if (n.kind == 2
								    && (n.dimension.index & 0x02) == 0x02)
								{
									w.linkCount = 2;
									break;
								}
								if (adjacent)
									break;
							}
							if (i < segments.size() - 1)
							{
								ShapeItem n = segments.get(i + 1);
								if (n.kind == 1
								    && (n.handle.selected & 0x01) == 0x01)
									w.linkCount = 2;
								if (n.kind == 2
								    && (n.dimension.index & 0x01) == 0x01)
									w.linkCount = 2;
							}
						}
						break;
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < segments.size(); i++)
			{
				ShapeItem w = segments.get(i);
				ShapeItem p = prevSnapshot.get(i);
				if (w.kind == p.kind)
					w.linkCount = p.linkCount;
			}
		}
	}

	RouteLayer()
	{
		width = 120.0f;
	}

	RouteLayer(Vector32 a, Vector32 b)
	{
		super(a, b);
		width = 120.0f;
	}

	/** Copy constructor. */
	RouteLayer(RouteLayer o)
	{
		super(o);
		width = o.width;
	}
}
