/*
 * Pairs an integer index with a GMDWin reference; the defaults are 0 and null.
 */
package com.renlalio.cloudlibrary.drawing;

class FindResult {
	int nIndex;
	GMDWin pStartDWin;

	FindResult() {
		nIndex = 0;
		pStartDWin = null;
	}

	FindResult(int _nIndex, GMDWin _pDWin) {
		nIndex = _nIndex;
		pStartDWin = _pDWin;
	}
};
