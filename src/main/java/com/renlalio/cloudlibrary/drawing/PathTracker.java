/*
 * Tracks a point that slides along a line from origin, with origin + direction as the current
 * point. While the direction is not nearly axis-aligned (both components 1 or more), tryStep may
 * replace it with a snapped offset. After that, a step is accepted only when the point lies within
 * 0.2 rad of the line, in either direction.
 */
package com.renlalio.cloudlibrary.drawing;

class PathTracker {
        boolean converged = false;
        Vector32 origin;
        Vector3 direction;
        int limit;

        PathTracker(Vector32 vector32, Vector3 vector3, int snapMargin) {
            this.origin = new Vector32(vector32);
            this.direction = new Vector3(vector3);
            this.limit = snapMargin;
            if (Math.abs(direction.x) < 1.0d || Math.abs(direction.y) < 1.0d) {
                this.converged = true;
            }
        }

        /**
         * Rescales direction so that origin + direction is the point's projection onto the line.
         * For example, direction (100,0) and offset (50,30) give factor 0.5 and direction (50,0).
         */
        void advance(Vector32 vector32) {
            Vector3 minus = vector32.minus(this.origin);
            double cos = (minus.length() * Math.cos(minus.signedAngle(this.direction, Vector3.UNIT_Z))) / this.direction.length();
            this.direction = this.direction.scale(cos);
        }

        /**
         * Returns whether the point was accepted; the first snapped offset that is axis-aligned
         * becomes the new direction and sets converged.
         */
        public boolean tryStep(Vector32 vector32, int snapMargin) {
            Vector3 clampOffset = clampOffset(this.origin, vector32, snapMargin);
            if (!this.converged && (Math.abs(clampOffset.x) < 1.0d || Math.abs(clampOffset.y) < 1.0d)) {
                this.direction = clampOffset;
                this.converged = true;
                return true;
            }
            double signedAngle = clampOffset.signedAngle(this.direction, Vector3.UNIT_Z);
            if (!(Math.abs(signedAngle) < 0.2d) && !(Math.abs(signedAngle - GeometryUtils.PI) < 0.2d) && !(Math.abs(signedAngle - GeometryUtils.TWO_PI) < 0.2d)) {
                return false;
            }
            double distance = (vector32.distance(this.origin) * Math.cos(signedAngle)) / this.direction.length();
            Vector3 vector3 = this.direction;
            vector3.scale(distance);
            return true;
        }

        Vector32 currentPoint() {
            return this.origin.plus(this.direction);
        }

        /**
         * Zeroes a small cross component. For example, offset (100,20) with margin 30 has ratio 5
         * > 3 and 20 < 30, so y becomes 0.
         */
        Vector3 clampOffset(Vector32 vector32, Vector32 vector322, int snapMargin) {
            Vector3 minus = vector322.minus(vector32);
            if (Math.abs(minus.x) / Math.abs(minus.y) > 3.0d && Math.abs(minus.y) < snapMargin) {
                minus.y = 0.0d;
            } else if (Math.abs(minus.y) / Math.abs(minus.x) > 3.0d && Math.abs(minus.x) < snapMargin) {
                minus.x = 0.0d;
            }
            return minus;
        }
    }
