/*
 * Holds a floor plan's image and data files, rotation, render state and rendered outputs.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class GMatchData {
	int mId = 0;
	String mPicFile = null;//户型图（平面图）
	String mXmlfile = null;//户型图函数化数据
	double m_dRotateAngle = 0;//旋转度数
	int m_nCurShowIndex = 0;
	int m_RenderId = 0;
	
	//请求渲染状态
	int m_nRequested = 0;
	//渲染的图片 or 视频
	ArrayList<String> m_lstRenderPic = new ArrayList<String>();
	
	GMatchData(){
		
	}
}
