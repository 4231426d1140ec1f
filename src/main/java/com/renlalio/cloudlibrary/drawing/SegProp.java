/*
 * Pairs a wall inner segment with its two sure flags.
 */
package com.renlalio.cloudlibrary.drawing;

class SegProp
{
	GMWallInnerSeg	m_seg;
	int				m_nSurePar;
	boolean			m_bSurePos;
	SegProp(SegChangeNode pNode)
	{
		m_seg = pNode.m_seg;
		m_nSurePar = pNode.m_nSureIdle;
		m_bSurePos = false;
	}
	SegProp(GMWallInnerSeg pSeg)
	{
		m_seg = pSeg;
		// The low two bits of m_nSure give m_nSurePar, and bit 0x04 gives m_bSurePos. For example,
		// m_nSure 6 gives 2 and true.
		m_nSurePar = pSeg.m_nSure & 0x03;
		m_bSurePos = ((pSeg.m_nSure & 0x04) == 0x04);
	}
};
