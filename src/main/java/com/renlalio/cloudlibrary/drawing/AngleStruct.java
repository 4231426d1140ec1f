/*
 * Plain record for one polygon vertex: its index, its angle, and the length and x-axis angle of
 * each of the two wall segments meeting there.
 */
package com.renlalio.cloudlibrary.drawing;

class AngleStruct {
	int m_nIndex;  // 顶点索引，0-n-1
	double m_dAngle; // 顶点角度
	// 连接这个点周边的两段墙体长度（不考虑连接窗户）
	double m_dLen1;
	double m_dLen2;
	
	// 与x轴夹角
	double m_dAngle1;
	double m_dAngle2;
	
	AngleStruct(int nIndex,double dAng, double dLen1, double dLen2,
			double dAngle1,double dAngle2) {
		m_nIndex = nIndex;
		m_dAngle = dAng;
		m_dLen1 = dLen1;
		m_dLen2 = dLen2;
		m_dAngle1 = dAngle1;
		m_dAngle2 = dAngle2;
	}
}
