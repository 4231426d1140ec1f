/*
 * Pairs a referenced GMSegOnPt node with its own copy of an offset vector.
 */
package com.renlalio.cloudlibrary.drawing;

class ChangeNode{
	GMSegOnPt m_pRefNode = null;
	Vector3d m_vOffset;
	
	ChangeNode(GMSegOnPt pNode, Vector3d vOffset){
		m_pRefNode = pNode;
		m_vOffset = new Vector3d(vOffset);
	}
}
