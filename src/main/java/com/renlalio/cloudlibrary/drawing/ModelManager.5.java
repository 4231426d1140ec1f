package com.renlalio.cloudlibrary.drawing;

import com.renlalio.cloudlib.R;

import java.util.ArrayList;

public class ModelManager
{
	public ArrayList<GMWall> m_lstWall = null;
	public GMRoom m_pCurRoom = null;

	public GMSegOnPt m_pCurOn = null;
	GMWall m_pCurWall = null;
	GMDWin m_pCurDWin = null;
	GMColu m_pCurColumn = null;
	GMCorWin m_pCurCorWin = null;
	GMWallInnerSeg m_pCurSeg = null;
	GMFurn m_pCurFurn = null;
	GMFurn m_pFurnBak = null;
	GMRoom m_pExtRoom = null;

	TransformCoord m_Trans = null;
	DrawRoomActivity drawer = null;

	public ArrayList<GMDWin> m_lstDWin = null;
	ArrayList<GMColu> m_lstColumn = null;
	boolean m_bModified = false;
	ArrayList<GMSegOnPt> m_lstSegOnPt = null;
	// 10: nothing hit
	int m_nHitType = 10;
	Point3d m_ptHit = new Point3d();
	ArrayList<GMFurn> m_lstFurn = new ArrayList<GMFurn>();

	GHitSelect m_pHitSelect = new GHitSelect();

	ArrayList<GMCorWin> m_lstCorWin = null;
	ArrayList<GMGirder> m_lstGirder = null;

	public boolean hitRoom(Point3d ptCoord, double dTol) {
		return false;
	}

	boolean removeLastWall()
	{
		if (m_lstWall.size() == 0)
			return false;
		m_lstWall.remove(m_lstWall.size() - 1);

		// The room references are cleared because they were built from the wall list that just
		// changed.
		m_pExtRoom = null;
		m_pCurRoom = null;
		return true;
	}

	public int hitTest(Point3d ptCoord, double dTol, int nHitType)
	{
		// Kept before resetHit so hitFurn can prefer the furniture that was selected on the
		// previous touch.
		m_pFurnBak = m_pCurFurn;
		resetHit();
		m_pHitSelect.InitHit(ptCoord);
		if (nHitType == 1)
		{
			m_pHitSelect.m_pNode = this
					.FindWPNode(
							ptCoord,
							Preference.g_iTouchTolerence
									* m_Trans.GetPixelLength() * 1.5, 1);

			hitColumn(ptCoord, dTol);
			hitDWin(ptCoord, dTol);
			hitCorWin(ptCoord, dTol);
			// Openings and columns sit on walls, so the wall is only tested when none of them was
			// hit. Girders and rooms are tested regardless.
			if (!m_pHitSelect.hasHitResult())
				hitWall(ptCoord, dTol);
			hitGirder(ptCoord, dTol);

			hitRoom(ptCoord, dTol);

			m_pHitSelect.SelectHitResult(this);

			if (null != m_pCurWall && null == drawer.m_pDragInsert)
			{
				checkWallHit();
			}
			return m_nHitType;
		}
		else if (nHitType == 2)
		{
			if (this.findHitNode(ptCoord))
				return m_nHitType;

			hitColumn(ptCoord, dTol);
			hitWall(ptCoord, dTol);
			hitDWin(ptCoord, dTol);
			hitCorWin(ptCoord, dTol);

			hitGirder(ptCoord, dTol);

			hitRoom(ptCoord, dTol);

			m_pHitSelect.SelectHitResult(this);

			// In this mode a wall hit only counts when its hit segment has type 0. Otherwise the
			// hit is cleared and the reset type is returned.
			if (null != m_pCurWall) {
				m_pCurSeg = m_pCurWall.getHitSeg(m_ptHit);
				if (m_pCurSeg != null
						&& m_pCurSeg.m_nType == 0)
					return m_nHitType;
				resetHit();
			}
		}
		else if (nHitType == 0)
		{
			hitWall(ptCoord, dTol);
			m_pHitSelect.SelectHitResult(this);
			return m_nHitType;
		}
		else if (nHitType == 3)
		{
			hitColumn(ptCoord, dTol);
			hitDWin(ptCoord, dTol);
			hitCorWin(ptCoord, dTol);

			hitInfo(ptCoord);

			hitFurn(ptCoord, dTol);
			if (!m_pHitSelect.hasHitResult())
				hitWall(ptCoord, dTol);
			hitGirder(ptCoord, dTol);

			m_pHitSelect.SelectHitResult(this);
		}

		// With nothing hit in mode 3, m_ptHit still records the touch point.
		if (m_nHitType == 10)
			if (nHitType == 3)
				m_ptHit.set(ptCoord);

		return m_nHitType;
	}

	private boolean hitInfo(Point3d ptCoord)
	{
		double dTol = Preference.g_iTouchTolerence
				* m_Trans.GetPixelLength();
		m_pCurOn = this.FindWPNode(ptCoord, dTol, 4);

		if (m_pCurOn != null)
		{
			m_pHitSelect.m_pInfoNode = m_pCurOn;
			m_pHitSelect.m_ptInfoNode.set(m_pCurOn.m_pt);
			return true;
		}
		return false;
	}

	boolean hitFurn(Point3d ptCoord, double dTol)
	{
		Point3d ptOn = new Point3d();

		if (m_pFurnBak != null)
		{
			// The previous furniture wins if its handle is within twice dTol, before any other
			// piece is considered.
			if (m_pFurnBak.m_ptHand.distanceTo(ptCoord) <= dTol * 2)
			{
				m_pHitSelect.m_pHitFurn = m_pFurnBak;
				m_pHitSelect.m_ptFurn.set(m_pFurnBak.m_ptHand);
				return true;
			}
		}

		double dDistMin = 1e10;
		for (int i = 0; i < m_lstFurn.size(); i++)
		{
			GMFurn pFurn = m_lstFurn.get(i);
			if (pFurn.hitTest(ptCoord, ptOn, dTol))
			{
				double dDist = ptCoord.distanceTo(pFurn.m_ext.centerPoint());
				// Among hit furniture, the one whose extent centre is closest to the touch wins,
				// not the one with the closest hit point.
				if (dDist < dDistMin)
				{
					m_pHitSelect.m_pHitFurn = pFurn;
					m_pHitSelect.m_ptFurn.set(ptOn);
					dDistMin = dDist;
				}
			}
		}

		if (m_pHitSelect.m_pHitFurn != null)
			return true;
		return false;
	}

	int checkWallHit() {

		sureNodeNum();

		if (m_pCurWall == null || m_pCurWall.m_pStartNode == null
				|| m_pCurWall.m_pEndNode == null) {
			resetHit();
			return 0;
		}

		// If neither end is sure, the start is forced sure so checkWallChange always gets a sure
		// anchor node.
		if (!m_pCurWall.m_pStartNode.m_bSure
				&& !m_pCurWall.m_pEndNode.m_bSure)
			m_pCurWall.m_pStartNode.m_bSure = true;

		if (!m_pCurWall.m_bSure)
			if (!checkWallChange(
					m_pCurWall,
					m_pCurWall.m_pStartNode.m_bSure ? m_pCurWall.m_pStartNode
							: m_pCurWall.m_pEndNode)) {
				drawer.toast(R.string.ModelManager_1, 1);
				return 1;
			}

		// Returns 0 when there is no wall or node, 1 when the change is rejected with a toast, and
		// 2 otherwise.
		return 2;
	}

	int collectAvalibleWall(ArrayList<GMWall> lstWall) {
		if (m_pCurRoom == null)
			return 0;

		for (int k = 0; k < m_pCurRoom.m_lstSeg.size(); k++) {
			GMWall pWall = (GMWall) m_pCurRoom.m_lstSeg.get(k);

			// Collects walls with exactly one sure end and appends them to the caller's list.
			// Returns 1 only when there are exactly two.
			if ((!pWall.m_pStartNode.m_bSure && pWall.m_pEndNode.m_bSure)
					|| (pWall.m_pStartNode.m_bSure && !pWall.m_pEndNode.m_bSure))
				lstWall.add(pWall);
		}

		if (lstWall.size() == 2)
			return 1;
		return 0;
	}

	private boolean findHitNode(Point3d ptCoord) {
		ArrayList<GMHitNode> lstNode = new ArrayList<GMHitNode>();
		this.collectHitNode(lstNode);

		GMHitNode pMin = null;
		double dMinDist = 10000;

		for (int i = 0; i < lstNode.size(); i++) {
			double dDist = lstNode.get(i).m_pt.distanceTo(ptCoord);
			if (dDist < dMinDist) {
				dMinDist = dDist;
				pMin = lstNode.get(i);
			}
		}

		double dTol = Preference.g_iTouchTolerence
				* m_Trans.GetPixelLength();
		// The nearest node is taken only if it lies within the touch tolerance. The 10000 start
		// value caps the search.
		if (dMinDist < dTol && pMin != null) {
			pMin.setHitResult(this);
			return true;
		}
		else
			return false;
	}

	private void collectHitNode(ArrayList<GMHitNode> lstNode) {

		for (int i = 0; i < m_lstWall.size(); i++) {
			GMWall pWall = m_lstWall.get(i);
			// Inner segments count as nodes only on walls split into more than one segment.
			if (pWall.m_lstInnerSeg.size() > 1) {
				for (int ii = 0; ii < pWall.m_lstInnerSeg.size(); ii++) {
					GMWallInnerSeg seg = pWall.m_lstInnerSeg.get(ii);
					lstNode.add(new GMHitNode(seg));
				}
			}
		}

		for (int i = 0; i < m_lstGirder.size(); i++) {
			lstNode.add(new GMHitNode(m_lstGirder.get(i)));
		}
	}

	private boolean hitGirder(Point3d ptCoord, double dTol) {

		Point3d ptOn = new Point3d();
		for (int i = 0; i < m_lstGirder.size(); i++) {
			GMGirder pGirder = m_lstGirder.get(i);

			if (pGirder.hitTest(ptCoord, ptOn, dTol)) {
				m_pHitSelect.m_pHitGirder = pGirder;
				m_pHitSelect.m_ptGirder.set(ptOn);
				return true;
			}
		}
		return false;
	}

	private boolean hitCorWin(Point3d ptCoord, double dTol) {
		for (int i = 0; i < m_lstCorWin.size(); i++) {
			GMCorWin pCor = m_lstCorWin.get(i);

			// The first corner window that reports a wall decides the result, and later ones are
			// not tried.
			GMWall pWall = pCor.hitTest(ptCoord, m_ptHit, dTol, m_lstWall);
			if (pWall == null)
				continue;

			m_pCurSeg = pWall.getDWinHitSeg(m_ptHit);
			if (m_pCurSeg == null) {
				return false;
			}

			m_pHitSelect.m_pHitSeg = m_pCurSeg;
			m_pHitSelect.m_pHitCorWin = pCor;
			m_pHitSelect.m_ptCorWin.set(m_ptHit);
			return true;
		}
		return false;
	}

	private boolean hitDWin(Point3d ptCoord, double dTol) {
		boolean bHit = false;

		for (int i = 0; i < m_lstDWin.size(); i++) {
			GMDWin pDWin = m_lstDWin.get(i);

			// Kind 8 openings are ignored here, as they are in allOtherOk.
			if (pDWin.m_DwKind == 8)
				continue;

			if (pDWin.hitTest(ptCoord, m_ptHit, dTol)) {
				m_pCurSeg = pDWin.m_pWall.getHitSeg(m_ptHit);

				if (m_pCurSeg != null) {
					m_pHitSelect.m_pHitDWin = pDWin;
					m_pHitSelect.m_ptDWin.set(m_ptHit);
					bHit = true;
				}
				// The search stops at the first opening hit, even if its wall has no segment at
				// that point.
				break;
			}
		}

		return bHit;
	}

	private boolean hitColumn(Point3d ptCoord, double dTol) {
		for (int i = 0; i < m_lstColumn.size(); i++) {
			GMColu pColu = m_lstColumn.get(i);

			if (pColu.hitTest(ptCoord, m_ptHit, dTol)
					&& pColu.m_pParWall != null) {
				m_pCurSeg = pColu.m_pParWall.getColumnHitSeg(m_ptHit);
				if (m_pCurSeg != null) {
					m_pHitSelect.m_pHitColu = pColu;
					m_pHitSelect.m_ptColu.set(m_ptHit);
					return true;
				}
			}
		}
		return false;
	}

	private int sureNodeNum() {
		int nNum = 0;
		for (int i = 0; i < m_lstSegOnPt.size(); i++) {
			GMSegOnPt pOn = m_lstSegOnPt.get(i);
			if (pOn.m_bSure && pOn.m_nNodeType == 1)
				nNum++;
		}
		return nNum;
	}

	private boolean hitWall(Point3d ptCoord, double dTol) {
		double dMinDist = dTol * 2;
		Point3d pttOn = new Point3d();

		for (int i = 0; i < m_lstWall.size(); i++) {
			GMWall pWall = m_lstWall.get(i);
			if (pWall.IsPointOn(ptCoord, pttOn, dTol)) {
				double dD = ptCoord.distanceTo(pttOn);
				// Keeps the nearest projected point, limited to twice dTol.
				if (dD < dMinDist) {
					m_pCurWall = pWall;
					dMinDist = dD;
					m_ptHit.set(pttOn);
				}
			}
		}

		boolean bRet = false;

		if (null != m_pCurWall) {
			m_pHitSelect.m_pHitWall = m_pCurWall;
			m_pHitSelect.m_ptWall.set(m_ptHit);
			bRet = true;
		}

		return bRet;
	}

	GMWall getHitWall(Point3d ptOn) {
		GMWall pWall = null;
		// The point and wall are returned only when the last hit type is 11. ptOn is left
		// untouched otherwise.
		if (m_nHitType == 11) {
			ptOn.set(m_ptHit);
			pWall = m_pCurWall;
		}
		return pWall;
	}

	GMDWin getHitDWin(Point3d ptOn) {
		GMDWin pDWin = null;
		if (m_nHitType == 12
				|| m_nHitType == 13) {
			ptOn.set(m_ptHit);
			pDWin = m_pCurDWin;
		}
		return pDWin;
	}

	GMColu getHitColu(Point3d ptOn) {
		GMColu pColu = null;
		// The same rule applies here for hit type 15.
		if (m_nHitType == 15) {
			ptOn.set(m_ptHit);
			pColu = m_pCurColumn;
		}
		return pColu;
	}

	/**
	 * Furniture is not counted. The result is 1 when empty and 0 otherwise.
	 */
	public int isEmpty() {
		if (m_lstWall.size() == 0 && m_lstDWin.size() == 0 &&
				m_lstColumn.size() == 0 && m_lstCorWin.size() == 0
				&& m_lstGirder.size() == 0)
			return 1;
		return 0;
	}

	public void appendWall(Point3d ptStart, Point3d ptEnd)
	{
		//找一个顶点与当前线段相近的端点
		double dFuzz = m_Trans.GetPixelLength() * Preference.g_iTouchTolerence * 2;
		double dMinS = dFuzz;
		double dMinE = dFuzz;

		Point3d ptS = null;
		Point3d ptE = null;

		for (int i = 0; i < this.m_lstWall.size(); i++)
		{
			GMWall pWall = this.m_lstWall.get(i);

			double dD = ptStart.distanceTo(pWall.m_ptEnd);
			if ( dD < dMinS )
			{
				ptS = pWall.m_ptEnd;
				dMinS = dD;
			}

			dD = ptStart.distanceTo(pWall.m_ptStart);
			if ( dD < dMinS )
			{
				ptS = pWall.m_ptStart;
				dMinS = dD;
			}

			dD = ptEnd.distanceTo(pWall.m_ptEnd);
			if ( dD < dMinE )
			{
				ptE = pWall.m_ptEnd;
				dMinE = dD;
			}

			dD = ptEnd.distanceTo(pWall.m_ptStart);
			if ( dD < dMinE )
			{
				ptE = pWall.m_ptStart;
				dMinE = dD;
			}
		}

		// Near-axis walls are straightened against the snapped end. For example, dx = 100 and dy =
		// 30 gives dx > 2*dy, so the wall becomes horizontal. Between the 2:1 ratios in either
		// direction the slant is kept.
		if ( ptS == null && ptE != null )
		{
			ptS = ptStart;
			double dx = Math.abs(ptS.x - ptE.x);
			double dy = Math.abs(ptS.y - ptE.y);
			if ( dx > 2*dy)
				ptS.y = ptE.y;
			else if ( dy > 2*dx)
				ptS.x = ptE.x;
		}
		else if ( ptS != null && ptE == null )
		{
			ptE = ptEnd;
			double dx = Math.abs(ptS.x - ptE.x);
			double dy = Math.abs(ptS.y - ptE.y);
			if ( dx > 2*dy)
				ptE.y = ptS.y;
			else if ( dy > 2*dx)
				ptE.x = ptS.x;
		}
		else if ( ptS != null && ptE != null  )
		{
			double dx = Math.abs(ptS.x - ptE.x);
			double dy = Math.abs(ptS.y - ptE.y);
			if ( dx > 2*dy)
				ptE.y = ptS.y;
			else if ( dy > 2*dx)
				ptE.x = ptS.x;
		}

		GMWall wall;
		// When both ends snap, ptE is the existing wall's own point object, so straightening it
		// here also moves that wall's endpoint. When only one end snaps, the caller's ptStart or
		// ptEnd is changed in place.
		m_lstWall.add(wall = new GMWall(ptS != null ? ptS : ptStart, ptE != null ? ptE:ptEnd));

		m_bModified = true;
	}

	public void dealOtherWall() {
		boolean bFind;
		// Repeats until a full pass fixes nothing, because a node fixed in one pass can constrain
		// its neighbours in the next.
		do {
			bFind = false;
			for (int i = 0; i < m_lstSegOnPt.size(); i++) {
				GMSegOnPt pOn = m_lstSegOnPt.get(i);
				if (pOn.m_bSure)
					continue;
				if (pOn.m_lstSeg.size() == 1)
					continue;

				int[] Constaints = new int[pOn.m_lstSeg.size()];
				ArrayList<Point3d> pts = new ArrayList<Point3d>();
				for (int j = 0; j < pOn.m_lstSeg.size(); j++) {
					GMWall pWall = (GMWall) pOn.m_lstSeg.get(j);
					GMSegOnPt pOther = pWall.getOtherNode(pOn);
					pts.add(pOther.m_pt);

					if (pOther.m_bSure)
						Constaints[j] = pWall.SureAxis();
					else
						Constaints[j] = 0;

				}

				Point3d ptTrue = new Point3d(pOn.m_pt);
				boolean bSureHor = false;
				boolean bSureVer = false;

				// SureAxis 1 takes y from the sure neighbour, and 2 takes x. A node becomes sure
				// once either axis is constrained.
				for (int j = 0; j < Constaints.length; j++) {
					int nCon = Constaints[j];
					if (nCon == 1) {
						ptTrue.y = pts.get(j).y;
						bSureHor = true;
					}
					if (nCon == 2) {
						ptTrue.x = pts.get(j).x;
						bSureVer = true;
					}
				}

				if (bSureHor || bSureVer) {
					// Moves the matching endpoint of every wall at this node and shifts its
					// openings by the same offset. The flag tells autoMoveWallDWin which end
					// moved.
					for (int j = 0; j < pOn.m_lstSeg.size(); j++) {
						GMWall pWall = (GMWall) pOn.m_lstSeg.get(j);
						if (pWall.m_pStartNode == pOn) {
							Vector3d vOffset = ptTrue.SubPoint(pWall.m_ptStart);
							pWall.m_ptStart.set(ptTrue);
							pWall.autoMoveWallDWin(vOffset, false);
						} else {
							Vector3d vOffset = ptTrue.SubPoint(pWall.m_ptEnd);
							pWall.m_ptEnd.set(ptTrue);
							pWall.autoMoveWallDWin(vOffset, true);
						}
					}

					pOn.m_pt.set(ptTrue);
					pOn.m_bSure = true;
					bFind = true;
				}
			}
		} while (bFind);

		for (int i = 0; i < m_lstWall.size(); i++) {
			GMWall pWall = m_lstWall.get(i);
			if (pWall.m_pStartNode != null && pWall.m_pEndNode != null
					&& pWall.m_pStartNode.m_bSure && pWall.m_pEndNode.m_bSure)
				pWall.m_bSure = true;
		}

		m_bModified = true;
	}

	public boolean wallOk()
	{
		for (int i = 0; i < m_lstWall.size(); i++)
		{
			if (!m_lstWall.get(i).m_bSure)
				return false;
		}
		return true;
	}

	public boolean wallCanOk()
	{
		boolean canOk = true;
		for (int i = 0; i < m_lstSegOnPt.size(); i++)
		{
			GMSegOnPt pOn = m_lstSegOnPt.get(i);
			// Every unsure node of type 1 needs both axis 1 and axis 2 constraints from sure
			// neighbours.
			if (pOn.m_nNodeType != 1 || pOn.m_bSure)
				continue;

			boolean bSureX = false;
			boolean bSureY = false;

			for (int j = 0; j < pOn.m_lstSeg.size(); j++)
			{
				GMWall pWall = (GMWall) pOn.m_lstSeg.get(j);
				GMSegOnPt pOn1 = pWall.getOtherNode(pOn);
				if (pOn1 == null)
					continue;

				if (!pOn1.m_bSure)
					continue;

				int n = pWall.SureAxis();
				if (n == 1)
					bSureX = true;
				else if (n == 2)
					bSureY = true;
			}

			if (!bSureX || !bSureY)
				return false;
		}

		// Returns false when all walls are already sure, since there is nothing left to confirm.
		if (wallOk())
			return false;
		return canOk;
	}

	public boolean curwallOk() {
		if (m_pCurWall == null)
			return false;
		return m_pCurWall.m_bSure;
	}

	public boolean curdoorOk() {
		if (m_pCurDWin == null)
			return false;
		return m_pCurDWin.isDoor() && m_pCurDWin.m_bSurePar;
	}

	public boolean curwinOk() {
		if (m_pCurDWin == null)
			return false;
		return !m_pCurDWin.isDoor() && m_pCurDWin.m_bSurePar;
	}

	public boolean curcolumnOk() {
		if (m_pCurColumn == null)
			return false;
		return m_pCurColumn.m_bSurePar;
	}

	public boolean curcorwinOk() {
		if (m_pCurCorWin == null)
			return false;
		return m_pCurCorWin.m_bSurePar;
	}

	public boolean allOtherOk() {
		for (int i = 0; i < m_lstDWin.size(); i++) {
			GMDWin pDWin = m_lstDWin.get(i);
			if (pDWin.m_DwKind != 8)
			{
				if (!m_lstDWin.get(i).m_bSurePar
						|| m_lstDWin.get(i).m_nSurePos == 0)
					return false;
			}
		}

		for (int i = 0; i < m_lstColumn.size(); i++) {
			if (!m_lstColumn.get(i).m_bSurePar
					|| m_lstColumn.get(i).m_nSurePos == 0)
				return false;
		}

		for (int i = 0; i < m_lstCorWin.size(); i++) {
			if (!m_lstCorWin.get(i).m_bSurePar
					|| m_lstCorWin.get(i).m_nSurePos == 0)
				return false;
		}

		// Girders only need m_bSurePar, and no position is checked.
		for (int i = 0; i < m_lstGirder.size(); i++) {
			if (!m_lstGirder.get(i).m_bSurePar)
				return false;
		}
		return true;
	}

}
