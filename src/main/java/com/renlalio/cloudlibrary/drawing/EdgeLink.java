/*
 * Plain holder that links a start and an end RouteLayer to a target EdgeGroup; all three start out
 * null.
 */
package com.renlalio.cloudlibrary.drawing;

class EdgeLink {

    RouteLayer startEdge = null;
    RouteLayer endEdge = null;
    EdgeGroup target = null;

}
