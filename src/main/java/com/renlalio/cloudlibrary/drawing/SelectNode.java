/*
 * Result of a hit test: a mode, a distance from the touch point, and an index that starts at -1.
 */
package com.renlalio.cloudlibrary.drawing;

public class SelectNode
{
	public int m_nMode;					//节点类，坐标点，左点，右点，拐弯
	public double m_dDist;	
	public int m_nIndex;
	public SelectNode(int nSelect, double dDist)
	{
		m_nMode = nSelect;
		m_dDist = dDist;
		m_nIndex = -1;
	}
}
