/*
 * Plain holder for a drawing's kind, label, description, scale, size, padding and tags.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class DrawingInfo {
	int kind = 0;
	String label = null;
	String description = null;
	double scale = 0;	
	int width = 0;
	int height = 0;
	int padding = 0;
	ArrayList<String> tags = new ArrayList<String>();
	DrawingInfo()
	{
		
	}
}
