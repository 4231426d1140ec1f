package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class ModelManager {

	ArrayList<GMCorWin>	m_lstCorWin;
	public GMRoom	m_pCurRoom;
	//=========================墙相关操作
	double getWallInnerLen(GMWall pWall)
	{
		// With a current room this is the length of the wall's segment facing that room. Otherwise
		// it is the distance between the wall's intersections with its neighbours at both ends, or
		// 0 for a null wall or a missing node or neighbour.
		double dLen = 0;
		if( pWall != null )
		{
			if( m_pCurRoom != null )
			{
				GSSeg seg = new GSSeg();
				pWall.GetToCellSeg(m_pCurRoom, seg);
				dLen = seg.length();
			}
			else{
				if( pWall.m_pStartNode != null && pWall.m_pEndNode != null )
				{
					GMWall pSW = (GMWall)pWall.m_pStartNode.GetNearWall(pWall, m_pCurRoom);
					GMWall pEW = (GMWall)pWall.m_pEndNode.GetNearWall(pWall, m_pCurRoom);
					if( pSW != null && pEW != null )
					{
						Point3d ptIntS = new Point3d();
						Point3d ptIntE = new Point3d();
						pWall.InIntWith(pSW, m_pCurRoom, pWall.m_ptStart, ptIntS);
						pWall.InIntWith(pEW, m_pCurRoom, pWall.m_ptEnd, ptIntE);
						dLen = ptIntS.distanceTo(ptIntE);
					}
				}
			}
		}
		return dLen;
	}
	public GMWallInnerSeg       getWallHitSeg(GMWall pWall , Point3d ptHit)
	{
		pWall.assertInnerSeg(this);
		return pWall.getHitSeg(ptHit);
	}
	boolean	setWallInnerLen(GMWall pWall , GMSegOnPt pRef , double dNewLen , boolean bNoSure)
	{
		boolean	bChanged = false;
		if( pWall != null && pWall.m_pStartNode != null && pWall.m_pEndNode != null )
		{
			GMSegOnPt	pChangeNode;
			// Without pRef the fixed end stays put and the other end moves; when neither end is
			// fixed, the start node is the reference.
			if( pRef == null )
			{
				if( pWall.m_pStartNode.m_bSure )
					pChangeNode = pWall.m_pStartNode;
				else if( pWall.m_pEndNode.m_bSure )
					pChangeNode = pWall.m_pEndNode;
				else
					pChangeNode = pWall.m_pStartNode;	
			}
			else
				pChangeNode = pRef;
			// makeWallChange walks the chain without null checks, so it only runs after this same
			// walk has found a wall that can absorb the shift.
			if( checkWallChange(pWall , pChangeNode) ){
				this.makeWallChange(pWall, pChangeNode, dNewLen , bNoSure);
				pWall.GenInnerSeg(this);
				// Both end nodes end up fixed even when bNoSure kept makeWallChange from fixing
				// them; only the wall's own flag stays clear then.
				if( !pWall.m_pStartNode.m_bSure )
					pWall.m_pStartNode.m_bSure = true;
				if( !pWall.m_pEndNode.m_bSure )
					pWall.m_pEndNode.m_bSure = true;
				bChanged = true;
				// Outline points stored for the current room are dropped after any wall move.
				this.m_pCurRoom.m_lstShapePts.clear();
			}
		}
		return bChanged;
	}

	private void	makeWallChange(GMWall pWallOrg , GMSegOnPt pRefOrg , double dLen , boolean bNoSure)
	{
		int	nSure = pWallOrg.SureAxis();
		GMWall	 pWall = pWallOrg;
		pWall.m_bSure = false;
		GMSegOnPt	pRef = pRefOrg;
		GMSegOnPt	pOther = pWall.getOtherNode(pRef);
		double	dOldLen = this.getWallInnerLen(pWall);
		// The far node moves along the wall by the length difference, away from pRef when growing.
		// Old 3000 and new 3200 give a 200 shift toward pOther, and every node queued below gets
		// the same vector.
		Vector3d	vChangeOffset = pOther.m_pt.SubPoint(pRef.m_pt).normalize().scale(dLen - dOldLen);
		ArrayList<ChangeNode>	lstNode = new ArrayList<ChangeNode>();
		ChangeNode	pNode = new ChangeNode(pOther , vChangeOffset);
		lstNode.add(pNode);
		pWall = pOther.getOtherWall(pWall);
		pRef = pOther;
		// move nodes along the chain until a free wall on the same axis absorbs the change
		while(true)
		{
			pOther = pWall.getOtherNode(pRef);
			int	nOtherSure = pWall.SureAxis();
			// A free wall on the same axis, or on axis 0, takes the shift by stretching, so its
			// far node is not queued. The test below stops a closed chain when it returns to its
			// start.
			if( !pWall.m_bSure && (nOtherSure == nSure || nOtherSure == 0) )
				break;
			pNode = new ChangeNode(pOther , vChangeOffset);
			lstNode.add(pNode);
			pWall = pOther.getOtherWall(pWall);
			pRef = pOther;
			if( pWall == pWallOrg || pRef == pRefOrg )
				break;
		}
		ArrayList<GMWall>	lstWall = new ArrayList<GMWall>();
		for( int i = 0 ; i < lstNode.size() ; i++ )
		{
			pNode = lstNode.get(i);
			GMSegOnPt	pOn = pNode.m_pRefNode;
			pOn.m_pt.plusSelf(pNode.m_vOffset);
			for( int ii = 0 ; ii < pOn.m_lstSeg.size() ; ii++ )
			{
				pWall = (GMWall)pOn.m_lstSeg.get(ii);
				if( pWall.m_pStartNode == pOn )
				{
					// This runs before the wall end is overwritten, so m_ptStart still holds the
					// old position passed as ptOld.
					this.autoMoveWallCorWin(pWall, pWall.m_ptStart, pWall.m_pStartNode.m_pt);
					pWall.m_ptStart.set(pOn.m_pt);
					pWall.autoMoveWallDWin(pNode.m_vOffset, false);
					pWall.autoMoveCG(this , false);
					// A wall touched by two moved nodes is listed once, so its inner segments are
					// rebuilt once, after all nodes have moved.
					if( (lstWall.indexOf(pWall) == -1) )
						lstWall.add(pWall);
				}
				else if( pWall.m_pEndNode == pOn )
				{
					this.autoMoveWallCorWin(pWall, pWall.m_ptEnd, pWall.m_pEndNode.m_pt);
					pWall.m_ptEnd.set(pWall.m_pEndNode.m_pt);
					pWall.autoMoveWallDWin(pNode.m_vOffset , true);
					pWall.autoMoveCG(this , true);
					if( lstWall.indexOf(pWall) == -1 )
						lstWall.add(pWall);
				}
			}
		}
		for( int i = 0 ; i < lstWall.size() ; i++ )
		{
			GMWall pMWall = lstWall.get(i);
			pMWall.GenInnerSeg(this);
		}
		// Unless bNoSure, the wall and both its nodes become fixed, so later changes route past
		// them.
		if( !bNoSure )
		{
			pWallOrg.m_bSure = true;
			
			pOther = pWallOrg.getOtherNode(pRefOrg);
			pOther.m_bSure = true;
			pRefOrg.m_bSure = true;
		}
	}
	void	cancelConstraint(GMWall pWallOrg , GMSegOnPt pRefOrg)
	{
		// Clears m_bSure on fixed walls along the chain that share this wall's axis, or have axis
		// 0. It stops at a chain end or back at the start, so a following length change has a wall
		// to absorb it.
		int	nSure = pWallOrg.SureAxis();
		GMWall	 pWall = pWallOrg;
		GMSegOnPt	pRef = pRefOrg;
		// Without pRef the start node is used if fixed, else the end node.
		if( pRef == null )
		{
			if( pWall.m_pStartNode.m_bSure )
				pRef = pWall.m_pStartNode;
			else
				pRef = pWall.m_pEndNode;		
		}
		while(true)
		{
			GMSegOnPt	pOther = pWall.getOtherNode(pRef);
			if( pOther == null )
				break;
			GMWall	pOtherWall = pOther.getOtherWall(pWall);
			if( pOtherWall == pWallOrg || pOtherWall == null )
				break;
			int	nOtherSure = pOtherWall.SureAxis();
			if( (pOtherWall.m_bSure) && (nOtherSure == nSure || nOtherSure == 0) )
			{
				pOtherWall.m_bSure = false;
			}
			pWall = pOtherWall;
			pRef = pOther;
			if( pWall == pWallOrg || pRef == pRefOrg )
				break;

		}
	}
	boolean autoCompleteWall(GMWall pWall , GMWallInnerSeg curSeg , double dNewLen)
	{
		// Only an unfixed wall is resized, to the other inner segments plus dNewLen. Segments 800,
		// 900 (current) and 1200 with dNewLen 1000 give 3000. On success every inner segment gets
		// m_nSure 2.
		boolean bRet = false;
		if( !pWall.m_bSure )
		{
			int i;
			double dLen = 0.0;
			boolean bFind = false;
			GMWallInnerSeg	pSeg;
			for( i = 0 ; i < pWall.m_lstInnerSeg.size() ; i++ )
			{
				pSeg = pWall.m_lstInnerSeg.get(i);
				if( pSeg != curSeg )
					dLen += pSeg.length();
				else
					bFind = true;
			}
			if( bFind )
			{
				dLen += dNewLen;
				if( setWallInnerLen(pWall , null , dLen , false) )
				{
					for( i = 0 ; i < pWall.m_lstInnerSeg.size() ; i++ )
					{
						pWall.m_lstInnerSeg.get(i).m_nSure = 2;
					}
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	private boolean checkWallChange(GMWall pWallOrg , GMSegOnPt pRefOrg)
	{
		int	nSure = pWallOrg.SureAxis();
		GMWall	 pWall = pWallOrg;
		GMSegOnPt	pRef = pRefOrg;
		while(true)
		{
			GMSegOnPt	pOther = pWall.getOtherNode(pRef);
			if( pOther == null )
				break;
			GMWall	pOtherWall = pOther.getOtherWall(pWall);
			if( pOtherWall == pWallOrg || pOtherWall == null )
				break;
			int	nOtherSure = pOtherWall.SureAxis();
			if( !pOtherWall.m_bSure && (nOtherSure == nSure || nOtherSure == 0) )
				return true;
			pWall = pOtherWall;
			pRef = pOther;
			if( pWall == pWallOrg || pRef == pRefOrg )
				break;

		}
		return false;
	}
	private void	autoMoveWallCorWin(GMWall pWall , Point3d ptOld , Point3d ptNew)
	{
		for( int i = 0 ; i < this.m_lstCorWin.size() ; i++ )
		{
			GMCorWin	pCor = this.m_lstCorWin.get(i);
			for( int j = 0 ; j < pWall.m_lstDWin.size() ; j++ )
			{
				GMDWin	pDWin = pWall.m_lstDWin.get(j);
				if( pDWin.m_DwKind == 8 )
				{
					if( pDWin.m_pRef == pCor )
					{
						pCor.movePt(pWall, ptOld, ptNew);
					}
				}
			}
		}
	}
	public boolean	setWallSegInnerLen(GMWall pWall , Point3d ptHit , double dLen , boolean bSureIdle , int nDirect)
	{
		boolean	bRet = false;
		if( pWall != null )
		{
			GMWallInnerSeg	curSeg = pWall.getHitSeg(ptHit);
			if( curSeg != null )
			{
				if( !bSureIdle )
					nDirect = nDirect | 0x0008;
				bRet = this.setWallSegInnerLen(curSeg , dLen ,nDirect );
			}
		}
		return bRet;
	}
	/**
	 * Looks forward, then backward, for the nearest type-0 segment at least dDist long, and
	 * returns -1 when none exists. A negative dDist (shrinking) or 0 (offset mode) accepts any
	 * type-0 segment.
	 */
	int getAvalibleChangeSeg(ArrayList<GMWallInnerSeg>  lstSeg , int nIndex , double dDist)
	{
		int	nForward = 1;
		int i;
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			GMWallInnerSeg	pSeg = lstSeg.get(i);
			if( pSeg.m_nType == 0 )
			{
				if( pSeg.length() >= dDist )
					return i;
			}
		}
		nForward = -1;
	
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			GMWallInnerSeg	pSeg = lstSeg.get(i);
			if( pSeg.m_nType == 0 )
			{
				if( pSeg.length() >= dDist )
					return i;
			}
		}
		return -1;
	}
	public boolean	setWallSegInnerLen(GMWallInnerSeg curSeg , double dLen , int nDirect)
	{
		GMWall	pWall = curSeg.m_pWall;
		if( pWall == null )
			return false;
		Vector3d	vDir = pWall.Direct();
		ArrayList<GMWallInnerSeg>	lstSeg = new ArrayList<GMWallInnerSeg>();
		pWall.getInnerSegs(lstSeg , this);
		boolean	bSureIdle = false;
		// Bit 0x0008 clears bSureIdle, 0x0004 selects offset mode, and 0x0001 or 0x0002 give its
		// direction. Offset mode with neither direction returns false.
		if( (nDirect & 0x0008) != 0x0008 ) 
			bSureIdle = true;
		GMWallInnerSeg	pChangeSeg = curSeg;
		boolean	bOffset = false;
		if( (nDirect & 0x0004) == 0x0004 )
			bOffset = true;
		boolean	bForward = false;	//forward是偏移、或长度增加的方向,另一面即为尾头;
		if( (nDirect & 0x0001) == 0x0001 )
			bForward = true;
		boolean	bBackward = false;
		if( (nDirect & 0x0002) == 0x0002 )
			bBackward = true;
		Vector3d	vChangeOffset = null;
		double	dDist = 0.0;
		if( bOffset )
		{
			if( bForward )
				vChangeOffset = vDir.scale(dLen);
			else if( bBackward )
				vChangeOffset = vDir.scale(dLen).negate();
			else
				return false;
		}
		else
		{
			double	dSegLen = pChangeSeg.length();
			// In length mode dDist is the change, so 1200 wanted on a 1000 segment gives 200; a
			// negative value shrinks.
			dDist = dLen - dSegLen;
		}
		int	nIndex = lstSeg.indexOf(pChangeSeg);
		ArrayList<SegChangeNode>	lstChane = new ArrayList<SegChangeNode>();
		if( bOffset )
		{
			boolean	bHaveUsed = true;
			bHaveUsed = findOffsetChangeSeg(lstSeg , bSureIdle , nIndex , bForward , vChangeOffset , lstChane);
			// Fallback: the nearest usable segment gets m_nSure 1, the search is retried, then bit
			// 0 of the edited segment's m_nSure is cleared. An unfixed wall first tries to grow as
			// a whole through autoCompleteWall.
			if( !bHaveUsed )
			{
				int nStart = -1;
				if( pWall.m_bSure )
				{
					nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
					if( nStart == -1 )
						return false;
					lstSeg.get(nStart).m_nSure = 1;
					bHaveUsed = findOffsetChangeSeg(lstSeg , bSureIdle , nIndex , bForward , vChangeOffset , lstChane);
					if( !bHaveUsed )
						return false;
					pChangeSeg.m_nSure &= 0xfe;
				}
				else
				{
					if( !autoCompleteWall(pWall , pChangeSeg , dLen) )
					{
						nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
						if( nStart == -1 )
							return false;
						lstSeg.get(nStart).m_nSure = 1;
						bHaveUsed = findOffsetChangeSeg(lstSeg , bSureIdle , nIndex , bForward , vChangeOffset , lstChane);
						if( !bHaveUsed )
							return false;
						pChangeSeg.m_nSure &= 0xfe;
					}
				}
			}
		}
		else
		{
			boolean	bHaveUsed = true;
			bHaveUsed = findLenChangeSeg(lstSeg , bSureIdle , nIndex , dDist , lstChane);
			if( !bHaveUsed )
			{
				int nStart = -1;
				if( pWall.m_bSure )
				{
					nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
					if( nStart == -1 )
						return false;
					lstSeg.get(nStart).m_nSure = 1;
					bHaveUsed = this.findLenChangeSeg(lstSeg , bSureIdle , nIndex , dDist , lstChane);
					if( !bHaveUsed )
						return false;
					pChangeSeg.m_nSure &= 0xfe;
				}
				else
				{
					if( !autoCompleteWall(pWall , pChangeSeg , dLen) )
					{
						nStart = getAvalibleChangeSeg(lstSeg , nIndex , dDist);
						if( nStart == -1 )
							return false;
						lstSeg.get(nStart).m_nSure = 1;
						bHaveUsed = this.findLenChangeSeg(lstSeg , bSureIdle , nIndex , dDist , lstChane);
						if( !bHaveUsed )
							return false;
						pChangeSeg.m_nSure &= 0xfe;
					}
				}
			}
		}
		// SegChangeNode entries take effect only here; the searches above only collect them.
		for( int i = 0 ; i < lstChane.size() ; i++ )
		{
			SegChangeNode	sc = lstChane.get(i);
			sc.applyModify();
		}
		pWall.DecideSegPos(lstChane);
		pWall.genSegDisplay(this);
		return true;
	}
	private boolean	findLenChangeSeg(ArrayList<GMWallInnerSeg>  lstSeg , boolean bSureIdle , int nIndex ,double dDist , ArrayList<SegChangeNode>  lstChange)
	{
		GMWallInnerSeg	pChangeSeg = lstSeg.get(nIndex);
		Vector3d	vDir = pChangeSeg.m_pWall.Direct();
		int nIndexS = getAvalibleSeg(lstSeg , nIndex , -1 , dDist , true , bSureIdle);
		int nIndexE = getAvalibleSeg(lstSeg , nIndex , 1 , dDist , true , bSureIdle);
		Vector3d	vDisChange = null;
		if( nIndexS == -1 && nIndexE == -1 )
		{
			nIndexS = getAvalibleSeg(lstSeg , nIndex , -1 , dDist , false , bSureIdle);
			nIndexE = getAvalibleSeg(lstSeg , nIndex , 1 , dDist , false , bSureIdle);
			if( nIndexS == -1 || nIndexE == -1 )
				return false;
			GMWallInnerSeg	pAlignStart = lstSeg.get(nIndexS);
			GMWallInnerSeg	pAlignEnd = lstSeg.get(nIndexE);
			// Neither side alone can absorb dDist here. The start side gives up all but 1 of its
			// length and the end side takes the rest, so together they must exceed dDist by more
			// than 2. For dDist 500 with start 300 and end 400: 700 > 502, the start moves 299,
			// and the end moves 201 and keeps 199.
			if( pAlignStart.length() + pAlignEnd.length() <= dDist + 2 )
				return false;
			double	dSDist = pAlignStart.length() - 1;
			double	dEDist = dDist - dSDist;
			vDisChange = vDir.scale(dSDist).negate();
			lstChange.add(new SegChangeNode(pChangeSeg , 1 , vDisChange , bSureIdle ? 2 : 0));
			// Segments between the edited one and the absorbing one move whole (code 3) by the
			// same vector.
			for( int i = nIndex - 1 ; i > nIndexS ; i-- )
				lstChange.add(new SegChangeNode(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new SegChangeNode(lstSeg.get(nIndexS) , 2 , vDisChange , bSureIdle ? 1 : 0));
			vDisChange = vDir.scale(dEDist);
			lstChange.add(new SegChangeNode(pChangeSeg , 2 , vDisChange , bSureIdle ? 2 : 0));
			for( int i = nIndex + 1 ; i < nIndexE ; i++ )
				lstChange.add(new SegChangeNode(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new SegChangeNode(lstSeg.get(nIndexE) , 1 , vDisChange , bSureIdle ? 1 : 0));
		}
		else if( nIndexS != -1 )
		{
			// When both sides qualify, only the start side absorbs dDist.
			vDisChange = vDir.scale(dDist).negate();
			lstChange.add(new SegChangeNode(pChangeSeg , 1 , vDisChange , bSureIdle ? 2 : 0));
			for( int i = nIndex - 1 ; i > nIndexS ; i-- )
				lstChange.add(new SegChangeNode(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new SegChangeNode(lstSeg.get(nIndexS) , 2 , vDisChange , bSureIdle ? 1 : 0));
		}
		else
		{
			vDisChange = vDir.scale(dDist);
			lstChange.add(new SegChangeNode(pChangeSeg , 2 , vDisChange , bSureIdle ? 2 : 0));
			for( int i = nIndex + 1 ; i < nIndexE ; i++ )
				lstChange.add(new SegChangeNode(lstSeg.get(i) , 3 , vDisChange , 0));
			lstChange.add(new SegChangeNode(lstSeg.get(nIndexE) , 1 , vDisChange , bSureIdle ? 1 : 0));
		}
		return true;
	}
	private boolean	findOffsetChangeSeg(ArrayList<GMWallInnerSeg>  lstSeg , boolean bSureIdle , int nIndex , boolean bForward ,
			Vector3d vChangeOff , ArrayList<SegChangeNode>  lstChange)
	{
		GMWallInnerSeg	pChangeSeg = null;
		int	nForward = 1;
		if( !bForward )
			nForward = -1;
		boolean	bF = false;
		boolean	bB = false;
		double	dDist = vChangeOff.length();
		int i;
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			pChangeSeg = lstSeg.get(i);
			if( pChangeSeg.m_nSure == 2 )
			{
				// Fixed segments (m_nSure 2) are skipped unless bSureIdle is set and they are type
				// 1 tied to a kind-8 GMDWin.
				if(	 pChangeSeg.m_nType != 1 || pChangeSeg.m_pRefDWin.m_DwKind != 8 || bSureIdle == false )
					continue;
			}
			if( pChangeSeg.length() >= dDist )
			{
				for( int ii = nIndex + nForward ; ii != i ; ii += nForward )
				{
					lstChange.add(new SegChangeNode(lstSeg.get(ii) , 3 , vChangeOff , 0));
				}
				SegChangeNode	cNode;
				lstChange.add(cNode = new SegChangeNode(pChangeSeg , bForward ? 1 : 2 , vChangeOff , bSureIdle ? 1 : 0));	
				bF = true;
				break;
			}
			else
			{
				// With bSureIdle false, a short segment still absorbs what it can. The offset is
				// scaled to that segment's length, so offset 300 on a segment of 200 gives 200,
				// and the scaled offset is also used for the opposite side and the segment itself.
				if( !bSureIdle )
				{
					vChangeOff = vChangeOff.scale(pChangeSeg.length()/dDist);
					for( int ii = nIndex + nForward ; ii != i ; ii += nForward )
					{
						lstChange.add(new SegChangeNode(lstSeg.get(ii) , 3 , vChangeOff , 0));
					}
					SegChangeNode	cNode;
					lstChange.add(cNode = new SegChangeNode(pChangeSeg , bForward ? 1 : 2 , vChangeOff , bSureIdle ? 1 : 0));
					bF = true;
					break;
				}
			}
		}

		nForward = -nForward;
		// The opposite side takes the shift on its first eligible segment, with no length check.
		for( i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			pChangeSeg = lstSeg.get(i);
			if( pChangeSeg.m_nSure == 2 )
				if(	 pChangeSeg.m_nType != 1 || pChangeSeg.m_pRefDWin.m_DwKind != 8 || bSureIdle == false )
					continue;
			for( int ii = nIndex + nForward ; ii != i ; ii += nForward )
			{
				lstChange.add(new SegChangeNode(lstSeg.get(ii) , 3 , vChangeOff , 0));
			}
			SegChangeNode	cNode;
			lstChange.add(cNode = new SegChangeNode(pChangeSeg , bForward ? 2 : 1 , vChangeOff , bSureIdle ? 1 : 0));	
			bB = true;
			break;
		}
		pChangeSeg = lstSeg.get(nIndex);
		SegChangeNode	cNode;
		// The edited segment is added as a whole move even when a side is missing; the result is
		// true only when both sides found a segment.
		lstChange.add(cNode = new SegChangeNode(pChangeSeg , 3 , vChangeOff , bSureIdle ? 2 : 0));
		return bF && bB;
	
	}
	static int	getAvalibleSeg(ArrayList<GMWallInnerSeg>  lstSeg , int nIndex , int nForward , double dDist , boolean bCheckDist , boolean bUseCorwin)
	{
		int	nIndexS = -1;
		for( int i = nIndex + nForward ; i >= 0 && i < lstSeg.size() ; i+= nForward )
		{
			GMWallInnerSeg	pSeg = lstSeg.get(i);
			// Segments with bit 0x02 in m_nSure, or of type 4, never absorb a change. With
			// bCheckDist false the first other segment is returned whatever its length.
			if( (pSeg.m_nSure & 0x02) == 0x02 || pSeg.m_nType == 4 )
				continue;
			else
			{
				if( pSeg.length() >= dDist )
				{
					nIndexS = i;
					break;
				}
				else
				{
					if( !bCheckDist )
					{
						nIndexS = i;
						break;
					}
				}
			}
		}
		return nIndexS;
	}
}
