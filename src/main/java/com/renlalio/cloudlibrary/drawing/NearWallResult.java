/*
 * Plain holder for two RouteLayer references and a RoomOutline, each null until filled in.
 */
package com.renlalio.cloudlibrary.drawing;

class NearWallResult
{
	RouteLayer pNS;
	RouteLayer pNE;
	RoomOutline  pRoom;
	NearWallResult()
	{
		pNS = null;
		pNE = null;
		pRoom = null;
	}
}
