/*
 * Records one pending offset of a GMWallInnerSeg, with a change type and a sure value, and applies
 * it later through applyModify.
 */
package com.renlalio.cloudlibrary.drawing;

class SegChangeNode {
	int m_nChangeType,m_nSureIdle;
	Vector3d  m_vOffset;
	GMWallInnerSeg	m_seg;
	/**
	 * m_nSureIdle ends up equal to nSure. SegProp later copies it into m_nSurePar.
	 */
	SegChangeNode(GMWallInnerSeg seg, int nType, Vector3d vOffset,int nSure) {
		m_nSureIdle = 0;
		m_seg = seg;
		m_nChangeType = nType;
		m_vOffset = new Vector3d(vOffset);
		m_nSureIdle = nSure;
	}

	/**
	 * Types 1, 2 and 3 are passed straight to offset, and any other type changes nothing.
	 */
	public void applyModify()
	{
		GMWall  m_pWall = m_seg.m_pWall;
		if (m_nChangeType == 3){
			m_seg.offset(m_vOffset,3);
		}else{
			if(m_nChangeType == 1){m_seg.offset(m_vOffset,1);}
			else if(m_nChangeType == 2){m_seg.offset(m_vOffset,2);}
		}
	}
}
