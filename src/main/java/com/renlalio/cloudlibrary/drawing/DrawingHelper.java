/*
 * Converts drawing data between Node trees and in-memory objects, finds walls near points or
 * beams, draws annotations and point icons on a canvas, and supplies file, string, device and
 * download helpers. Each write method emits the attribute names its parse counterpart reads, so
 * the two sides must change together. The parse side routes every value through parseIntSafe,
 * parseDoubleSafe or parseBooleanSafe, so missing or malformed attributes become 0 or false
 * instead of exceptions. Furniture models are loaded from app assets by id and shared through a
 * cache map that resolvePages fills. Every member is static, and roomCache is the only state held
 * by the class.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.Node;
import com.renlalio.common.utils.IOstreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class DrawingHelper {

	/**
	 * Process-wide map from model id to a loaded ModelDefinition. resolvePages fills whichever map
	 * it is given, so passing this one lets later calls reuse a model instead of parsing its asset
	 * again. Nothing in this class removes entries.
	 */
	public static HashMap<Integer,ModelDefinition> roomCache = new HashMap<>();

	/**
	 * Returns true only when the path names an existing directory. A null path makes the File
	 * constructor throw, and the catch turns that into false, as it does any other exception.
	 */
	public static final boolean isDirectoryPath( String path ) {
		try {
			File f = new File(path);
			if( f.isDirectory() ) {
				return true;
			}
		} catch(Exception ex) {
		}
		return false;
	}

	/**
	 * Each item first tries bindSource against the cache. Only when that fails is "<id>.xml"
	 * loaded from the assets, set as the item's source and cached, so a second item with the same
	 * id binds from the cache. Items whose asset is missing keep no source, and writeFurns later
	 * leaves them out.
	 */
	public static void resolvePages( ArrayList<Furniture> furns, Activity parent, HashMap<Integer,ModelDefinition> cache ) {
		int count = furns.size();
		for( int i = 0; i < count; ++ i ) {
			Furniture furn = furns.get(i);
			if( furn.bindSource(cache) ) {
				continue;
			}

			ModelDefinition model = loadRoomFromAssets(furn.id, parent);
			if( model != null ) {
				furn.source = model;
				cache.put(new Integer(furn.id), model);
			}
		}
	}

	/**
	 * The asset name comes from the id; for example, id 42 opens "42.xml" at the assets root. A
	 * missing asset makes open throw IOException, so null is returned without parsing anything.
	 */
	public static ModelDefinition loadRoomFromAssets( int modelId, Activity ownerActivity ) {
		int id = modelId;
		String name = String.format("%d.xml",id);
		//Load from asset
		InputStream is;

		try {
			is = ownerActivity.getApplicationContext().getResources().getAssets().open(name);
		} catch (IOException e) {
			return null;
		}

		ModelDefinition model = ModelDefinition.readFromStream(is);

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			is.close();
		} catch (IOException e) {

		}

		return model;
	}
	/**
	 * Copies an asset model into the temp client directory as "<dir>/<id>.xml". Nothing is written
	 * when the asset can't be loaded, and an IOException while writing is swallowed, so callers
	 * get no failure signal.
	 */
	public static void saveRoomToFile( int modelId, Activity parent ) {
		//Load from asset
		ModelDefinition model = loadRoomFromAssets(modelId, parent);

		if( model == null )
			return;

		String roomName;
		roomName = String.format("%s/%d.xml", LocalPaths.getTempClientDir(), modelId);
		File roomFile = new File(roomName);
		try {
			ModelDefinition.saveToStream(model, new FileOutputStream(roomFile), parent);
		} catch (IOException ex ) {

		}
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so "1", "yes", null and
	 * "" all give false.
	 */
	public static boolean parseBooleanSafe( String text ) {
		boolean value = false;
		try {
			value = Boolean.parseBoolean(text);
		} catch (NumberFormatException ex) {
		}
		return value;
	}

	/**
	 * Double.parseDouble throws NullPointerException on null and NumberFormatException on bad
	 * text, so both are caught. Either way 0.0 is returned, which makes a missing attribute
	 * indistinguishable from an explicit "0".
	 */
	public static double parseDoubleSafe( String text ) {
		double value = 0.0;
		try {
			value = Double.parseDouble(text);
		} catch (NumberFormatException | NullPointerException ex) {
		}
		return value;
	}

	/**
	 * Integer.parseInt reports null as NumberFormatException as well, so missing text or
	 * non-integer text such as "12.5" yields 0.
	 */
	public static int parseIntSafe( String text ) {
		int value = 0;
		try {
			value = Integer.parseInt(text);
		} catch (NumberFormatException ex) {
		}
		return value;
	}

	/**
	 * Pushes the unit X axis through the matrix, then measures with Vector3.signedAngle how far
	 * the result is turned from UNIT_X, using UNIT_Z as the reference axis.
	 */
	static double computeAngle( Matrix4x4 mat ) {
		Vector3 xAxis = new Vector3(1.0, 0.0, 0.0);
		xAxis.transform(mat);
		return Vector3.UNIT_X.signedAngle(xAxis, Vector3.UNIT_Z);
	}

	/**
	 * Each child becomes one Annotation whatever its name, so the Info0, Info1 names written by
	 * writeInfos only matter for order. A missing type or coordinate defaults to 0, the info text
	 * is taken as is, and z is always 0.
	 */
	public static void parseInfos( Node nd, ArrayList<Annotation> infos ) {
		int count = nd.size();
		for( int i = 0; i < count; ++ i ) {
			Node value = nd.getChildAt(i);
			int type = parseIntSafe(value.getValue("type"));
			String name = value.getValue("info");
			double x = parseDoubleSafe(value.getValue("x"));
			double y = parseDoubleSafe(value.getValue("y"));

			infos.add(new Annotation(type, name, new Vector32(x, y, 0)));
		}
	}

	/**
	 * Inverse of writeInnerSegs: type goes to kind and sure goes to linkCount. Every segment built
	 * here gets null as its third constructor argument.
	 */
	private static void parseInnerSegs( Node nd, ArrayList<ShapeItem> segs ) {

		int count = nd.size();
		for( int i = 0; i < count; ++ i ) {
			Node value = nd.getChildAt(i);
			int type = parseIntSafe(value.getValue("type"));
			int sureParam = parseIntSafe(value.getValue("sure"));
			double sx = parseDoubleSafe(value.getValue("sx"));
			double sy = parseDoubleSafe(value.getValue("sy"));
			double ex = parseDoubleSafe(value.getValue("ex"));
			double ey =parseDoubleSafe( value.getValue("ey"));
			Vector32 start = new Vector32(sx, sy, 0);
			Vector32 end = new Vector32(ex, ey, 0);
			ShapeItem item = new ShapeItem(start, end, null);
			item.linkCount = sureParam;
			item.kind = type;
			segs.add(item);
		}
	}

	/**
	 * Only children named EOpening become Wall records. Attribute names don't match the fields
	 * they fill: width goes to height, height to length, leftOrRight to thickness, elev to
	 * start.z, angle to elevation and depth to offset. writeOpening uses the same pairing in
	 * reverse, so both methods must change together to keep saved files readable.
	 */
	public static void parseOpenings( Node nd, ArrayList<Wall> wallNodes ) {
		int count = nd.size();
		if( count <= 0 )
			return;

		for( int i = 0; i < count; ++ i ) {
			Node opening = nd.getChildAt(i);
			if( !opening.getName().equals("EOpening") )
				continue;

			Wall wallNode = new Wall();
			wallNode.type = parseIntSafe(opening.getValue("type"));
			// The inspt child supplies start and the vdir child supplies end. writeOpening writes
			// vdir with six decimals but inspt with one.
			Node inspt = opening.getChild("inspt");
			wallNode.start.x = parseDoubleSafe(inspt.getValue("x"));
			wallNode.start.y = parseDoubleSafe(inspt.getValue("y"));
			Node vdir = opening.getChild("vdir");
			wallNode.end.x = parseDoubleSafe(vdir.getValue("x"));
			wallNode.end.y = parseDoubleSafe(vdir.getValue("y"));
			wallNode.order = parseIntSafe(opening.getValue("handle"));
			wallNode.height = parseDoubleSafe(opening.getValue("width"));
			wallNode.length = parseDoubleSafe(opening.getValue("height"));
			wallNode.thickness = parseIntSafe(opening.getValue("leftOrRight"));
			wallNode.flags = parseIntSafe(opening.getValue("haveCover"));
			wallNode.state = parseIntSafe(opening.getValue("doorStone"));
			// elev is parsed as an integer. writeOpening writes it with "%.0f" (1200.0 as "1200"),
			// which parses; text such as "1200.5" would read as 0.
			wallNode.start.z = parseIntSafe(opening.getValue("elev"));
			wallNode.elevation = parseDoubleSafe(opening.getValue("angle"));
			wallNode.offset = parseDoubleSafe(opening.getValue("depth"));
			wallNode.selected = parseIntSafe(opening.getValue("surepos"));
			wallNode.locked = parseBooleanSafe(opening.getValue("surepar"));
			// Infos is optional. Without it, markers stay as the Wall constructor left them.
			Node info = opening.getChild("Infos");
			if( info != null ) {
				parseInfos(info, wallNode.markers);
			}
			wallNodes.add(wallNode);
		}
	}

	/**
	 * Only Model children are parsed. When Furniture.parseModel returns null, that child is
	 * dropped without notice.
	 */
	public static void parseModels( Node nd, ArrayList<Furniture> furns ) {
		int count = nd.size();
		for( int i = 0; i < count; ++ i ) {
			Node subNd = nd.getChildAt(i);
			if( subNd.getName().equals("Model") ) {
				Furniture model = Furniture.parseModel(subNd);
				if( model != null ) {
					furns.add(model);
				}
			}
		}
	}

	/**
	 * A node with no children yields null even if its attributes are set. Names are shifted
	 * against fields (length to width, width to height, height to maxLength), which writeBeam
	 * mirrors. If pos or vdir appears twice, the later child wins.
	 */
	public static Frame parseBeam( Node nd ) {
		int count = nd.size();
		if( count <= 0 )
			return null;

		Frame beam = new Frame();
		beam.width = parseDoubleSafe(nd.getValue("length"));
		beam.height = parseDoubleSafe(nd.getValue("width"));
		beam.maxLength = parseDoubleSafe(nd.getValue("height"));
		beam.index = parseIntSafe(nd.getValue("surepos"));
		beam.closed = parseBooleanSafe(nd.getValue("surepar"));
		for( int i = 0; i < count; ++ i ) {
			Node subNd = nd.getChildAt(i);
			String name = subNd.getName();
			if( name.equals("pos") ) {
				beam.origin.x = parseDoubleSafe(subNd.getValue("x"));
				beam.origin.y = parseDoubleSafe(subNd.getValue("y"));
			} else if( name.equals("vdir") ) {
				beam.transform.x = parseDoubleSafe(subNd.getValue("x"));
				beam.transform.y = parseDoubleSafe(subNd.getValue("y"));
			} else if( name.equals("Infos") ) {
				parseInfos(subNd, beam.items);
			}
		}
		// writeBeam doesn't save state, so a freshly parsed beam always starts at 0.
		beam.state = 0;
		return beam;
	}

	/**
	 * Attributes are read before the baseline is checked. A bay without a baseline child, or with
	 * fewer than two points, is rejected whole and null is returned. Every baseline child counts
	 * as a vertex whatever its name, in document order.
	 */
	public static Path2 parseBay( Node nd ) {
		Path2 bay = new Path2();
		bay.mode = parseIntSafe(nd.getValue("isBayWin"));
		bay.maxLength = parseDoubleSafe(nd.getValue("height"));
		bay.width = parseDoubleSafe(nd.getValue("depth"));
		bay.closed = parseBooleanSafe(nd.getValue("isLeftBay"));
		bay.offset = parseDoubleSafe(nd.getValue("elev"));
		bay.count = parseIntSafe(nd.getValue("haveCover"));
		bay.selected = parseBooleanSafe(nd.getValue("surepar"));
		bay.index = parseIntSafe(nd.getValue("surepos"));
		Node baseLine = nd.getChild("baseline");
		if( baseLine == null )
			return null;
		int count = baseLine.size();
		if( count < 2 )
			return null;
		for( int i = 0; i < count; ++ i ) {
			Node ndVertex = baseLine.getChildAt(i);
			Vector32 pos = new Vector32();
			pos.x = parseDoubleSafe(ndVertex.getValue("x"));
			pos.y = parseDoubleSafe(ndVertex.getValue("y"));
			bay.points.add(pos);
		}
		Node infos = nd.getChild("Infos");
		if( infos != null ) {
			parseInfos(infos, bay.items);
		}
		return bay;
	}

	/**
	 * At least one child is needed. startpoint, endpoint and Infos are picked by name and anything
	 * else is ignored, so a missing endpoint leaves end as the DrawnWall constructor set it.
	 */
	public static DrawnWall parseWallLine( Node nd ) {
		int count = nd.size();
		if( count <= 0 )
			return null;

		DrawnWall line = new DrawnWall();
		line.width = parseDoubleSafe(nd.getValue("width"));
		line.maxLength = parseDoubleSafe(nd.getValue("height"));
		line.flipped = parseBooleanSafe(nd.getValue("surepar"));
		for( int i = 0; i < count; ++ i ) {
			Node subNd = nd.getChildAt(i);
			String name = subNd.getName();
			if( name.equals("startpoint") ) {
				line.start.x = parseDoubleSafe(subNd.getValue("x"));
				line.start.y = parseDoubleSafe(subNd.getValue("y"));
			} else if( name.equals("endpoint") ) {
				line.end.x = parseDoubleSafe(subNd.getValue("x"));
				line.end.y = parseDoubleSafe(subNd.getValue("y"));
			} else if( name.equals("Infos") ) {
				parseInfos(subNd, line.items);
			}
		}
		return line;
	}

	/**
	 * Points form shapes separated by sentinel points whose x exceeds 999999999; the writers emit
	 * 9999999999 after each shape. On a sentinel, a path of two or more points becomes a closed
	 * PolygonModel and the path restarts, while a lone point is dropped. Children not named point
	 * are skipped.
	 */
	public static void parsePolylines( Node nd, ArrayList<PolygonModel> shapes ) {
		int count = nd.size();
		ArrayList<Vector32> path = new ArrayList<Vector32>();
		for( int i = 0; i < count; ++ i ) {
			Node pt = nd.getChildAt(i);
			if( !pt.getName().equals("point") ) {
				continue;
			}
			Vector32 v = new Vector32();
			v.x = parseDoubleSafe(pt.getValue("x"));
			v.y = parseDoubleSafe(pt.getValue("y"));

			if( v.x > 999999999 ) {
				//start a new path
				if( path.size() > 1 ) {
					PolygonModel shape = new PolygonModel(path);
					shape.setClosed(true);
					shapes.add(shape);
				}
				path.clear();
				continue;
			}

			path.add(v);
		}


	}

	/**
	 * Entry mRC fills row R, column C. A missing entry becomes 0.0, so a node without matrix
	 * attributes gives an all-zero matrix rather than an identity.
	 */
	public static void parseMatrix( Node nd, Matrix4x4 mat ) {
		mat.matrix[0][0] = parseDoubleSafe( nd.getValue("m00") );
		mat.matrix[0][1] = parseDoubleSafe( nd.getValue("m01") );
		mat.matrix[0][2] = parseDoubleSafe( nd.getValue("m02") );
		mat.matrix[0][3] = parseDoubleSafe( nd.getValue("m03") );
		mat.matrix[1][0] = parseDoubleSafe( nd.getValue("m10") );
		mat.matrix[1][1] = parseDoubleSafe( nd.getValue("m11") );
		mat.matrix[1][2] = parseDoubleSafe( nd.getValue("m12") );
		mat.matrix[1][3] = parseDoubleSafe( nd.getValue("m13") );
		mat.matrix[2][0] = parseDoubleSafe( nd.getValue("m20") );
		mat.matrix[2][1] = parseDoubleSafe( nd.getValue("m21") );
		mat.matrix[2][2] = parseDoubleSafe( nd.getValue("m22") );
		mat.matrix[2][3] = parseDoubleSafe( nd.getValue("m23") );
		mat.matrix[3][0] = parseDoubleSafe( nd.getValue("m30") );
		mat.matrix[3][1] = parseDoubleSafe( nd.getValue("m31") );
		mat.matrix[3][2] = parseDoubleSafe( nd.getValue("m32") );
		mat.matrix[3][3] = parseDoubleSafe( nd.getValue("m33") );
	}

	/**
	 * Returns CurIndex, or 0 when it is absent. Fields are filled under other names (mId to kind,
	 * Requested to padding, RenderId to height, CurShowIndex to width), mirroring writeMatches.
	 */
	public static int parseMatches( Node nd, ArrayList<DrawingInfo> matches ) {
		String curIndex = nd.getValue("CurIndex");
		int activeIndex = curIndex != null ? parseIntSafe(curIndex) : 0;
		int count = nd.size();
		for( int i = 0; i < count; ++ i ) {
			Node ndInfo = nd.getChildAt(i);
			DrawingInfo match = new DrawingInfo();
			match.kind = parseIntSafe(ndInfo.getValue("mId"));
			match.padding = parseIntSafe(ndInfo.getValue("Requested"));
			match.label = ndInfo.getValue("mPicFile");
			match.description = ndInfo.getValue("mXmlfile");
			match.scale = parseDoubleSafe(ndInfo.getValue("RotateAngle"));
			match.height = parseIntSafe(ndInfo.getValue("RenderId"));
			match.width = parseIntSafe(ndInfo.getValue("CurShowIndex"));
			// RenderPicNum gives how many leading children are render pictures. writeMatches sets
			// it to the tag count, so these are exactly the RenderPic children.
			int picCount = parseIntSafe(ndInfo.getValue("RenderPicNum"));
			for( int r = 0; r < picCount; ++ r ) {
				Node ndRender = ndInfo.getChildAt(r);
				match.tags.add(ndRender.getValue(null));
			}
			matches.add(match);
		}
		return activeIndex;
	}

	/**
	 * Fewer than two children means no wall. If spt or ept is missing, that endpoint stays at the
	 * origin. Infos, InnerSegs and Openings are gathered into temporary lists and attached only
	 * after the RouteLayer is built from the endpoints.
	 */
	public static RouteLayer parseWall( Node nd ) {
		int count = nd.size();
		if( count < 2 )
			return null;

		Vector32 start = new Vector32();
		Vector32 end = new Vector32();
		ArrayList<Wall> openings = new ArrayList<Wall>();
		ArrayList<Annotation> infos = new ArrayList<Annotation>();
		ArrayList<ShapeItem> segs = new ArrayList<ShapeItem>();
		// sure is stored in dirty. writeWall writes dirty back under the same name with
		// Boolean.toString, so "true" and "false" round-trip.
		boolean sure = parseBooleanSafe(nd.getValue("sure"));
		for( int i = 0; i < count; ++ i ) {
			Node subNd = nd.getChildAt(i);
			if( subNd == null )
				continue;
			String name = subNd.getName();
			if( name.equals("spt") ) {
				start.x = parseDoubleSafe(subNd.getValue("x"));
				start.y = parseDoubleSafe(subNd.getValue("y"));
			} else if( name.equals("ept") ) {
				end.x = parseDoubleSafe(subNd.getValue("x"));
				end.y = parseDoubleSafe(subNd.getValue("y"));
			} else if( name.equals("Infos") ) {
				parseInfos(subNd, infos);
			} else if( name.equals("InnerSegs") ) {
				parseInnerSegs(subNd, segs);
			} else if( name.equals("Openings") ) {
				parseOpenings(subNd, openings);
			}
		}
		RouteLayer wall = new RouteLayer(start, end);
		wall.dirty = sure;
		wall.nodes.addAll(openings);
		// Every opening is pointed back to its wall before sortNodesBySide runs.
		for( int i = 0; i < openings.size(); ++ i ) {
			openings.get(i).track = wall;
		}
		wall.sortNodesBySide();
		wall.labels.addAll(infos);
		wall.segments.addAll(segs);
		return wall;
	}

	/**
	 * Among walls that pass the reach test with tolerance width plus 400, keeps the one whose
	 * nearest point is closest to pos and copies that point into wallPos. Only a strictly smaller
	 * distance replaces the best, so on a tie the earlier wall wins. If nothing is in reach, the
	 * method returns null and leaves wallPos unchanged.
	 */
	static public RouteLayer findWallAtPoint(ArrayList<RouteLayer> walls,
									   Vector32 pos, Vector32 wallPos ) {
		RouteLayer result = null;
		Vector32 nearest = new Vector32();
		double mindist = 1e10;
		for( int i = 0; i < walls.size(); ++ i ) {
			RouteLayer wall = walls.get(i);
			if ( !wall.isWithinReach(pos, nearest, wall.width + 400) )
				continue;
			double dist = nearest.distance(pos);
			if( dist < mindist ) {
				mindist = dist;
				result = wall;
				wallPos.assign(nearest);
			}
		}
		return result;
	}

	/**
	 * A wall qualifies when it is nearly parallel to the beam's transform vector and the beam
	 * origin lies within half the wall width plus half the beam height plus 5. For example, widths
	 * 240 and 200 give a reach of 120 + 100 + 5 = 225. The first qualifying wall in list order is
	 * returned, not the nearest one.
	 */
	public static RouteLayer findWallNearBeam( ArrayList<RouteLayer> walls, Frame beam )
	{
		Vector32 refPos = new Vector32();
		for( int i = 0; i < walls.size(); ++ i ) {
			RouteLayer wall = walls.get(i);
			Vector3 wallDir = wall.direction();
			// For unit vectors the cross-product length is the sine of the angle between them, so
			// a length below 0.1 means within about 5.7 degrees of parallel or antiparallel. The
			// negated test also skips a NaN length.
			double dp = wallDir.cross(beam.transform).length();
			if( !(dp < 0.1) )
				continue;
			if( wall.isWithinReach(beam.origin, refPos, wall.width / 2 + beam.height / 2 + 5) ) {
				return wall;
			}
		}

		return null;
	}

	/**
	 * Works in the z = 0 plane on a copy of pos, with a tolerance of half the wall width. Because
	 * shortestDist starts at 1000, a wall whose nearest point is 1000 or more away is never
	 * returned.
	 */
	public static RouteLayer findNearestWall(ArrayList<RouteLayer> layers, Vector32 pos, Vector32 nearestPos)
	{
		Vector32 tmpPos = new Vector32(pos);
		tmpPos.z = 0;
		double shortestDist = 1000;
		RouteLayer nearestWall = null;
		for( int i = 0; i < layers.size(); ++ i ) {
			RouteLayer wall = layers.get(i);
			if ( !wall.isWithinReach(tmpPos, nearestPos, wall.width / 2.0) )
				continue;
			double dist = tmpPos.distance(nearestPos);
			if( dist < shortestDist ) {
				nearestWall = wall;
				shortestDist = dist;
			}
		}
		return nearestWall;
	}

	/**
	 * Null and zero length both count as empty; a string of only spaces does not.
	 */
	public static final boolean isEmptyString( String path ) {
		if( path == null )
			return true;
		if( path.length() == 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Each annotation is drawn as its thumbnail, or as a marker with a numbered label when no
	 * thumbnail loads. Non-focused images are fitted into a 120 by 160 pixel box centred on the
	 * point (dx and dy are half sizes), swapped to 160 by 120 for landscape images. The focused
	 * annotation, matched by reference, is drawn at the bitmap's own size. All images use alpha
	 * 150.
	 */
	public static void drawInfoBitmaps(ArrayList<Annotation> infos, ViewState viewport, CanvasRenderer rendererGL, Annotation focus) {

		for ( int i = 0; i < infos.size(); ++ i) {
			Annotation anno = infos.get(i);
			boolean isFocus = anno == focus;
			Bitmap bmp = loadThumbnail(anno.name, isFocus);
			if( bmp != null ) {
				Point pt = new Point();	viewport.toScreen(anno.origin.x, anno.origin.y, pt);
				Paint paint = new Paint(Paint.DITHER_FLAG);
				paint.setAlpha(150);
				Rect desRect = new Rect();
				int dx = 60, dy = 80;
				if( bmp.getWidth() > bmp.getHeight() ) {
					int a = dx;
					dx = dy;
					dy = a;
				}
				if( isFocus )
					desRect.set(pt.x - bmp.getWidth() / 2, pt.y - bmp.getHeight() /2,
							pt.x + bmp.getWidth() / 2, pt.y + bmp.getHeight() /2);
				else
					desRect.set(pt.x - dx, pt.y - dy, pt.x + dx, pt.y + dy);
				Rect srcRect = new Rect();
				srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
				rendererGL.canvas.drawBitmap(bmp, srcRect, desRect, paint);
			} else {
				// Labels are 1-based, so the third annotation reads "i3". Each label sits 10
				// pixels below its screen point.
				int color = Color.rgb(0, 255, 255);
				rendererGL.drawMarker(anno.origin.x, anno.origin.y, DrawRoomSettings.gridSize, color, 1);
				Point pt = new Point(); viewport.toScreen(anno.origin.x, anno.origin.y, pt);
				pt.y += 10;
				rendererGL.textPaint.setColor(Color.rgb(0, 255, 0));
				rendererGL.canvas.drawText(String.format("i%d", i+1), pt.x, pt.y, rendererGL.textPaint);
			}
		}
	}

	/**
	 * Prefers a sibling file with the .thumb suffix, e.g. a.jpg then a.thumb. Only .jpg and .png
	 * paths get a sibling name; for other paths the null name makes new File throw, and the outer
	 * catch returns null. Without a sibling, the original is decoded subsampled by 2 for the
	 * focused view and by 3 otherwise. A missing original also gives null.
	 */
	private static Bitmap loadThumbnail( String path, boolean highReso ) {
		try {
			File f = new File(path);
			if( f.exists() ) {
				String smallPicFile = null;
				if(path.endsWith(".jpg")) {
					// /mnt/sd/ABjkksdf/wkj.jpg
					smallPicFile = BusinessUtil.replaceSuffix(path, "jpg", "thumb");		// /mnt/sd/ABjkksdf/wkj.thumb
				} else if(path.endsWith(".png")) {
					smallPicFile = BusinessUtil.replaceSuffix(path, "png", "thumb");		// /mnt/sd/ABjkksdf/wkj.thumb
				}
				f = new File(smallPicFile);
				if( f.exists() ) {
					return BitmapFactory.decodeFile(smallPicFile);
				}
				try {
					BitmapFactory.Options bopt = new BitmapFactory.Options();
					// The bounds-only pass fills the size fields of bopt without allocating
					// pixels. The flag must be cleared again, or the second decode would also
					// return no bitmap.
					bopt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, bopt);
					bopt.inJustDecodeBounds = false;

					if( highReso )
						bopt.inSampleSize = 2;
					else
						bopt.inSampleSize = 3;

					return BitmapFactory.decodeFile(path, bopt);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch ( Exception ex ) {

		}

		return null;
	}

	/**
	 * Encodes with the platform default charset, then decodes strictly as US-ASCII. newDecoder
	 * reports malformed input by default, so any byte of 0x80 or above throws and gives false.
	 * Under UTF-8, "café" fails because é becomes two such bytes, while "cafe" passes.
	 */
	public static boolean isAscii( String instr )
	{
		Charset charset = Charset.forName( "US-ASCII" );
		byte[] input = instr.getBytes();
		CharsetDecoder decoder = charset.newDecoder();

		try{
			CharBuffer r = decoder.decode(ByteBuffer.wrap( input ));
			r.toString();
		}catch( CharacterCodingException e){
			return false;
		}

		return true; // Yes, it is ASCII
	}
	/**
	 * Case-insensitive substring test against two fixed model fragments. Null or empty names never
	 * match.
	 */
	public static final boolean isIldm30( String deviceName )
	{
		if( DrawingHelper.isEmptyString(deviceName) )
			return false;
		if( deviceName.toLowerCase().contains("ildm-30") || deviceName.toLowerCase().contains("ldm-30") ) {
			return true;
		}
		return false;
	}
	/**
	 * Unlike the check above, this test is case-sensitive against four fixed fragments, so a
	 * lower-cased name does not match.
	 */
	public static final boolean isIldmLargeModel( String deviceName )
	{
		if( DrawingHelper.isEmptyString(deviceName) )
			return false;
		if( deviceName.contains("iLDM-50T")
				|| deviceName.contains("iLDM-100S")
				|| deviceName.contains("iLDM-120C")
				||deviceName.contains("iLDM-150H")
				) {
			return true;
		}
		return false;
	}

	/**
	 * Case-sensitive substring test against one fixed fragment. Null or empty input returns false.
	 */
	public static final boolean isMileseeyDevice(String deviceId )
	{
		if( DrawingHelper.isEmptyString(deviceId) )
			return false;

		if( deviceId.contains("Mileseey D8")) {
			return true;
		}

		return false;
	}

	public static void checkExternalStorage() throws Exception {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return;
		}
	}

	/**
	 * Returns what follows the last slash: "a/b/plan.xml" gives "plan.xml". A name without a slash
	 * comes back whole because lastIndexOf gives -1, and a trailing slash gives "".
	 */
	public static final String getFileName( String filepath ) {
		if( isEmptyString(filepath) )
			return filepath;
		int idx = filepath.lastIndexOf('/');
		return filepath.substring(idx + 1);
	}
	/**
	 * Always adds an InnerSegs node, even for an empty list, with children Seg0, Seg1 and so on.
	 * Coordinates keep one decimal, so 10.26 is written as "10.3".
	 */
	private static void writeInnerSegs( Node root, ArrayList<ShapeItem> segs )
	{
		Node segsNode = root.addChild("InnerSegs", false);
		for( int i = 0; i < segs.size(); ++ i ) {
			ShapeItem seg = segs.get(i);
			Node segNode = segsNode.addChild(String.format("Seg%d", i), false);
			segNode.putValue("type", String.format("%d", seg.kind));
			segNode.putValue("sure", String.format("%d", seg.linkCount));
			segNode.putValue("sx", String.format(Locale.US, "%.1f", seg.start.x));
			segNode.putValue("sy", String.format(Locale.US, "%.1f", seg.start.y));
			segNode.putValue("ex", String.format(Locale.US, "%.1f", seg.end.x));
			segNode.putValue("ey", String.format(Locale.US, "%.1f", seg.end.y));
		}
	}

	/**
	 * Locale.US keeps '.' as the decimal separator, which parseDoubleSafe needs to read the values
	 * back. Keeping one decimal means 12.34 round-trips as 12.3.
	 */
	public static void writeInfos( Node root, ArrayList<Annotation> infos )
	{
		Node infosNode = root.addChild("Infos", false);
		for( int i = 0; i < infos.size(); ++ i ) {
			Annotation info = infos.get(i);
			Node infoNode = infosNode.addChild(String.format("Info%d", i), false);
			infoNode.putValue("type", String.format("%d", info.kind));
			infoNode.putValue("info", info.name);
			infoNode.putValue("x", String.format(Locale.US, "%.1f", info.origin.x));
			infoNode.putValue("y", String.format(Locale.US, "%.1f", info.origin.y));
		}
	}
	/**
	 * Uses the attribute-to-field pairing that parseOpenings reads. Sizes, elev and depth are
	 * rounded to whole numbers, so 899.6 becomes "900". vdir and angle keep six decimals and inspt
	 * keeps one. Infos is written only when markers exist.
	 */
	public static void writeOpening( Node root, Wall opening )
	{
		Node openingNode = root.addChild("EOpening", true);
		openingNode.putValue("type", String.format("%d", opening.type));
		openingNode.putValue("handle", String.format("%d", opening.order));
		Node inspt = openingNode.addChild("inspt", false);
		inspt.putValue("x", String.format(Locale.US, "%.1f", opening.start.x));
		inspt.putValue("y", String.format(Locale.US, "%.1f", opening.start.y));
		Node vdir = openingNode.addChild("vdir", false);
		vdir.putValue("x", String.format(Locale.US, "%f", opening.end.x));
		vdir.putValue("y", String.format(Locale.US, "%f", opening.end.y));
		openingNode.putValue("width", String.format(Locale.US, "%.0f", opening.height));
		openingNode.putValue("height", String.format(Locale.US, "%.0f", opening.length));
		openingNode.putValue("leftOrRight", String.format("%d", opening.thickness));
		openingNode.putValue("haveCover", String.format("%d", opening.flags));
		openingNode.putValue("doorStone", String.format("%d", opening.state));
		openingNode.putValue("elev", String.format(Locale.US, "%.0f", opening.start.z));
		openingNode.putValue("angle", String.format(Locale.US, "%f", opening.elevation));
		openingNode.putValue("depth", String.format(Locale.US, "%.0f", opening.offset));
		openingNode.putValue("surepos", Integer.toString(opening.selected) );
		openingNode.putValue("surepar", Boolean.toString(opening.locked) );
		if( opening.markers.size() != 0 ) {
			writeInfos(openingNode, opening.markers);
		}
	}
	/**
	 * Creates a new formatter per call because SimpleDateFormat keeps mutable state. It uses the
	 * default locale and time zone with a 24-hour clock.
	 */
	public static String formatTimestamp( Date dt )
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return df.format(dt);
	}

	/**
	 * Inverse of parseMatrix at six decimals, so entries smaller in magnitude than 0.0000005 are
	 * saved as zero.
	 */
	static void writeMatrix( Node nd, Matrix4x4 mat )
	{
		nd.putValue("m00", String.format(Locale.US, "%.6f", mat.matrix[0][0]));
		nd.putValue("m01", String.format(Locale.US, "%.6f", mat.matrix[0][1]));
		nd.putValue("m02", String.format(Locale.US, "%.6f", mat.matrix[0][2]));
		nd.putValue("m03", String.format(Locale.US, "%.6f", mat.matrix[0][3]));
		nd.putValue("m10", String.format(Locale.US, "%.6f", mat.matrix[1][0]));
		nd.putValue("m11", String.format(Locale.US, "%.6f", mat.matrix[1][1]));
		nd.putValue("m12", String.format(Locale.US, "%.6f", mat.matrix[1][2]));
		nd.putValue("m13", String.format(Locale.US, "%.6f", mat.matrix[1][3]));
		nd.putValue("m20", String.format(Locale.US, "%.6f", mat.matrix[2][0]));
		nd.putValue("m21", String.format(Locale.US, "%.6f", mat.matrix[2][1]));
		nd.putValue("m22", String.format(Locale.US, "%.6f", mat.matrix[2][2]));
		nd.putValue("m23", String.format(Locale.US, "%.6f", mat.matrix[2][3]));
		nd.putValue("m30", String.format(Locale.US, "%.6f", mat.matrix[3][0]));
		nd.putValue("m31", String.format(Locale.US, "%.6f", mat.matrix[3][1]));
		nd.putValue("m32", String.format(Locale.US, "%.6f", mat.matrix[3][2]));
		nd.putValue("m33", String.format(Locale.US, "%.6f", mat.matrix[3][3]));
	}
	/**
	 * RenderPicNum is the tag count, and each tag goes into its own RenderPic<r> child under the
	 * Pic attribute; this is what lets parseMatches read back exactly that many leading children.
	 * parseMatches does not read MatchZip.
	 */
	public static void writeMatches( Node root, String path, ArrayList<DrawingInfo> matches, int activeIndex )
	{
		Node ndData = root.addChild("MatchData", false);
		ndData.putValue("CurIndex", String.format("%d", activeIndex));
		ndData.putValue("MatchZip", path);
		for( int i = 0; i < matches.size(); ++ i ) {
			DrawingInfo match = matches.get(i);
			String nodeName = String.format("Match%d", i);
			Node ndInfo = ndData.addChild(nodeName, false);
			ndInfo.putValue("mId", String.format("%d", match.kind));
			ndInfo.putValue("Requested", String.format("%d", match.padding));
			ndInfo.putValue("mPicFile", match.label);
			ndInfo.putValue("mXmlfile", match.description);
			ndInfo.putValue("RotateAngle", String.format(Locale.US, "%f", match.scale));
			ndInfo.putValue("RenderId", String.format("%d", match.height));
			ndInfo.putValue("RenderPicNum", String.format("%d", match.tags.size()));
			ndInfo.putValue("CurShowIndex", String.format("%d", match.width)); //active index
			for( int r = 0; r < match.tags.size(); ++ r ) {
				String picName = match.tags.get(r);
				String renderName = String.format("RenderPic%d", r);
				Node ndRender = ndInfo.addChild(renderName, false);
				ndRender.putValue("Pic", picName);
			}
		}

	}
	/**
	 * Each shape's outline, requested from getOutline with 16, becomes point children with two
	 * decimals. These are followed by one sentinel point at 9999999999 that parsePolylines treats
	 * as the end of that shape.
	 */
	public static void writePolylines( Node root, ArrayList<PolygonModel> shapes)
	{
		for( int i = 0; i < shapes.size(); ++ i ) {
			PolygonModel shape = shapes.get(i);
			ArrayList<Vector32> path = new ArrayList<Vector32>();
			shape.getOutline(path, 16);
			for( int nv = 0; nv < path.size(); ++ nv ) {
				Vector32 v = path.get(nv);
				Node pt = root.addChild("point", true);
				pt.putValue("x", String.format(Locale.US, "%.2f", v.x));
				pt.putValue("y", String.format(Locale.US, "%.2f", v.y));
			}
			Node pt = root.addChild("point", true);
			pt.putValue("x", "9999999999");
			pt.putValue("y", "9999999999");
		}

	}
	/**
	 * Streams the same point and sentinel layout as writePolylines through an XmlSerializer.
	 * Removing ".00" shortens whole values: "12.00" becomes "12" and "-3.00" becomes "-3", while
	 * "12.50" is kept. Both forms parse back.
	 */
	public static void serializePolylines(XmlSerializer out, ArrayList<PolygonModel> shapes) throws Exception
	{
		for( int i = 0; i < shapes.size(); ++ i ) {
			PolygonModel shape = shapes.get(i);
			ArrayList<Vector32> path = new ArrayList<Vector32>();
			shape.getOutline(path, 16);
			for( int nv = 0; nv < path.size(); ++ nv ) {
				Vector32 v = path.get(nv);
				out.startTag(null, "point");
				out.attribute(null, "x", String.format(Locale.US, "%.2f", v.x).replace(".00", ""));

				out.attribute(null, "y", String.format(Locale.US, "%.2f", v.y).replace(".00", ""));
				out.endTag(null, "point");
			}
			out.startTag(null, "point");
			out.attribute(null, "x", "9999999999");
			out.attribute(null, "y", "9999999999");
			out.endTag(null, "point");
		}
	}
	/**
	 * Inverse of parseWallLine: start keeps one decimal and end keeps six. maxLength goes under
	 * height and flipped under surepar. Infos is written only when items exist.
	 */
	public static void writeWallLine( Node beamNode, DrawnWall line )
	{
		Node startNode = beamNode.addChild("startpoint", false);
		startNode.putValue("x", String.format(Locale.US, "%.1f", line.start.x));
		startNode.putValue("y", String.format(Locale.US, "%.1f", line.start.y));

		Node endNode = beamNode.addChild("endpoint", false);
		endNode.putValue("x", String.format(Locale.US, "%f", line.end.x));
		endNode.putValue("y", String.format(Locale.US, "%f", line.end.y));
		beamNode.putValue("width", String.format(Locale.US, "%.1f", line.width));
		beamNode.putValue("height", String.format(Locale.US, "%.1f", line.maxLength));
		beamNode.putValue("surepar", Boolean.toString(line.flipped) );
		if( line.items.size() != 0 ) {
			writeInfos(beamNode, line.items);
		}
	}
	/**
	 * Furniture without a bound source (see resolvePages) is left out, so an item whose model was
	 * never found is not saved.
	 */
	public static void writeFurns( Node furnsNode, ArrayList<Furniture> furns )
	{
		Node root = furnsNode.addChild("EFurns", false);
		for(int i = 0; i < furns.size(); ++ i ) {
			Furniture furn = furns.get(i);
			if ( furn.source == null )
				continue;
			Furniture.writeModel(root, furn);
		}
	}
	/**
	 * Mirror of parseBay. angle1 and angle2 are written as fixed constants and parseBay never
	 * reads them. parseBay needs at least two baseline points to accept the bay again.
	 */
	public static void writeBay( Node ndRoom, Path2 bay )
	{
		ndRoom.putValue("isBayWin", String.format("%d", bay.mode));
		ndRoom.putValue("height", String.format(Locale.US, "%.1f", bay.maxLength));
		ndRoom.putValue("depth", String.format(Locale.US, "%.1f", bay.width));
		ndRoom.putValue("isLeftBay", Boolean.toString(bay.closed) );
		ndRoom.putValue("elev", String.format(Locale.US, "%.1f", bay.offset));
		ndRoom.putValue("haveCover", String.format("%d", bay.count));
		ndRoom.putValue("surepar", Boolean.toString(bay.selected) );
		ndRoom.putValue("surepos", String.format("%d", bay.index));
		double angle1 = 1.570796;
		double angle2 = 1.570796;
		ndRoom.putValue("angle1", String.format(Locale.US, "%f", angle1));
		ndRoom.putValue("angle2", String.format(Locale.US, "%f", angle2));
		Node baseLine = ndRoom.addChild("baseline", false);
		for( int i = 0; i < bay.points.size(); ++ i ) {
			Vector32 pos = bay.points.get(i);
			Node ndVertex = baseLine.addChild("point", true);
			ndVertex.putValue("x", String.format(Locale.US, "%.1f", pos.x));
			ndVertex.putValue("y", String.format(Locale.US, "%.1f", pos.y));
		}
		if( bay.items.size() != 0 ) {
			writeInfos(ndRoom, bay.items);
		}
	}
	/**
	 * Uses the same shifted names parseBeam reads: width under length, height under width,
	 * maxLength under height. state is not written.
	 */
	public static void writeBeam( Node parent, Frame beam )
	{
		Node pos = parent.addChild("pos", false);
		pos.putValue("x", String.format(Locale.US, "%.1f", beam.origin.x));
		pos.putValue("y", String.format(Locale.US, "%.1f", beam.origin.y));
		Node vdir = parent.addChild("vdir", false);
		vdir.putValue("x", String.format(Locale.US, "%f", beam.transform.x));
		vdir.putValue("y", String.format(Locale.US, "%f", beam.transform.y));
		parent.putValue("length", String.format(Locale.US, "%.1f", beam.width));
		parent.putValue("width", String.format(Locale.US, "%.1f", beam.height));
		parent.putValue("height", String.format(Locale.US, "%.1f", beam.maxLength));
		parent.putValue("surepar", Boolean.toString(beam.closed) );
		parent.putValue("surepos", Integer.toString(beam.index) );
		if( beam.items.size() != 0 ) {
			writeInfos( parent, beam.items );
		}
	}
	/**
	 * spt, ept, the attributes and InnerSegs are always written. Infos is written only when labels
	 * exist, and Openings only when the wall has nodes. Nodes of type 8 are skipped, so parseWall
	 * never restores them; if every node has type 8, an empty Openings node remains.
	 */
	public static void writeWall( Node wallNode, RouteLayer wall )
	{
		Node start = wallNode.addChild("spt", false);
		start.putValue("x", String.format(Locale.US, "%.1f", wall.start.x));
		start.putValue("y", String.format(Locale.US, "%.1f", wall.start.y));
		Node end = wallNode.addChild("ept", false);
		end.putValue("x", String.format(Locale.US, "%.1f", wall.end.x));
		end.putValue("y", String.format(Locale.US, "%.1f", wall.end.y));
		wallNode.putValue("sure", Boolean.toString(wall.dirty) );
		wallNode.putValue("width", String.format(Locale.US, "%.1f", wall.width));
		wallNode.putValue("height", String.format(Locale.US, "%.1f", wall.maxLength));
		wallNode.putValue("handle", String.format("%d", wall.pivot));
		if( wall.labels.size() != 0 ) {
			writeInfos(wallNode, wall.labels);
		}
		writeInnerSegs(wallNode, wall.segments);

		if( wall.nodes.size() > 0 ){
			Node openings = wallNode.addChild("Openings", true);
			for( int i = 0; i < wall.nodes.size(); ++ i ) {
				if( wall.nodes.get(i).type == 8 )
					continue;
				writeOpening(openings, wall.nodes.get(i));
			}
		}
	}
	/**
	 * Saves the offset, the scale and the current bounds size. applyZoomData compares the saved
	 * size with the live bounds to decide whether the saved view still applies.
	 */
	public static void writeZoomData( Node root, ViewState viewport )
	{
		Node zoomData = root.addChild("ZoomData", false);
		Point offset = viewport.getOffset();
		zoomData.putValue("OffsetPtX", String.format("%d", offset.x));
		zoomData.putValue("OffsetPtY", String.format("%d", offset.y));
		zoomData.putValue("Scale", String.format(Locale.US, "%f", viewport.getScale()));
		zoomData.putValue("RectW", String.format("%d", viewport.bounds.width()));
		zoomData.putValue("RectH", String.format("%d", viewport.bounds.height()));
	}
	/**
	 * Moves each origin by delta and then sets the parent's center to the new origin, so every
	 * annotation passed in must have a non-null parent.
	 */
	public static void transformInfoPoints(ArrayList<Annotation> infos, Vector3 delta) {
		for ( int i = 0; i < infos.size(); ++ i ) {
			Annotation info = infos.get(i);
			info.origin.assign(info.origin.plus(delta));
			info.parent.center.assign(info.origin);
		}
	}

	/**
	 * Transforms each origin in place by the matrix, then sets parent.center to it, so parents
	 * must also be non-null here.
	 */
	public static void transformInfos(ArrayList<Annotation> infos, Matrix4x4 mat) {
		for ( int i = 0; i < infos.size(); ++ i ) {
			Annotation info = infos.get(i);
			info.origin.transform(mat);
			info.parent.center.assign(info.origin);
		}
	}

	/**
	 * Marker colour follows kind: 1 is cyan, 2 blue, 3 green and any other value red. Each marker
	 * gets a green 1-based label 10 pixels below it. Unlike drawInfoBitmaps, this method never
	 * loads images.
	 */
	public static void drawInfoMarkers(ArrayList<Annotation> infos, ViewState viewport, CanvasRenderer rendererGL) {

		for ( int i = 0; i < infos.size(); ++ i) {
			Annotation anno = infos.get(i);
			int color = Color.rgb(255, 0, 0);
			switch( anno.kind ) {
				case 1:
					color = Color.rgb(0, 255, 255);
					break;
				case 2:
					color = Color.rgb(0, 0, 255);
					break;
				case 3:
					color = Color.rgb(0, 255, 0);
					break;
			}
			rendererGL.drawMarker(anno.origin.x, anno.origin.y, DrawRoomSettings.gridSize, color, 1);

			Point pt = new Point(); viewport.toScreen( anno.origin.x, anno.origin.y, pt);

			pt.y += 10;
			rendererGL.textPaint.setColor(Color.rgb(0, 255, 0));
			rendererGL.canvas.drawText(String.format("i%d", i+1), pt.x, pt.y, rendererGL.textPaint);
		}
	}

	/**
	 * Draws the icon centred on the point in a square 2 × gridSize pixels wide. Highlighted icons
	 * are opaque and others use alpha 150. srcRect is sized from bitmapStart but also used for
	 * bitmapMiddle, so both bitmaps are expected to share dimensions.
	 */
	public static void drawPointIcon( Vector32 point, boolean isStartPt, boolean highlighted,
									  ViewState viewport, CanvasRenderer rendererGL, DrawRoomActivity parent )
	{
		Point pt = new Point(); viewport.toScreen( point.x, point.y, pt);
		Paint paint = new Paint(Paint.DITHER_FLAG);

		if( highlighted )
			paint.setAlpha(255);
		else
			paint.setAlpha(150);

		Rect destRect = new Rect();
		destRect.set(pt.x - DrawRoomSettings.gridSize, pt.y - DrawRoomSettings.gridSize,
				pt.x + DrawRoomSettings.gridSize, pt.y + DrawRoomSettings.gridSize );
		Rect srcRect = new Rect();
		srcRect.set(0, 0, parent.bitmapStart.getWidth(), parent.bitmapStart.getHeight());

		if( isStartPt )
			rendererGL.canvas.drawBitmap(parent.bitmapStart, srcRect, destRect, paint);
		else
			rendererGL.canvas.drawBitmap(parent.bitmapMiddle, srcRect, destRect, paint);
	}

	/**
	 * Plays a fixed pattern once: wait 100 ms, vibrate 200 ms, pause 100 ms, vibrate 300 ms. The
	 * repeat index -1 disables looping.
	 */
	static public void vibrateDevice( Context parent, int duration )
	{
		Vibrator myVibrator = (Vibrator)parent.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = {100, 200, 100, 300};
		myVibrator.vibrate(pattern, -1);
	}
	/**
	 * A reply with an error child throws an exception whose message is "Error=" plus its msg
	 * attribute, e.g. "Error=not found". A reply without that child passes silently.
	 */
	public static void checkError( Node root ) throws Exception {
		Node err = root.getChild("error");
		if( err != null ) {
			String msg = "Error=" + err.getValue("msg");
			throw new Exception(msg);
		}
	}
	/**
	 * Fills the deviceInfoFormat string resource with the version name first and an identifier
	 * second. The version stays null if the package isn't found. The identifier is the SIM serial
	 * number, falling back to the device id; any exception, such as a refused permission, leaves
	 * "[not found]". Manufacturer and model follow on a new line.
	 */
	public static String getDeviceInfo(Context context) {
		String version = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo("com.renlalio.cloudlib", 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String imei = "[not found]";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getSimSerialNumber();
				if (imei == null) {
					imei = tm.getDeviceId();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			imei += "\n";
			imei += Build.MANUFACTURER + " " + Build.MODEL;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Resources res = context.getResources();
		return String.format(res.getString(R.string.deviceInfoFormat), version, imei);
	}

	/**
	 * Compares the last 4 characters with ".xtd", or the last 8 with ".xtd.jpg" when withThumb is
	 * set, ignoring case, so "Plan.XTD" matches. The path must be at least that long, or substring
	 * throws.
	 */
	public static boolean isXtdFile( String path, boolean withThumb ) {
		String ext = path.substring(path.length() - 4, path.length());

		if( !withThumb ) {
			if( ext.compareToIgnoreCase(".xtd") == 0  ) {
				return true;
			}
		} else {
			ext = path.substring(path.length() - 8, path.length());
			if( ext.compareToIgnoreCase(".xtd.jpg") == 0 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every trailing copy of the character, not just one: "a//" gives "a" and "///" gives
	 * "".
	 */
	public static final String trimTrailingChar( String str, int trailing )
	{
		if( str == null ) return "";
		int len = str.length();
		if( len < 1 ) return "";
		while( len > 0 && str.charAt(len - 1) == trailing ) {
			str = str.substring(0, len - 1);
			-- len;
		}
		return str;
	}

	/**
	 * Removes every leading copy of the character: "//a" gives "a". Null and empty input give "".
	 */
	public static final String trimLeadingChar( String str, int leading )
	{
		if( str == null ) return "";
		int len = str.length();
		if( len < 1 ) return "";
		while( str.length() > 0 && str.charAt(0) == leading ) {
			str = str.substring(1);
		}
		return str;
	}
	/**
	 * Joins the parts with exactly one slash: ("/sd/", "/x") gives "/sd/x" and ("/", "x") gives
	 * "/x". An empty or null parent is returned as is, and an empty path returns parent unchanged.
	 */
	public static final String joinPath( String parent, String path )
	{
		if( isEmptyString(parent) )
			return parent;
		if( isEmptyString(path) )
			return parent;

		String result = trimTrailingChar(parent, '/') + '/';
		result += trimLeadingChar(path, '/');

		return result;
	}

	/**
	 * Joins the medium date format and the time format with one space; both formats come from the
	 * context's locale and clock settings.
	 */
	public static String formatLocalDateTime(Context ctx, Date month) {
		String sr = "";
		java.text.DateFormat df = DateFormat.getMediumDateFormat(ctx);
		sr += df.format(month);
		sr += ' ';
		df = DateFormat.getTimeFormat(ctx);
		sr += df.format(month);
		return sr;
	}

	/**
	 * The whole string must match: an optional minus, digits, and an optional fraction with at
	 * least one digit. "-12.5" and "7" pass; "12.", ".5", "+1" and "1e3" fail.
	 */
	public static final boolean isNumeric( String str ) {
		if( str == null )
			return false;
		Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
		Matcher isNum = pattern.matcher(str);
		if( !isNum.matches() )
			return false;
		return true;
	}

	/**
	 * 1024L makes the product a long, so large kb values can't overflow int. The test is strict:
	 * with kb 2, a file of exactly 2048 bytes is not larger. Directories, missing files and errors
	 * give false.
	 */
	public static final boolean isFileLargerThan(String filepath, int kb) {
		File f;
		try {
			f = new File(filepath);
			if (f.isFile()) {
				long len = f.length();
				if (len > kb * 1024L) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}
	/**
	 * Returns the result of File.renameTo, which signals most failures with false rather than with
	 * an exception.
	 */
	public static boolean renameFile( String soruce, String dest ) throws Exception {
		File f = new File(soruce);
		File target = new File(dest);

		return f.renameTo(target);
	}

	/**
	 * Tries prefix0, prefix1 and so on under root, and returns the first name (without root) that
	 * is not an existing directory. A plain file with that name still counts as free.
	 */
	public static final String uniqueDirName( String root, String prefix )
	{
		int index = 0;
		String name;
		for( ;; ) {
			name = prefix + Integer.toString(index++);
			String path = joinPath(root, name);
			File f = new File( path );
			if( !f.isDirectory() ) {
				return name;
			}
		}
	}

	/**
	 * Sets the mShowing field of the dialog's immediate superclass through reflection.
	 * getDeclaredField looks only in that one class. Any failure, such as the field being absent
	 * there, is ignored.
	 */
	public static void setDialogShowing( DialogInterface dlg, boolean value )
	{
		try {
			Field field = dlg.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dlg, value);
		} catch(Exception ex) {
		}
	}

	/**
	 * Saves into the default folder, which is Downloads under the cloud root.
	 */
	public static String downloadFile(String remoteUrl, boolean overwrite, DrawingHost host) {
		return downloadFileTo(remoteUrl, overwrite, host, null);
	}

	/**
	 * Returns the local path on success, and null on failure or at once when external storage
	 * isn't mounted. An existing file is returned untouched unless overwrite is set, in which case
	 * it is deleted first. The name is the last segment of URL.getFile, which includes any query
	 * string, so ".../b.png?x=1" is saved as "b.png?x=1".
	 */
	public static String downloadFileTo(String remoteUrl, boolean overwrite, DrawingHost host, String localDir) {
		if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			return null;
		}

		FileOutputStream output = null;
		InputStream input = null;
		HttpURLConnection con = null;
		File partial = null;
		try {
			URL url = new URL(remoteUrl);
			String remoteFileName = url.getFile();
			String filename = remoteFileName.substring(remoteFileName.lastIndexOf('/') + 1);
			if( DrawingHelper.isEmptyString(localDir) ) {
				localDir = DrawingHelper.joinPath(LocalPaths.getCloudRoot(), "Downloads");
			}
			File file = new File(localDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			String pathToFile = joinPath(localDir, filename);
			file = new File(pathToFile);

			if(file.exists() ) {
				if( !overwrite )
					return pathToFile;
				file.delete();
			}

			output = new FileOutputStream(pathToFile, false);
			// partial is set only after the output file is opened, so the catch deletes only a
			// file this call created.
			partial = file;
			// read may return 0, which writes nothing; -1 ends the loop.
			byte[] buffer = new byte[32];
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(6000);
			con.setRequestMethod("GET");
			//设置一些通用的请求属性
			con.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			con.setRequestProperty("Accept-Language", "zh-CN");
			con.setRequestProperty("Referer", remoteUrl);
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			con.setRequestProperty("Connection", "Keep-Alive");

			con.connect();
			int nRead;
			input = con.getInputStream();
			do {
				nRead = input.read(buffer);
				if (nRead > 0)
					output.write(buffer, 0, (int)nRead);
				if (nRead == -1)
					break;
			} while (true);
			output.close();
			input.close();
			con.disconnect();
			return pathToFile;
		} catch (Exception e) {
			e.printStackTrace();
			IOstreamUtil.closeIOStream(output);
			IOstreamUtil.closeIOStream(input);
			if( con != null )
				con.disconnect();
			if( partial != null )
				partial.delete();
		}
		return null;
	}

	/**
	 * The saved offset and scale are applied only when RectW and RectH equal the current bounds.
	 * For example, a view saved at 1080 by 1920 is ignored on a 1920 by 1080 surface. Missing
	 * values parse as 0 and fail that comparison unless the bounds are empty too.
	 */
	public static void applyZoomData(Node nd, ViewState viewport) {
		int rectW = parseIntSafe( nd.getValue("RectW"));
		int rectH = parseIntSafe(nd.getValue("RectH"));
		if( rectW != viewport.bounds.width() || rectH != viewport.bounds.height() ) {
			//ignore the zoom data
			return;
		}

		int x = parseIntSafe(nd.getValue("OffsetPtX"));
		int y = parseIntSafe( nd.getValue("OffsetPtY"));
		Point offset = new Point();
		offset.x = x; offset.y = y;
		viewport.setOffset(offset);
		double scale = parseDoubleSafe( nd.getValue("Scale"));
		viewport.setScale( scale );
	}
}
