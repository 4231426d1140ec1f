/*
 * Turns touch input on a floor-plan canvas into edits on the activity's shared viewport, plan
 * controller and renderer, and draws the result. onTouch feeds every event to a GestureDetector,
 * whose onScroll may pan. onTouchEvent then sends two-finger events to the viewport and splits
 * one-finger events by the controller's edit mode: modes 1 and 2 select and drag items, mode 3
 * goes to handleTouch, which drags the selected furniture, and any other mode draws walls. Wall
 * drawing calls beginStroke, continueStroke and endStroke in that order over one gesture; they
 * share touchX/touchY, downX/downY and the points list, and onDraw previews the stroke. The
 * activity must hold its viewport, plan and renderer before this view is built, since initView
 * copies them.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own gesture listener and touch listener; initView registers both, so each event
 * reaches the GestureDetector before onTouchEvent.
 */
public class DrawRoomView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {
   private GestureDetector gestureDetector;
   private final DrawRoomActivity activity;

   private ViewState viewport;
   private FloorPlanEditor controller;
   private CanvasRenderer renderer;
   /**
    * 0 draws one straight line from the down point to the finger; any other value collects points
    * that smoothStrokes turns into axis-snapped segments. Read from preferences once in the
    * constructor, with 1 as the default.
    */
   private int continueDraw;
   /**
    * Last screen position acted on. Drag code advances it only after a successful move, so the
    * 5-pixel slop and the next drag delta are measured from there.
    */
   private float touchX = 0;
   private float touchY = 0;
   /**
    * Screen position where the current gesture or stroke began, moved onto a wall endpoint when
    * one is close; straight walls run from here.
    */
   private float downX = 0;
   private float downY = 0;
   /**
    * Down position in handleSingleTouch, passed to moveWallsFromPoint as the grabbed point while a
    * joint is dragged.
    */
   private float longPressX = 0;
   private float longPressY = 0;
   /**
    * Set when a joint drag reports isCopy[0]; the next up in handleSingleTouch clears the
    * selection, rebuilds the room and resets this flag.
    */
   boolean needsRefresh = false;
   /**
    * Screen positions of both fingers when the rotation reference was taken; prevTouchPoints is
    * scratch space for each move's angle.
    */
   private final Vector32[] touchPoints = {new Vector32(), new Vector32()};
   private final Vector32[] prevTouchPoints = {new Vector32(), new Vector32()};
   /**
    * Gates stroke handling; in edit mode 0, onScroll pans only while this is false.
    */
   boolean isEnabled = true;
   /** Whether the drawing guide shows; the activity hides it once walls exist. */
   boolean showGuide = true;
   /**
    * Event time of the last handled stroke move; moves within 10 ms of it are dropped.
    */
   private long lastMoveTime = 0;
   /**
    * Screen-space stroke points when continueDraw is not 0; smoothStrokes may replace them with
    * corner points plus an unsettled tail.
    */
   private final ArrayList<Vector32> points = new ArrayList<>();
   /**
    * Scratch list reused by onDraw for the preview segments.
    */
   private final ArrayList<Segment> segments = new ArrayList<>();
   /**
    * Reference finger angle in radians; advanced by whole π/12 steps, so any unapplied remainder
    * carries into the next move.
    */
   private double rotationAngle = 0;
   /**
    * Event time of the last down that did not zoom; a new down within 300 ms of it zooms in.
    */
   private long lastClickTime = 0;
   /**
    * True once a move passes the 5-pixel slop, so the following up is not treated as a tap.
    */
   private boolean touchHandled;

   /**
    * The context must be a DrawRoomActivity or the cast throws ClassCastException. initView then
    * copies the activity's viewport, plan and renderer, so those must already be set.
    */
   public DrawRoomView(Context context, AttributeSet attr) {
      super(context, attr);
      activity = (DrawRoomActivity) context;
      continueDraw = PreferenceStore.get().getInt("AVALIBLE_CONTINUEDRAW", 1);
      initView();
   }

   private void handlePendingAction() {
      // Tests the last touch position; hit code 11 in edit mode 1 with pendingPlace set places a
      // passage with index -1 and skips any pending placement.
      int touchMode = this.hitTest(null);
      if (touchMode == 11 && this.activity.plan.editMode == 1) {
         if (this.activity.pendingPlace) {
            this.activity.placePassage(-1);
            return;
         }
      }

      // Places the pending item by its column. Column 16 returns early and keeps pendingPlacement
      // set; any other column, including one with no case, clears it and the selection.
      if (touchMode == 11 && this.activity.plan.editMode == 1 && this.activity.pendingPlacement != null) {
         switch(this.activity.pendingPlacement.column) {
            case 12:
            case 13:
               this.activity.placeOpening(this.activity.pendingPlacement.row);
               break;
            case 15:
               this.activity.placeFrame();
               break;
            case 17:
               this.activity.placeDrawnWall();
               break;
            case 16:
               this.activity.placePassage(this.activity.pendingPlacement.row);
               this.invalidate();
               return;
         }

         this.activity.pendingPlacement = null;
         this.controller.clearSelection();
      }

      this.invalidate();
   }

   private void initView() {
      this.setKeepScreenOn(true);
      this.viewport = this.activity.viewport;
      this.controller = this.activity.plan;
      this.renderer = this.activity.renderer;
      this.isEnabled = true;
      this.setFocusableInTouchMode(true);
      this.setOnTouchListener(this);
      this.setLongClickable(true);
      this.gestureDetector = new GestureDetector(this.getContext(), this);
      this.gestureDetector.setIsLongpressEnabled(true);
   }

   /**
    * Truncates both finger positions to whole pixels and maps them to world space. Returns the
    * signed angle about Z from the X axis to the direction running from the first finger to the
    * second.
    */
   private double calcAngle(Vector32[] touchPoints) {
      Point right = new Point();
      Point left = new Point();
      right.x = (int) touchPoints[0].x;
      right.y = (int) touchPoints[0].y;
      left.x = (int) touchPoints[1].x;
      left.y = (int) touchPoints[1].y;
      Vector32 scrRight = this.viewport.screenToWorld(right);
      Vector32 scrLeft = this.viewport.screenToWorld(left);
      Vector3 vec = scrLeft.minus(scrRight).normalize();
      return Vector3.UNIT_X.signedAngle(vec, Vector3.UNIT_Z);
   }

   // Flattens nearly horizontal or vertical moves onto the axis
   private Vector3 snapVector(Vector32 start, Vector32 target, int threshold) {
      // A ratio over 3 flattens the minor axis only when that component is under threshold; a
      // ratio over 5 flattens it always. Example: (40,10) with threshold 20 gives ratio 4 and
      // |y|=10<20, so the result is (40,0); (60,30) is returned as is. A zero y makes x/y
      // infinite, so y is set to 0 again; (0,0) gives NaN comparisons and is left unchanged.
      Vector3 dir = target.minus(start);
      if (Math.abs(dir.x) / Math.abs(dir.y) > 3.0D && Math.abs(dir.y) < (double) threshold
            || Math.abs(dir.x) / Math.abs(dir.y) > 5.0D) {
         dir.y = 0.0D;
      } else if (Math.abs(dir.y) / Math.abs(dir.x) > 3.0D && Math.abs(dir.x) < (double) threshold
            || Math.abs(dir.y) / Math.abs(dir.x) > 5.0D) {
         dir.x = 0.0D;
      }

      return dir;
   }

   private void handleTouchDown() {
      // In edit mode 1 a hit code of 14 switches the activity to mode 2 and returns before
      // redrawing.
      if (this.activity.plan.editMode == 1) {
         if (this.hitTest(null) == 14) {
            this.activity.setModeAndNotify(2);
            return;
         }
      } else if (this.hitTest(null) == 11 && this.activity.plan.editMode == 1) {
         if (this.activity.pendingPlace) {
            this.activity.placePassage(-1);
            return;
         }
      }

      this.invalidate();
   }

   private void moveSelection(float x, float y) {
      // Maps the last acted-on point and the current finger to world space, and the drag call
      // receives both. A failed drag leaves touchX/touchY in place, so the delta keeps growing
      // until a drag succeeds.
      Point pt = new Point();
      Point ptX = new Point();
      ptX.x = (int) x;
      ptX.y = (int) y;
      pt.x = (int) this.touchX;
      pt.y = (int) this.touchY;
      Vector32 start = this.viewport.screenToWorld(pt);
      Vector32 end = this.viewport.screenToWorld(ptX);
      Vector32 tmp;
      // Only one target is dragged, tried in this order: opening, frame, hovered joint, drawn
      // wall, passage, furniture.
      if (this.controller.selectedOpening != null && this.controller.selectedOpening.selected == 0) {
         // Copies the position before the drag so the cursor can be shifted by the same world
         // offset. For example, an opening moved from (2,3) to (2.5,3) moves the cursor by
         // (0.5,0).
         tmp = new Vector32(this.controller.selectedOpening.start.x, this.controller.selectedOpening.start.y, 0.0D);
         if (this.controller.dragOpening(start, end)) {
            this.touchX = x;
            this.touchY = y;
            this.controller.markDirty();
            Vector3 moveEnd = this.controller.selectedOpening.start.minus(tmp);
            this.controller.cursor.add(moveEnd);
         }
      } else if (this.controller.selectedFrame != null && this.controller.selectedFrame.index == 0) {
         tmp = new Vector32(this.controller.selectedFrame.origin.x, this.controller.selectedFrame.origin.y, 0.0D);
         if (this.controller.dragFrame(start, end)) {
            this.touchX = x;
            this.touchY = y;
            this.controller.markDirty();
            Vector3 moveEnd = this.controller.selectedFrame.origin.minus(tmp);
            this.controller.cursor.add(moveEnd);
         }
      } else {
         int i;
         if (this.controller.hoverJoint != null) {
            // pt is reused to carry the down position, which moveWallsFromPoint gets as the
            // grabbed point.
            pt.x = (int) this.longPressX;
            pt.y = (int) this.longPressY;
            // Joints already marked visited are not moved; after a successful move the flag is set
            // back to the value read here.
            boolean visited = this.controller.hoverJoint.visited;
            if (!visited) {
               boolean[] isCopy = new boolean[2];
               if (this.controller.moveWallsFromPoint(start, end, pt, isCopy)) {
                  // isCopy[0] defers a selection clear and room rebuild to the next up in
                  // handleSingleTouch.
                  if (isCopy[0]) {
                     this.needsRefresh = true;
                  }

                  this.touchX = x;
                  this.touchY = y;
                  this.controller.markDirty();
                  this.controller.hoverJoint.visited = visited;
               }
            }
         } else if (this.controller.selectedDrawnWall != null) {
            tmp = new Vector32(this.controller.selectedDrawnWall.start.x, this.controller.selectedDrawnWall.start.y, 0.0D);
            // A flipped drawn wall is not dragged. On success, the items it holds are shifted by
            // the same offset as its start.
            if (!this.controller.selectedDrawnWall.flipped && this.controller.dragSpanCorners(start, end)) {
               this.touchX = x;
               this.touchY = y;
               this.controller.markDirty();
               Vector3 moveEnd = this.controller.selectedDrawnWall.start.minus(tmp);
               this.controller.cursor.add(moveEnd);

               for(i = 0; i < this.controller.selectedDrawnWall.items.size(); ++i) {
                  this.controller.selectedDrawnWall.items.get(i).origin.add(moveEnd);
               }
            }
         } else if (this.controller.selectedPassage != null && this.controller.selectedPassage.index == 0) {
            if (this.controller.dragPassage(start, end)) {
               this.touchX = x;
               this.touchY = y;
               this.controller.markDirty();
            }
         } else if (this.controller.selectedFurniture != null) {
            tmp = new Vector32(this.controller.selectedFurniture.center.x, this.controller.selectedFurniture.center.y, 0.0D);
            if (this.controller.dragFurniture(start, end)) {
               this.touchX = x;
               this.touchY = y;
               this.controller.markDirty();
               Vector3 moveEnd = this.controller.selectedFurniture.center.minus(tmp);
               this.controller.cursor.add(moveEnd);
            }
         }
      }

   }

   /**
    * Called by handleTouch in mode 3. It drags only the selected furniture, and any exception is
    * logged so touch dispatch goes on.
    */
   private void panMove(float x, float y) {
      Point ptX = new Point();
      Point currentPt = new Point();
      currentPt.x = (int) x;
      currentPt.y = (int) y;
      ptX.x = (int) this.touchX;
      ptX.y = (int) this.touchY;
      Vector32 start = this.viewport.screenToWorld(ptX);
      Vector32 end = this.viewport.screenToWorld(currentPt);
      if (this.controller.selectedFurniture != null) {
         try {
            if (this.controller.dragFurniture(start, end)) {
               this.touchX = x;
               this.touchY = y;
               this.controller.markDirty();
            }
         } catch (Exception e) {
            LogUtil.e("DrawRoomView", "onPanMove error", e);
         }
      }

   }

   private void beginStroke(float x, float y) {
      // In line mode the path starts at the raw down point; in point mode the earlier stroke's
      // points are dropped.
      this.renderer.path.reset();
      if (this.continueDraw == 0) {
         this.renderer.path.moveTo(x, y);
      } else {
         this.points.clear();
      }

      this.touchX = x;
      this.downX = this.touchX;
      this.touchY = y;
      this.downY = this.touchY;
      // With a wall endpoint within snapping range, both the touch and down positions move onto
      // it, so new walls join existing ones. Without a controller, no point is recorded and no
      // path start is set.
      if (this.controller != null) {
         Point snap = this.snapToGrid(x, y);
         if (snap != null) {
            this.touchX = (float) snap.x;
            this.touchY = (float) snap.y;
            this.downX = this.touchX;
            this.downY = this.touchY;
         }

         // The first recorded point is the snapped down position, which smoothStrokes uses as its
         // base.
         if (this.continueDraw == 0) {
            this.renderer.path.moveTo(this.touchX, this.touchY);
         } else {
            this.points.add(new Vector32(this.touchX, this.touchY, 0.0D));
         }
      }

   }

   private void continueStroke(float x, float y) {
      // Does nothing while isEnabled is false.
      if (this.isEnabled) {
         float dx;
         float dy;
         if (this.continueDraw == 0) {
            // Line mode: the preview updates only after the finger moves a full grid cell on
            // either axis from the down point.
            dx = Math.abs(x - this.downX);
            dy = Math.abs(y - this.downY);
            if (dx >= (float) DrawRoomSettings.gridSize || dy >= (float) DrawRoomSettings.gridSize) {
               this.touchX = x;
               this.touchY = y;
               // Axis lock applies when one component exceeds four times the other. For example,
               // dx=100 and dy=20 give 100>80, so the line stays horizontal at downY.
               if (dx > dy * 4.0F) {
                  this.touchY = this.downY;
               } else if (dy > dx * 4.0F) {
                  this.touchX = this.downX;
               }

               // Endpoint snapping uses the raw finger position and, when it finds an endpoint,
               // overrides the axis lock.
               Point snap = this.snapToGrid(x, y);
               if (snap != null) {
                  this.touchX = (float) snap.x;
                  this.touchY = (float) snap.y;
               }

               this.renderer.path.reset();
               this.renderer.path.moveTo(this.downX, this.downY);
               this.renderer.path.lineTo(this.touchX, this.touchY);
            }
         } else if (!this.points.isEmpty()) {
            Vector32 last = this.points.get(this.points.size() - 1);
            dx = Math.abs(x - (float) last.x);
            dy = Math.abs(y - (float) last.y);
            if (dx >= DrawRoomSettings.gridSize / 10.0F || dy >= DrawRoomSettings.gridSize / 10.0F) {
               Point snap = this.snapToGrid(x, y);
               if (snap != null) {
                  x = (float) snap.x;
                  y = (float) snap.y;
               }

               this.points.add(new Vector32(x, y, 0.0D));
            }
         }
      }

   }

   /**
    * Reads the up position from the event, so the final finger position counts even if the last
    * move was throttled.
    */
   private void endStroke(MotionEvent event) {
      if (this.isEnabled) {
         float x = event.getX();
         float y = event.getY();
         float dx = Math.abs(x - this.downX);
         float dy = Math.abs(y - this.downY);
         int i;
         // Point mode with a real stroke: smoothing runs in screen space, then each segment
         // becomes a wall in world space. The touch and down fields take the last segment's world
         // end.
         if (this.points.size() > 1) {
            ArrayList<Segment> snapped = new ArrayList<>();
            this.smoothStrokes(this.points, snapped, DrawRoomSettings.gridSize);
            // A stroke that never left the threshold radius of its first point yields no segments
            // and is handled as a tap on whatever the last touch position hits.
            if (snapped.isEmpty()) {
               i = this.hitTest(null);
               this.activity.onTouchTool(i, event);
               return;
            }

            for(i = 0; i < snapped.size(); ++i) {
               Segment seg = snapped.get(i);
               Point tmpXx = new Point((int) seg.start.x, (int) seg.start.y);
               Vector32 start = this.viewport.screenToWorld(tmpXx);
               tmpXx = new Point((int) seg.end.x, (int) seg.end.y);
               Vector32 end = this.viewport.screenToWorld(tmpXx);
               this.downY = this.touchY = (float) end.y;
               this.downX = this.touchX = (float) end.x;
               this.controller.addWall(start, end);
            }

            this.points.clear();
         } else if (dx < (float) DrawRoomSettings.gridSize && dy < (float) DrawRoomSettings.gridSize) {
            i = this.hitTest(null);
            this.performClick();
            this.activity.onTouchTool(i, event);
         } else {
            // Otherwise this builds a straight wall from down to up, with the same 4:1 axis lock
            // as continueStroke. Here, though, snapping uses the locked position rather than the
            // raw one.
            this.touchX = x;
            this.touchY = y;
            if (dx > dy * 4.0F) {
               this.touchY = this.downY;
            } else if (dy > dx * 4.0F) {
               this.touchX = this.downX;
            }

            Point snap = this.snapToGrid(this.touchX, this.touchY);
            if (snap != null) {
               this.touchX = (float) snap.x;
               this.touchY = (float) snap.y;
            }

            Point curXx = new Point();
            curXx.x = (int) this.touchX;
            curXx.y = (int) this.touchY;
            Vector32 endPt = this.viewport.screenToWorld(curXx);
            curXx.x = (int) this.downX;
            curXx.y = (int) this.downY;
            Vector32 startPt = this.viewport.screenToWorld(curXx);
            this.controller.addWall(startPt, endPt);
            this.renderer.path.reset();
         }
      }

   }

   /**
    * Finds the wall endpoint nearest the screen point and accepts it within 1.5 grid cells
    * converted to world units; e.g. gridSize 20 at 2 units per pixel allows 60 units. Returns that
    * endpoint's screen position, or null when none is close enough.
    */
   private Point snapToGrid(float x, float y) {
      Point point = new Point();
      point.x = (int) x;
      point.y = (int) y;
      Vector32 start = this.viewport.screenToWorld(point);
      Vector32 snap = this.controller.nearestWallEndpoint(start);
      if (snap != null && snap.distance(start) <= this.viewport.getUnitsPerPixel() * 1.5D * (double) DrawRoomSettings.gridSize) {
         this.viewport.toScreen(snap.x, snap.y, point);
         return point;
      } else {
         return null;
      }
   }

   // Rotates the selected furniture in 15 degree steps while two fingers turn
   private boolean handleMultiTouch(MotionEvent event) {
      // The low byte is the masked action: 0 down, 1 up, 2 move, 3 cancel, 4 outside, 5 pointer
      // down, 6 pointer up.
      int action = event.getAction() & 255;
      switch(action) {
         // A down or second-finger down stores both positions and the starting angle; getX(1) is
         // valid because the caller checks for two pointers.
         case 0:
         case 5:
            this.touchPoints[0].x = event.getX();
            this.touchPoints[0].y = event.getY();
            this.touchPoints[1].x = event.getX(1);
            this.touchPoints[1].y = event.getY(1);
            this.rotationAngle = this.calcAngle(this.touchPoints);
            return false;
         case 1:
            // selectedFurniture is non-null because handleTouch calls this only when it is set.
            this.controller.selectedFurniture.rebuild(false, this.viewport);
            return false;
         case 2:
            // Stored fingers closer than 10 px give an unreliable angle, so the reference is taken
            // again from this event instead.
            double start = this.touchPoints[0].distance(this.touchPoints[1]);
            LogUtil.i("Move", String.format(Locale.getDefault(), "%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f", this.touchPoints[0].x, this.touchPoints[0].y, this.touchPoints[1].x, this.touchPoints[1].y, event.getX(), event.getY(), event.getX(1), event.getY(1)));
            if (start < 10.0D) {
               this.touchPoints[0].x = event.getX();
               this.touchPoints[0].y = event.getY();
               this.touchPoints[1].x = event.getX(1);
               this.touchPoints[1].y = event.getY(1);
               this.rotationAngle = this.calcAngle(this.touchPoints);
               return false;
            }

            // The angle uses the first finger's stored position and the second finger's current
            // one, so rotation follows the second finger turning around where the first was
            // recorded.
            this.prevTouchPoints[0].x = this.touchPoints[0].x;
            this.prevTouchPoints[0].y = this.touchPoints[0].y;
            this.prevTouchPoints[1].x = event.getX(1);
            this.prevTouchPoints[1].y = event.getY(1);
            double angle = this.calcAngle(this.prevTouchPoints);
            double delta = angle - this.rotationAngle;
            // Rounds delta to whole π/12 steps: 0.2 rad gives 0.2*12/π ≈ 0.76, which is one
            // step. Rotation happens only when the step is not zero, in either direction.
            int step = (int) Math.round(delta * 12.0D / Math.PI);
            // Example: a reference of 0 and a measured 0.3 rad give step 1, a rotation of about
            // 0.262 and a new reference of 0.262. A later reading of 0.3 then gives delta 0.038
            // and step 0. Returning true tells the caller to redraw.
            if (step != 0) {
               this.rotationAngle += (double)step * Math.PI / 12.0D;
               this.controller.selectedFurniture.rotateBy((double)step * Math.PI / 12.0D);
               this.controller.selectedFurniture.rebuild(true, this.viewport);
               return true;
            }
            break;
         case 3:
         case 4:
         default:
            return false;
         case 6:
            // Lifting one finger rebuilds the furniture with false, after the moves that rebuilt
            // it with true.
            this.controller.selectedFurniture.rebuild(false, this.viewport);
            return false;
      }

      return false;
   }

   /**
    * Hands this view to the controller's refreshView.
    */
   public void registerView() {
      this.controller.refreshView(this);
   }

   /**
    * Undo and redo both go through viewport.zoomStep, false for undo and true for redo; a false
    * result shows the matching nothing-to message.
    */
   public void tryUndo() {
      if (!this.viewport.zoomStep(false, this)) {
         this.activity.showMessage(this.activity.getString(R.string.nothingToUndo), 1);
      }

   }

   public void tryRedo() {
      if (!this.viewport.zoomStep(true, this)) {
         this.activity.showMessage(this.activity.getString(R.string.nothingToRedo), 0);
      }

   }

   void resetState() {
      // Room type and scale are read before the controller reset and put back after it.
      int current = this.controller.roomType;
      double scale = this.viewport.getScale();
      this.controller.resetState();
      this.controller.markDirty();
      this.controller.roomType = current;
      this.viewport.setScale(scale);
      this.renderer.clear();
      this.invalidate();
   }

   /**
    * With null, tests the last acted-on touch position. The tolerance is one grid cell in world
    * units, e.g. gridSize 20 at 0.5 units per pixel gives 10. Returns the controller's hit code
    * for the current edit mode.
    */
   public int hitTest(Point point) {
      Point screen = new Point();
      if (point == null) {
         screen.x = (int) this.touchX;
         screen.y = (int) this.touchY;
      } else {
         screen.set(point.x, point.y);
      }

      Vector32 world = this.viewport.screenToWorld(screen);
      return this.controller.handleTouch(world, (double) DrawRoomSettings.gridSize * this.viewport.getUnitsPerPixel(), this.activity.plan.editMode);
   }

   public boolean handleTouch(MotionEvent event) {
      // Two pointers: with furniture selected, handleMultiTouch rotates it, and the view redraws
      // only when a whole step was applied. The event is consumed either way.
      if (event.getPointerCount() == 2) {
         if (this.controller.selectedFurniture != null) {
            boolean needsRefresh = this.handleMultiTouch(event);
            if (needsRefresh) {
               this.invalidate();
            }
         }
         return true;
      }

      float x = event.getX();
      float y = event.getY();
      switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            this.touchX = x;
            this.downX = x;
            this.touchY = y;
            this.downY = y;
            this.touchHandled = false;
            this.handleTouchDown();
            break;
         case MotionEvent.ACTION_UP:
            if (this.viewport.isPinching) {
               this.viewport.isPinching = false;
            }

            // An up with no move past the slop is a tap, handed to onTouchTool with its hit code;
            // after a drag, the panels are hidden instead.
            if (!this.touchHandled) {
               int touch = this.hitTest(null);
               this.activity.onTouchTool(touch, event);
            } else {
               this.activity.hideAllPanels();
            }
            break;
         case MotionEvent.ACTION_MOVE:
            // Applies a 5-pixel slop from the last acted-on position before dragging.
            if ((double) Math.abs(x - this.touchX) > 5.0D || (double) Math.abs(y - this.touchY) > 5.0D) {
               this.touchHandled = true;
               this.panMove(x, y);
               this.invalidate();
            }
            break;
      }
      // Passes the event on to View's own handling, whose result is returned.
      return super.onTouchEvent(event);
   }

   /**
    * Handles one-finger events in edit modes 1 and 2. It always returns true so the rest of the
    * gesture keeps arriving.
    */
   public boolean handleSingleTouch(MotionEvent event) {
      float x = event.getX();
      float y = event.getY();
      switch(event.getAction()) {
         case 0:
            this.touchX = x;
            this.downX = x;
            this.longPressX = x;
            this.touchY = y;
            this.downY = y;
            this.longPressY = y;
            this.touchHandled = false;
            // A down within 300 ms of the last recorded down calls zoomBy with 2.0 around the
            // finger. lastClickTime is not updated here, so the window stays measured from the
            // earlier tap.
            if (Math.abs(event.getEventTime() - this.lastClickTime) < 300L) {
               Vector3 zoomCenter = new Vector3(x, y, 0.0D);
               this.viewport.zoomBy(2.0D, zoomCenter, true, false);
               this.invalidate();
            } else {
               this.handlePendingAction();
               // In mode 16 hit handling runs again. If that changes selectedPassage, the earlier
               // path, cursor and mode are restored.
               if (this.activity.plan.editMode == 1 && this.controller.mode == 16) {
                  Path2 previousEndpoint = this.controller.selectedPassage;
                  Vector32 prevPoint = new Vector32(this.controller.cursor);
                  this.handlePendingAction();
                  if (this.controller.selectedPassage != previousEndpoint) {
                     this.controller.clearSelection();
                     this.controller.mode = 16;
                     this.controller.cursor.assign(prevPoint);
                     this.controller.selectedPassage = previousEndpoint;
                     this.invalidate();
                  }
               }

               this.lastClickTime = event.getEventTime();
            }
            break;
         case 1:
            // Without a drag, the up is passed to onTouchTool with the controller's current mode
            // rather than a hit code.
            if (!this.touchHandled) {
               this.activity.onTouchTool(this.controller.mode, event);
               this.touchHandled = false;
            }

            if (this.viewport.isPinching) {
               this.viewport.isPinching = false;
            }

            if (this.needsRefresh) {
               this.controller.clearSelection();
               this.controller.markDirty();
               this.controller.tryBuildRoom();
               this.needsRefresh = false;
            }
            break;
         case 2:
            // Dragging runs only in edit modes 1 and 2 and not during a pinch; the slop is 5 px
            // from the last acted-on point.
            if ((this.activity.plan.editMode == 1 || this.activity.plan.editMode == 2) && !this.viewport.isPinching) {
               if ((double) Math.abs(x - this.touchX) > 5.0D || (double) Math.abs(y - this.touchY) > 5.0D) {
                  this.touchHandled = true;
                  this.moveSelection(x, y);
                  this.invalidate();
               }
            }
            break;
      }
      return true;
   }

   @Override
   public boolean onDown(@NonNull MotionEvent event) {
      // Clears isPinching at the start of each gesture. Returning false keeps the detector from
      // reporting the down as handled, so onTouchEvent still receives it.
      this.downX = event.getX();
      this.downY = event.getY();
      this.viewport.isPinching = false;
      return false;
   }

   @Override
   protected void onDraw(@NonNull Canvas canvas) {
      // Renders the plan into the renderer's bitmap and copies it to the canvas; errors are logged
      // so a failed frame does not end the app.
      try {
         canvas.drawColor(-5592406);
         this.renderer.render();
         canvas.drawBitmap(this.renderer.bitmap, 0.0F, 0.0F, this.renderer.bitmapPaint);
         if (this.controller.editMode == 0) {
            // The stroke width equals 120 world units in pixels: at 4 units per pixel it is 30 px.
            this.renderer.strokePaint.setStrokeWidth((float) (120.0D / this.viewport.getUnitsPerPixel()));
            // In point mode the preview is the smoothed segments, rebuilt each frame;
            // smoothStrokes may also compact the points list while doing so.
            if (this.points.size() > 1) {
               this.segments.clear();
               this.smoothStrokes(this.points, this.segments, DrawRoomSettings.gridSize);
               this.renderer.path.reset();

               for(int d = 0; d < this.segments.size(); ++d) {
                  Segment seg = this.segments.get(d);
                  if (d == 0) {
                     this.renderer.path.moveTo((float) ((int) seg.start.x), (float) ((int) seg.start.y));
                  }

                  this.renderer.path.lineTo((float) ((int) seg.end.x), (float) ((int) seg.end.y));
               }
            }

            this.renderer.strokePaint.setColor(DrawRoomSettings.gridGray);
            canvas.drawPath(this.renderer.path, this.renderer.strokePaint);
            // Only the point-mode preview resets the path after drawing; in line mode the path
            // built by continueStroke stays for later frames.
            if (this.points.size() > 1) {
               this.renderer.path.reset();
            }
         }

      } catch (Exception e) {
         LogUtil.e("DrawRoomView", "onDraw error", e);
      }
   }

   @Override
   public boolean onFling(@NonNull MotionEvent event1, @NonNull MotionEvent event2, float velocityX, float velocityY) {
      return false;
   }

   @Override
   public void onLongPress(@NonNull MotionEvent event) {
   }

   @Override
   public boolean onScroll(@NonNull MotionEvent event1, @NonNull MotionEvent event2, float distanceX, float distanceY) {
      // Edit mode 0 pans only while isEnabled is false, leaving one-finger moves to the stroke.
      // Other modes pan unless a room tool, span placement (mode 1) or furniture placement (mode
      // 3) is active. Returning true makes onTouch consume the event, so Android skips
      // onTouchEvent for it.
      if (this.controller.editMode == 0) {
         if (!this.isEnabled && this.viewport.pan(distanceX, distanceY)) {
            this.invalidate();
            return true;
         }
      } else if ((this.activity.plan.editMode == 2 && !this.controller.isRoomToolActive()
            || this.activity.plan.editMode == 1 && !this.controller.isRoomToolActive()
            && !this.controller.isSpanPlacing()
            || this.activity.plan.editMode == 3 && !this.controller.isFurniturePlacing())
            && this.viewport.pan(distanceX, distanceY)) {
         this.invalidate();
         return true;
      }

      return false;
   }

   @Override
   public void onShowPress(@NonNull MotionEvent event) {
   }

   @Override
   public boolean onSingleTapUp(@NonNull MotionEvent event) {
      return false;
   }

   @Override
   public boolean onTouch(@NonNull View view, @NonNull MotionEvent motionEvent) {
      // Each event goes to the gesture detector first; its result decides whether onTouchEvent
      // runs.
      return this.gestureDetector.onTouchEvent(motionEvent);
   }

   @Override
   public boolean onTouchEvent(@NonNull MotionEvent event) {
      // Two fingers always go to the viewport for pinch handling and are consumed.
      if (event.getPointerCount() == 2) {
         if (this.viewport.handleTouch(event)) {
            this.invalidate();
         }
         return true;
      }

      // Modes 1 and 2 go to handleSingleTouch and mode 3 to handleTouch; any other mode, 0
      // included, draws walls.
      if (this.controller.editMode != 1 && this.controller.editMode != 2) {
         if (this.controller.editMode == 3) {
            return this.handleTouch(event);
         }

         float x = event.getX();
         float y = event.getY();
         this.touchX = x;
         this.touchY = y;
         if (event.getAction() == 0) {
            this.downX = x;
            this.downY = y;
            // The first down after load removes joints of type 1 once, guarded by fitOnLoad.
            if (!this.activity.fitOnLoad) {
               this.controller.removeJointsOfType(1);
               this.activity.fitOnLoad = true;
            }
         }

         switch(event.getAction()) {
            case 0:
               this.beginStroke(x, y);
               this.invalidate();
               break;
            case 1:
               // An up that ends a pinch clears the flag without adding a wall.
               if (!this.viewport.isPinching) {
                  this.endStroke(event);
               } else {
                  this.viewport.isPinching = false;
               }

               this.invalidate();
               break;
            case 2:
               if (!this.viewport.isPinching) {
                  long now = event.getEventTime();
                  // Moves closer than 10 ms to the last handled one are skipped.
                  if (now - this.lastMoveTime > 10L) {
                     this.lastMoveTime = now;
                     this.continueStroke(x, y);
                     this.invalidate();
                  }
               }
         }

         return true;
      }
      return this.handleSingleTouch(event);
   }

   @Override
   public boolean performClick() {
      // Calls the base performClick so click listeners and accessibility events run, and reports
      // the click as handled.
      super.performClick();
      return true;
   }

   // Fits axis-snapped straight segments to the stroke; when an earlier segment has settled,
   // the stroke points up to it are replaced by its corner points
   void smoothStrokes(ArrayList<Vector32> input, ArrayList<Segment> output, int threshold) {
      // Holds one PathTracker per straight segment, in stroke order. Each tracker's limit stores
      // the input index at which the previous tracker was started, or 0 for the first.
      ArrayList tracks = new ArrayList<>();
      PathTracker active = null;
      int nextIndex = 0;
      if (input.size() <= 1) {
         return;
      } else {
         // Finds the first point at least threshold away from the base; its snapped offset sets
         // the first direction. If every point stays within the threshold, output stays empty.
         Vector32 basePt = input.get(0);
         int step = 1;

         Vector3 deltaStart;
         Vector32 presentPt;
         while(true) {
            if (step < input.size()) {
               presentPt = input.get(step);
               if (!(presentPt.distance(basePt) < (double)threshold)) {
                  deltaStart = snapVector(basePt, presentPt, threshold);
                  presentPt = basePt.plus(deltaStart);
                  active = new PathTracker(basePt, deltaStart, 0);
                  tracks.add(active);
                  nextIndex = step;
                  break;
               }

               ++step;
               continue;
            }
            presentPt = basePt;
            deltaStart = new Vector3();
            break;
         }

         if (active == null) {
            return;
         } else {
            int n = step + 1;

            // Points within threshold of the current end are skipped; each farther point is
            // compared using its snapped offset from that end.
            while(n < input.size()) {
               Vector32 nextPoint = input.get(n);
               if (!(presentPt.distance(nextPoint) < (double)threshold)) {
                  Vector3 deltaStep = snapVector(presentPt, nextPoint, threshold);
                  boolean handled;
                  // Once the active tracker has settled, a turn within 0.2 rad (about 11.5°) of 0,
                  // π or 2π continues the line. For example, 0.15 rad continues it, while 0.5 rad
                  // starts a new tracker at the current end.
                  if (active.converged) {
                     double angle = deltaStart.signedAngle(deltaStep, Vector3.UNIT_Z);
                     // a turn away from the settled direction starts a new segment
                     if (!(Math.abs(angle) < 0.2D) && !(Math.abs(angle - Math.PI) < 0.2D) && !(Math.abs(angle - (Math.PI * 2D)) < 0.2D)) {
                        presentPt = active.currentPoint();
                        deltaStart = deltaStep;
                        active = new PathTracker(presentPt, deltaStep, nextIndex);
                        tracks.add(active);
                        nextIndex = n;
                        presentPt = active.currentPoint();
                     } else {
                        active.advance(nextPoint);
                        presentPt = nextPoint;
                     }
                  } else if (active.tryStep(nextPoint, threshold)) {
                     presentPt = active.currentPoint();
                  } else {
                     handled = false;
                     // the point may still continue one of the two previous segments
                     if (tracks.size() >= 2) {
                        // If tryStep fails, the point is offered to the second-to-last tracker. If
                        // that one has not settled, it goes next to the third-to-last. The first
                        // tracker that takes it becomes active again, and the newer trackers are
                        // dropped.
                        PathTracker bestOne = (PathTracker)tracks.get(tracks.size() - 2);
                        if (bestOne.tryStep(nextPoint, threshold)) {
                           tracks.remove(active);
                           handled = true;
                           active = bestOne;
                           presentPt = bestOne.currentPoint();
                           deltaStart = bestOne.direction;
                        } else if (!bestOne.converged && tracks.size() >= 3) {
                           PathTracker olderOne = (PathTracker)tracks.get(tracks.size() - 3);
                           if (olderOne.tryStep(nextPoint, threshold)) {
                              tracks.remove(active);
                              tracks.remove(bestOne);
                              handled = true;
                              active = olderOne;
                              presentPt = olderOne.currentPoint();
                              deltaStart = olderOne.direction;
                           }
                        }
                     }

                     // No tracker took the point, so a new segment starts at the active tracker's
                     // current end.
                     if (!handled) {
                        presentPt = active.currentPoint();
                        deltaStart = deltaStep;
                        active = new PathTracker(presentPt, deltaStep, nextIndex);
                        tracks.add(active);
                        nextIndex = n;
                        presentPt = active.currentPoint();
                     }
                  }
               }

               ++n;
            }

            int i;

            // Each tracker yields one segment from its origin to its current point, in the same
            // screen space as the input.
            for(i = 0; i < tracks.size(); ++i) {
               PathTracker tracker = (PathTracker)tracks.get(i);
               output.add(new Segment(tracker.origin, tracker.currentPoint()));
            }

            // With more than two trackers, this finds the newest settled tracker before the last
            // one; if none has settled, the points are kept as they are.
            if (tracks.size() > 2) {
               int visitIndex = -1;

               for(i = tracks.size() - 2; i >= 0; --i) {
                  PathTracker tr = (PathTracker)tracks.get(i);
                  if (tr.converged) {
                     visitIndex = i;
                     break;
                  }
               }

               if (visitIndex < 0) {
                  return;
               }

               // this.points, which both callers pass as input, is rebuilt from the first origin,
               // the current ends of trackers 0 to visitIndex, and then the raw points from the
               // limit of the tracker after it. Example: with 4 trackers and tracker 1 settled,
               // that is origin0, end0, end1, then the points from tracker 2's limit onward.
               ArrayList<Vector32> finalPts = new ArrayList<>();
               finalPts.add(((PathTracker)tracks.get(0)).origin);

               for(i = 0; i < visitIndex + 1; ++i) {
                  finalPts.add(((PathTracker)tracks.get(i)).currentPoint());
               }

               nextIndex = ((PathTracker)tracks.get(visitIndex + 1)).limit;

               for(i = nextIndex; i < this.points.size(); ++i) {
                  finalPts.add(this.points.get(i));
               }

               this.points.clear();
               this.points.addAll(finalPts);
               return;
            } else {
               return;
            }
         }
      }
   }
}
