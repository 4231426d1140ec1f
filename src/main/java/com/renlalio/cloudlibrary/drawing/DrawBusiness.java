/*
 * Static helpers for drawing: one shows a TooltipDialog set up with an image prefix and set name,
 * and one creates a GMDWin with default dimensions chosen by a type code.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.content.DialogInterface;

public class DrawBusiness {
	/**
	 * <p>
	 * 显示提示对话框
	 * </p>
	 * @param prefix 图片前缀
	 */
	public static void showTooltipDialog(Context context, String prefix, String setName, DialogInterface.OnDismissListener listener){
		TooltipDialog dialog;
		dialog = new TooltipDialog(context);
		dialog.putImages(prefix);
		dialog.setSetName(setName);
		// The dismiss listener is optional; null simply skips registration.
		if(null != listener){		
			dialog.setOnDismissListener(listener);		
		}
		dialog.show();
	}
	
	
	/**
	 * 新建DWin
	 */
	public static GMDWin newDWin(int nType)
	{
		// Type codes 0 to 7 each set a default width, and 0, 6 and 7 also set height and
		// elevation; any other code only sets m_DwKind and keeps GMDWin's own defaults.
		GMDWin pDWin = new GMDWin();
		pDWin.m_DwKind = nType;
		
		if(nType == 1)
			pDWin.m_dWidth = 900; // 默认门宽900毫米
		else if(nType == 0)
		{
			pDWin.m_dWidth = 1000;
			pDWin.m_dHeight = 1200;
			pDWin.m_ptPosition.z = 800;
		}
		else if(nType == 2)
		{
			pDWin.m_dWidth = 1200;
		}
		else if(nType == 3)
			pDWin.m_dWidth = 1600;
		else if(nType == 4)
			pDWin.m_dWidth = 1600;
		else if(nType == 5)
			pDWin.m_dWidth = 2400;
		else if(nType == 7)
		{
			pDWin.m_dWidth = 1000;
			pDWin.m_dHeight = 2100;
			pDWin.m_ptPosition.z	= 0;
		}else if(nType == 6)
		{
		
			pDWin.m_dWidth = 2000;
			pDWin.m_dHeight = 1800;
			pDWin.m_ptPosition.z =400;
			pDWin.m_dAngle =Math.PI/2;
			pDWin.m_dThick=600;
			pDWin.m_nHasDoorStone=1;
		}		
		

		
		return pDWin;
	}
}
