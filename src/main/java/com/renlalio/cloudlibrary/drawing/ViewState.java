/*
 * Maps between screen pixels and world coordinates using a scale in pixels per world unit and a
 * pixel offset, with y flipped against bounds.bottom so world y grows upward. zoomToRect and
 * zoomToFit frame a world rectangle and snapshot lastScale and savedOffset for restoreLastView.
 * zoomBy and zoomStep zoom about a screen point. handleTouch turns two-finger moves into pans or
 * pinch zooms; the pinch keeps its anchor and cumulative factor in anchorPoint, secondaryAnchor
 * and accumulatedZoom until clearAnchors resets them, and pan is refused while isPinching is set.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

//----------------------------------------------------
// ViewState:
//      Contains scale and offset, and can also convert between
//      screen and world coordinates.
//----------------------------------------------------
public class ViewState {
	private double scale = 0.2;
	/**
	 * Multiplier last passed to zoomToRect; zoomToFit reuses it for its thresholds and later
	 * zooms.
	 */
	private double baseScale = 1.0; // 比例从此处开始
	Rect bounds;
	private Point offset;
	Vector3 anchorPoint = new Vector3(0, 0, 0);
	Vector3 secondaryAnchor = new Vector3(0, 0, 0);
	/**
	 * Total pinch factor already applied in the current gesture; 1 together with a zero
	 * anchorPoint marks that no pinch step has happened yet.
	 */
	double accumulatedZoom = 1.0f;

	boolean isPinching = false;
	Point savedOffset; // 以像素为单位
	Vector3[] startPointers = { new Vector3(), new Vector3() };
	Vector3[] currentPointers = { new Vector3(), new Vector3() };

	/**
	 * Counts up events since the last down; the second one clears isPinching.
	 */
	int releaseCount = 0;
	double lastScale = 0.2;

	public ViewState(Rect bounds) {
		this.bounds = new Rect();
		this.bounds.set(bounds);
		this.offset = new Point();
		this.savedOffset = new Point();
	}

	/*
	 * 根据起始与当前两指距离之比进行捏合缩放，
	 * 以起始两指的中点为参考点；两指过近时忽略
	 */
	private void applyPinchZoom() {
		// Start pointers are not updated while pinching, so the ratio is cumulative since the
		// gesture began; zoomBy divides out accumulatedZoom. Example: start 200 px, now 100 px
		// gives zoomBy(2, mid, false, true), which divides the scale.
		double startDist = startPointers[0].distance(startPointers[1]);
		double currentDist = currentPointers[0].distance(currentPointers[1]);
		if (startDist < 10.0f || currentDist < 10.0f) {
			return;
		}
		Vector3 startMid = GeometryUtils.midpoint(startPointers[0], startPointers[1]);
		isPinching = true;
		if (startDist > currentDist) {
			zoomBy(startDist / currentDist, startMid, false, true);
		} else {
			zoomBy(currentDist / startDist, startMid, true, true);
		}
	}

	//--------------------------------------------------
	public void restoreLastView() {
		// Returns to the scale and offset snapshotted by the last zoomToRect.
		scale = lastScale;
		offset.x = savedOffset.x;
		offset.y = savedOffset.y;
	}

	/**
	 * 将给定的屏幕点转换为世界坐标点
	 * 
	 */
	//--------------------------------------------------
	public Vector32 screenToWorld(Point outPoint) {
		// Example: bottom 1000, offset (100,50), scale 0.5, screen (300,400) gives invertY 600,
		// then (200,550), so world (400,1100); the offsets are truncated to int first.
		double invertY = bounds.bottom - outPoint.y;
		int offsetX = outPoint.x - offset.x;
		int offsetY = (int) invertY - offset.y;
		Vector32 ret = new Vector32();
		ret.x = offsetX / scale;
		ret.y = offsetY / scale;
		return ret;
	}

	//--------------------------------------------------
	public double getViewHeight() { return bounds.height(); }
	//--------------------------------------------------
	public double getUnitsPerPixel() {
		return 1 / scale;
	}
	//--------------------------------------------------
	public double getViewWidth() { return bounds.width(); }
	/**
	 * 缩放以适应提供的矩形
	 *
	 * param a 第一个点的x坐标
	 * param b 第一个点的y坐标
	 * param c 对角线点的x坐标
	 * param d 对角线点的y坐标
	 * return 整数，1表示已重新缩放，0表示当前视图已足够接近
	 */
	//----- zoomToFit -----
	public int zoomToFit(double a, double b, double c, double d,
			boolean forceScale) {

		// forceScale always reframes and reports 1.
		if (forceScale) {
			zoomToRect(a, b, c, d, baseScale);
			return 1;
		}
		int pad = 4; // 边界值用于每个尺寸，以获得一些填充
		double vw = getViewWidth() - pad;
		double vh = getViewHeight() - pad;

		// 换算为世界单位
		vw *= getUnitsPerPixel();
		vh *= getUnitsPerPixel();

		double w1 = c - a;
		double h1 = d - b;

		double ulx, uly, lrx, lry;

		// 计算规模，选择较大的比值
		double zx = w1 / vw;
		double zy = h1 / vh;
		double zz = zx > zy ? zx : zy;

		// 比例超出范围时直接缩放到矩形
		if (zz * baseScale > 0.99 || zz * baseScale < baseScale / 2) {
			zoomToRect(a, b, c, d, baseScale);
			return 1;
		}

		// 当前视图角，世界坐标
		Vector32 curUL = screenToWorld(new Point(0, (int) (bounds.bottom)));
		Vector32 curLR = screenToWorld(new Point((int) (bounds.right), 0));

		// 从当前到新的偏差，世界单位
		ulx = a - curUL.x;
		uly = b - curUL.y;
		lrx = c - curLR.x;
		lry = d - curLR.y;

		// to pad-relative unit 按比例缩小
		ulx /= vw;
		uly /= vh;
		lrx /= vw;
		lry /= vh;

		// 做个绝对值
		ulx = Math.abs(ulx);
		uly = Math.abs(uly);
		lrx = Math.abs(lrx);
		lry = Math.abs(lry);

		// 获得最大偏差
		double ulmax = ulx > uly ? ulx : uly;
		double lrmax = lrx > lry ? lrx : lry;
		double md = ulmax < lrmax ? lrmax : ulmax;

		// 偏差足够小时保持当前视图
		if (!(md >= (0.99 - baseScale) / 2)) {
			return 0;
		}

		// 其他情况缩放到矩形
		zoomToRect(a, b, c, d, baseScale);
		return 1;
	}
	/***
	 * 计算宽度和高度的屏幕比例然后
	 * 中点的偏移
	 */
	public void zoomToRect(double a, double b, double c, double d, double scale1) {
		int pad = 4;
		double vw = getViewWidth() - pad;
		double vh = getViewHeight() - pad;
		double w1 = c - a;
		double h1 = d - b;

		// The smaller ratio makes both dimensions fit. Example: view 804x604 gives vw 800, vh 600;
		// rect 400x100 gives zx 2, zy 6, so scale 2 and, centred on (200,50), offset (2,202). A
		// zero-width rect makes zx infinite, leaving zy to decide.
		double zx = vw / w1;
		double zy = vh / h1;
		double sval = zx < zy ? zx : zy;

		scale = sval * scale1;
		lastScale = scale;

		// 按当前尺度计算像素中的平移偏移
		// 从矩形几何中心
		double worldCX = (a + c) / 2.0f;
		double worldCY = (b + d) / 2.0f;
		int ulx = bounds.width() / 2;
		int uly = bounds.height() / 2;
		ulx -= worldCX * scale;
		uly -= worldCY * scale;

		offset.set(ulx, uly);

		// Snapshot used by restoreLastView.
		savedOffset.x = offset.x;
		savedOffset.y = offset.y;
		baseScale = scale1;
	}
	//----------------------------------------------------
	void setBounds(Rect newBounds) {
		bounds.set(newBounds);
	}
	/**
	 * 按 scaleFactor 缩放，并保持参考点在屏幕上的位置不变
	 * @param scaleFactor 缩放倍数
	 * @param inPoint 屏幕参考点，为空时取视图中心
	 * @param isZoomOut 为 true 时比例乘以倍数，否则除以倍数
	 * @param fromPinch 是否来自捏合手势
	 */
	//----- zoomBy -----缩放多少倍;参考点;放大true;--------------------
	public boolean zoomBy(double scaleFactor, final Vector3 inPoint,
			      boolean isZoomOut, boolean fromPinch) {
		// During a pinch scaleFactor is the total since the gesture started, so only the change
		// since the last call is applied. Example: accumulated 1.5, new factor 1.8 gives a step of
		// 1.2.
		double stepFactor = fromPinch ? scaleFactor / accumulatedZoom : scaleFactor;
		double newScale = isZoomOut ? scale * stepFactor : scale
			/ stepFactor;
		double ms = 0.001;
		double Ms = 100;

		// Out-of-range results change nothing and return false.
		if (newScale < ms || newScale > Ms)
			return false;

		if (!fromPinch) {
			Point inScreen = new Point(); // 缩放前的屏幕参考点

			if (inPoint != null) {
				inScreen.x = (int) inPoint.x;
				inScreen.y = (int) inPoint.y;
			} else {
				inScreen.x = bounds.centerX(); // 未指定时取视图中心
				inScreen.y = bounds.centerY();
			}

			// The world point under the reference is taken at the old scale; computeOffset then
			// keeps it at the same screen position.
			Vector3 inWorld = screenToWorld(inScreen).toOffset(); // 缩放前参考点的世界坐标

			scale = newScale;

			offset = computeOffset(inWorld, inScreen, scale);

			return true;
		}

		// 在手柄捏图的情况下放大
		if (Math.abs(accumulatedZoom - 1.0f) < 0.000001
			&& anchorPoint.distance(Vector3.ORIGIN) < 0.000001) {
			// First pinch step of a gesture: records the screen anchor and the world point under
			// it, then scales directly, since the step equals scaleFactor while accumulatedZoom is
			// 1.
			accumulatedZoom = scaleFactor;

			// 记录捏合锚点

			if (inPoint != null) {
				anchorPoint.set(inPoint.x, inPoint.y, inPoint.z);
			} else {
				anchorPoint.set(bounds.centerX(), bounds.centerY(), 0.0f);
			}

			Point inScreen = new Point(); // 缩放前的屏幕参考点
			inScreen.x = (int) anchorPoint.x;
			inScreen.y = (int) anchorPoint.y;

			// Later pinch steps reuse this world point, so the same content stays under the anchor
			// for the whole gesture.
			secondaryAnchor.assign(screenToWorld(inScreen).toOffset());

			if (isZoomOut) {
				scale = scaleFactor * scale;
			} else {
				scale = scale / scaleFactor;
			}

			offset = computeOffset(secondaryAnchor, inScreen, scale);

		} else {

			// Applies only the change since the previous pinch step, then records the new total.
			double deltaScale = scaleFactor / accumulatedZoom;

			Point inScreen = new Point(); // 缩放前的屏幕参考点
			inScreen.x = (int) anchorPoint.x;
			inScreen.y = (int) anchorPoint.y;

			accumulatedZoom = scaleFactor;

			if (isZoomOut) {
				scale = scale * deltaScale;
			} else {
				scale = scale / deltaScale;
			}

			offset = computeOffset(secondaryAnchor, inScreen, scale);
		}

		return true;
	}
	//----------------------------------------------------
	public void toScreen(double inX, double inY, Point outPoint) {
		// Inverse of screenToWorld; world values are scaled and truncated to int before the offset
		// is added.
		outPoint.x = (int) (inX * scale) + offset.x;
		outPoint.y = (int) (inY * scale) + offset.y;

		outPoint.y = bounds.bottom - outPoint.y;
	}

	/**
	 * 放大一步或缩小一步
	 * 
	 */
	//----- zoomStep -----
	public boolean zoomStep(boolean keyIsPlus, View v) {
		boolean didZoom = false;
		if (keyIsPlus) {
			// A factor of 1.2 about the view centre; plus multiplies the scale and minus divides
			// it.
			didZoom = zoomBy(1.2, null, true, false);
		} else {
			didZoom = zoomBy(1.2, null, false, false);
		}

		if (v != null && didZoom) {
			v.invalidate();
		}

		return didZoom;
	}

	/**
	 * 计算一个偏移从世界向量到屏幕点在给定的尺度
	 * 
	 */
	//----- computeOffset -----
	public Point computeOffset(Vector3 inWorld, Point ptScreen, double scal) {
		Point pt = new Point();
		// Solves toScreen for the offset. Example: bottom 1000, world (100,200), screen (300,400),
		// scale 2 give offset (300-200, 600-400) = (100,200).
		pt.x = -(int) (inWorld.x * scal - ptScreen.x);
		pt.y = -(int) (inWorld.y * scal - (bounds.bottom - ptScreen.y));
		return pt;
	}

	//----- getOffset -----
	public Point getOffset() { return offset; }
	//--------------------------------------------------
	public double getScale() {
		return scale;
	}
	//--------------------------------------------------
	public double getLastScale() {
		return lastScale;
	}

	/**
	 * 处理触摸事件：双指平移和捏合缩放
	 * 
	 */
	boolean handleTouch(MotionEvent evtIn) {
		boolean r = false;
		// ACTION_MASK strips the pointer index so both down and up variants share cases.
		switch (evtIn.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_POINTER_DOWN: // 放下第一个手指后
		case MotionEvent.ACTION_DOWN: {

			// Records both pointers as the gesture start and clears any pinch state from before.
			startPointers[0].x = evtIn.getX();
			startPointers[0].y = evtIn.getY();
			startPointers[1].x = evtIn.getX(1);
			startPointers[1].y = evtIn.getY(1);

			// 设置默认锚点
			clearAnchors();
			isPinching = true;
			releaseCount = 0;
		}
			break;

		case MotionEvent.ACTION_MOVE: {

			double fingerDist = startPointers[0].distance(startPointers[1]);
			currentPointers[0].x = evtIn.getX();
			currentPointers[0].y = evtIn.getY();
			currentPointers[1].x = evtIn.getX(1);
			currentPointers[1].y = evtIn.getY(1);

			// 如果直径没有太大变化，则为平移
			// 否则，我们捏了捏
			double nextFingerDist = currentPointers[0]
				.distance(currentPointers[1]);
			// Relative change in finger spacing; under 10% counts as a pan. Example: 200 px to 190
			// px gives 0.05.
			double fdd = Math.abs(fingerDist - nextFingerDist) / fingerDist;
			final double FDD_PAN = 0.1;
			if (fdd < FDD_PAN) {
				Vector3 startMid = GeometryUtils.midpoint(startPointers[0],
								     startPointers[1]);
				Vector3 currentMid = GeometryUtils.midpoint(currentPointers[0],
								       currentPointers[1]);

				int dx = (int) (currentMid.x - startMid.x);
				int dy = (int) (currentMid.y - startMid.y);

				offset.x += dx;
				// Screen y grows downward while offset y is measured up from bottom, hence the
				// subtraction.
				offset.y -= dy;

				// Moving the start to the current pointers makes each pan step incremental;
				// clearing anchors lets a later pinch start fresh.
				startPointers[0].assign(currentPointers[0]);
				startPointers[1].assign(currentPointers[1]);
				clearAnchors();
				return true;
			}

			// 起始指针太近，从当前位置重新开始捏合缩放

			if (fingerDist < 10.0f) {

				// Start fingers within 10 px give an unreliable ratio, so the gesture restarts
				// from the current positions and this event returns false.
				startPointers[0].x = evtIn.getX();
				startPointers[0].y = evtIn.getY();
				startPointers[1].x = evtIn.getX(1);
				startPointers[1].y = evtIn.getY(1);
				// 设置默认锚点
				clearAnchors();

				isPinching = true;
				releaseCount = 0;

				break;
			}

			// 两指距离变化较大，按捏合缩放处理

			currentPointers[0].x = evtIn.getX();
			currentPointers[0].y = evtIn.getY();
			currentPointers[1].x = evtIn.getX(1);
			currentPointers[1].y = evtIn.getY(1);

			applyPinchZoom();

			// Only the pinch path reaches here; the pan path returns true early.
			r = true;
		}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP: {
			// Every up clears pinch state; after two ups isPinching is cleared and pan works
			// again.
			clearAnchors();

			++releaseCount;
			if (releaseCount == 2) {
				isPinching = false;
			}
			break;
		}

		default:
			break;
		}

		return r;
	}

	/**
	 * 平移视图，捏合时不平移
	 */
	//--------------------------------------------------
	public boolean pan(float dx, float dy) {
		if (!isPinching) {
			// Fractions of a pixel are dropped; dx lowers offset x and dy raises offset y.
			offset.x -= (int) dx;
			offset.y += (int) dy;
			return true;
		}
		return false;
	}

	/***
	 * 重置正常缩放
	 */
	//--------------------------------------------------
	public void reset() {
		// lastScale and savedOffset are kept, so restoreLastView still returns to the last framed
		// view.
		scale = 0.2;
		baseScale = 1.0;
		offset.set(0, 0);
	}
	/**
	 * 清除所有捏/缩放状态
	 */
	//--------------------------------------------------
	public void clearAnchors() {
		// This zero anchor and factor of 1 is the state zoomBy tests to detect the first pinch
		// step.
		anchorPoint.set(0, 0, 0);
		secondaryAnchor.set(0, 0, 0);
		accumulatedZoom = 1.0f;
	}

	//--------------------------------------------------
	public void setOffset(final Point newOffset) {
		// Copies into the existing Point, so a Point obtained from getOffset stays the live
		// offset.
		offset.set(newOffset.x, newOffset.y);
	}

	//--------------------------------------------------
	public void setScale(double newScale) {
		// Not limited to the 0.001 to 100 range that zoomBy enforces.
		scale = newScale;
	}
}

