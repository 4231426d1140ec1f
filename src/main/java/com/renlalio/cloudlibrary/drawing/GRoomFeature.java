/*
 * Holds one room's feature values: version and type codes, area and size, counts of columns,
 * grids, doors and windows, a start point and angle, ratio values and a semicolon-separated
 * segment string. CollectFeature fills the counts from a list of SegPair codes, MakeIdleString and
 * ReadIdleString convert such a list to and from m_sSegString, Set copies every field from another
 * feature, and saveXoc writes the fields into an XML template from the app assets and saves it to
 * a file.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;

import com.renlalio.common.DataContextBuilder;
import com.renlalio.common.IDataContext;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

//房间特征
public class GRoomFeature
{
	short m_nVersion = 3;		  			//版本号
	short m_nType = 65;  	//房间类型
	float m_fArea = 0;					//np房间面积

	float m_fWidth = 0;
	float m_fHeight = 0;
		
	short m_nNumGrid;
	short m_nNumColu;					//np柱子数
	short m_nNumDoor;					//np门数量
	short m_nNumWin;					//np已加窗户的墙数
	short m_nNumCorWin;					//np围墙墙数
	short m_nNumProWin;					//已加飘窗
	short m_nNumWall;
	
	short m_nNumDWinStep = 1;
	short m_nDWinStepScale = 1;
	
	int m_nNumUsed;
	float m_fRelateWidth;				//np长宽比
	float m_fRelateHeight;				//np长宽比
	float m_fRelateArea;				//np面积比

	/**
	 * Always two elements; Set copies the elements into this array rather than sharing the other
	 * feature's array.
	 */
	float[] m_ptStart = new float[2];     //np房间拓扑起始点
	float m_fAngleStart;                //np拓扑起始点角度
	
	float m_fMaxIdleLen;               //np 储存排斥判断的参数

	String m_sSegString = null;         //np 储存每个墙和空隙
	/**
	 * Copied by Set but, like m_nNumUsed, not written by saveXoc.
	 */
	String m_sFeatureKey = null;
	
	/**
	 * Both strings start empty, not null, so ReadIdleString and saveXoc can use m_sSegString
	 * before MakeIdleString has run.
	 */
	GRoomFeature()
	{
		m_sSegString = new String();
		m_sFeatureKey = new String();
	}
	
	//把lstSeg存入字符串m_sSegString(按照";"隔开)
	void MakeIdleString(ArrayList<SegPair> lstSeg)
	{
		// Cleared first, so an empty list leaves m_sSegString empty with no header.
		m_sSegString = "";
		int nSize = lstSeg.size();
		if (nSize == 0)
			return;
		
		// Each entry with type above 30 overwrites nSize with its own index, so the count ends as
		// the index of the last such entry, or the list size when there is none.
		for (int i = 0; i < nSize; ++i)
		{
			SegPair id = lstSeg.get(i);
			if (id.type > 30)
			{
				nSize = i;
			}
		}
		
		int nStart = 0;
		// A leading -99 entry is treated as an earlier header: it is neither counted nor written
		// again.
		if (lstSeg.get(0).type == -99)
		{
			nSize--;
			nStart = 1;			//跳过第一个标记项
		}
		// Example: entries (-99,5),(1,900),(31,200),(0,1500) give nSize 2 from the type-31 entry,
		// then 1 after skipping the marker, and the string -99,1;1,900;31,200;0,1500; because the
		// loop below writes every entry after the marker whatever the count.
		m_sSegString = String.format("-99,%d;",nSize);
		
		for (int i = nStart; i < lstSeg.size(); ++i)
		{
			SegPair id = lstSeg.get(i);
			String s = String.format("%d,%d;",id.type,id.length);
			m_sSegString += s;
		}
	}
	
	//把m_sSegString中的数据读入lstSeg(按照";"隔开)
	void ReadIdleString(ArrayList<SegPair> lstSeg)
	{
		// lstSeg is appended to, not cleared; an empty string still splits into one empty piece,
		// which the isEmpty test catches.
		String[] sArray = m_sSegString.split(";");
		if (m_sSegString.isEmpty() || sArray.length == 0)
			return;
		
		for (int i = 0; i < sArray.length; i++)
		{
			String[] sI = sArray[i].split(",");
			if (sI.length == 0)
				return;
			
			// A non-numeric field makes Integer.valueOf throw NumberFormatException, which escapes
			// this method.
			Integer nRet0 = Integer.valueOf(sI[0].trim());
			// The first piece must be the -99 header, otherwise nothing is added.
			if ((i == 0) && (nRet0.intValue() != -99))
				return;
			
			Integer nRet1 = Integer.valueOf(sI[1].trim());
			SegPair id = new SegPair(nRet0, nRet1);
			
			// The header pair itself becomes the first element, matching the (-99, count) layout
			// MakeIdleString writes.
			lstSeg.add(id);
			
			// A header count of 0 stops parsing after the header; any other count is not used as a
			// bound, so every following piece is read.
			if ((i == 0) && (nRet1 == 0))
				return;
		}
	}

	void Set(final GRoomFeature f)
	{
		this.m_nVersion = f.m_nVersion;
		this.m_nType = f.m_nType;
		this.m_fArea = f.m_fArea;
		
		this.m_nNumUsed = f.m_nNumUsed;
		this.m_nNumGrid = f.m_nNumGrid;
		this.m_nNumColu = f.m_nNumColu;
		this.m_nNumDoor = f.m_nNumDoor;
		this.m_nNumWin = f.m_nNumWin;
		this.m_nNumCorWin = f.m_nNumCorWin;
		this.m_nNumProWin = f.m_nNumProWin;
		this.m_nNumWall = f.m_nNumWall;
		this.m_nNumDWinStep = f.m_nNumDWinStep;
		this.m_nDWinStepScale = f.m_nDWinStepScale;
		this.m_fMaxIdleLen = f.m_fMaxIdleLen;
		this.m_sSegString = f.m_sSegString;
		
		this.m_sFeatureKey = f.m_sFeatureKey;
		this.m_fWidth = f.m_fWidth;
		this.m_fHeight = f.m_fHeight;
		this.m_ptStart[0] = f.m_ptStart[0];
		this.m_ptStart[1] = f.m_ptStart[1];
		this.m_fAngleStart = f.m_fAngleStart;
		this.m_fRelateWidth = f.m_fRelateWidth;
		this.m_fRelateHeight = f.m_fRelateHeight;
		this.m_fRelateArea = f.m_fRelateArea;
	}
	
	//按lstSeg统计柱子、格栅、门、窗数量
	void CollectFeature(ArrayList<SegPair> lstSeg)
	{
		// Only these five counters are reset; m_nNumCorWin and m_nNumWall keep their values.
		this.m_nNumColu = 0;
		this.m_nNumGrid = 0;
		this.m_nNumDoor = 0;
		this.m_nNumWin = 0;
		this.m_nNumProWin = 0;
		
		for (int i = 0; i < lstSeg.size(); i++)
		{
			SegPair it = lstSeg.get(i);
			// Type 8 hits the empty branch before the window test, so it counts as neither window
			// nor door; 0, 6 and 7 count as windows with 6 also added to m_nNumProWin, 1 to 5, 9
			// and 10 as doors, 31 and 41 as columns and grids, and other codes are ignored.
			if (it.type == 31)
				this.m_nNumColu++;
			else if (it.type == 41)
				this.m_nNumGrid++;
			else if (it.type == 8)
			{
			}
			else if ((it.type == 0) || (it.type == 7) ||
				(it.type == 6) || (it.type == 8))
			{
				this.m_nNumWin++;
				
				if (it.type == 6)
					this.m_nNumProWin++;
			}
			else if ((it.type > 0) && (it.type <= 10))
			{
				this.m_nNumDoor++;
			}
		}
	}
	
	public void saveXoc(Context cx, String sXocPath)
	{
        try
        {
            // The XML starts from the xoctempl.xml asset, and each field is added as a child whose
            // v value holds its text.
            InputStream inStream =
            		cx.getResources().getAssets().open("xoctempl.xml");

            IDataContext root = DataContextBuilder.newXmlDomDC(inStream);
            IDataContext dc = root.addChild("nVersion", false);
            String sMsg = String.format("%d", this.m_nVersion);
            dc.setValue("v", sMsg);

            dc = root.addChild("nType", false);
            sMsg = String.format("%d", this.m_nType);
            dc.setValue("v", sMsg);

            dc = root.addChild("fArea", false);
            // Decimal fields use Locale.US so the separator is a point on any device locale;
            // width, height, fMaxIdleLen and the relative width and height are rounded to whole
            // numbers, area and relative area keep three decimals, the start point one and the
            // angle four.
            sMsg = String.format(Locale.US, "%.3f", this.m_fArea);
            dc.setValue("v", sMsg);

            dc = root.addChild("fWidth", false);
            sMsg = String.format(Locale.US, "%.0f", this.m_fWidth);
            dc.setValue("v", sMsg);

            dc = root.addChild("fHeight", false);
            sMsg = String.format(Locale.US, "%.0f", this.m_fHeight);
            dc.setValue("v", sMsg);

            dc = root.addChild("nNumGrid", false);
            sMsg = String.format("%d", this.m_nNumGrid);
            dc.setValue("v", sMsg);

            dc = root.addChild("nNumColu", false);
            sMsg = String.format("%d", this.m_nNumColu);
            dc.setValue("v", sMsg);

            dc = root.addChild("nNumDoor", false);
            sMsg = String.format("%d", this.m_nNumDoor);
            dc.setValue("v", sMsg);

            dc = root.addChild("nNumWin", false);
            sMsg = String.format("%d", this.m_nNumWin);
            dc.setValue("v", sMsg);

            dc = root.addChild("nNumProWin", false);
            sMsg = String.format("%d", this.m_nNumProWin);
            dc.setValue("v", sMsg);

            dc = root.addChild("nNumCorWin", false);
            sMsg = String.format("%d", this.m_nNumCorWin);
            dc.setValue("v", sMsg);

            dc = root.addChild("nNumWall", false);
            sMsg = String.format("%d", this.m_nNumWall);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("nNumDWinStep", false);
            sMsg = String.format("%d", this.m_nNumDWinStep);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("nDWinStepScale", false);
            sMsg = String.format("%d", this.m_nDWinStepScale);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("fMaxIdleLen", false);
            sMsg = String.format(Locale.US, "%.0f", this.m_fMaxIdleLen);
            dc.setValue("v", sMsg);

            dc = root.addChild("ptStart0", false);
            sMsg = String.format(Locale.US, "%.1f", this.m_ptStart[0]);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("ptStart1", false);
            sMsg = String.format(Locale.US, "%.1f", this.m_ptStart[1]);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("fAngleStart", false);
            sMsg = String.format(Locale.US, "%.4f", this.m_fAngleStart);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("fRelateWidth", false);
            sMsg = String.format(Locale.US, "%.0f", this.m_fRelateWidth);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("fRelateHeight", false);
            sMsg = String.format(Locale.US, "%.0f", this.m_fRelateHeight);
            dc.setValue("v", sMsg);
            
            dc = root.addChild("fRelateArea", false);
            sMsg = String.format(Locale.US, "%.3f", this.m_fRelateArea);
            dc.setValue("v", sMsg);

            dc = root.addChild("sSegString", false);
            // Written as is, so an empty m_sSegString gives an empty v value.
            dc.setValue("v", this.m_sSegString);

            // Creates or overwrites the file at sXocPath; the stream is closed in finally even
            // when saving throws.
            FileOutputStream out = new FileOutputStream(sXocPath);

            try
            {
                DataContextBuilder.saveXmlDomDC(root, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing asset or an unwritable path, is only printed; the
            // caller gets no signal.
            e.printStackTrace();
        }
	}
}
