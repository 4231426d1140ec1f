package com.renlalio.cloudlibrary.drawing;

/**
 * Result holder for a near-wall lookup; each field is null until set.
 */
class NearWallResult
{
	GMWall pNS;
	GMWall pNE;
	GMRoom  pRoom;
	NearWallResult()
	{
		pNS = null;
		pNE = null;
		pRoom = null;
	}
}
