/*
 * Holds a drawing model definition: its overall dimension, docking and inner polylines, a texture
 * file name and the decoded bitmap, plus three edge segments derived from the dimension. Instances
 * come from createDefault or from readFromStream, which parses a Model XML tree. loadFromFile
 * wraps readFromStream and then decodes the texture stored beside the model file. saveToStream
 * writes the same elements back as version 1.4. computeEdges must run after the dimension is set,
 * because baseLine, leftEdge and rightEdge are built only from it.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

import com.renlalio.common.Node;
import com.renlalio.common.NodeFactory;

public class ModelDefinition {
    /**
     * Both fields keep these defaults when the XML has no id or autonear element.
     */
    int id = 0;
    int autoNear = 1;
    /**
     * x is the width, centred on the origin, and y is the depth, measured downward; computeEdges
     * reads only x and y.
     */
    Vector32 dimension = new Vector32();
    String texFile = null;
    String name = null;
    ArrayList<PolygonModel> dockingPoints = new ArrayList<>();
    ArrayList<PolygonModel> innerPoints = new ArrayList<>();
    Segment baseLine = null;    //!< 脚线
    Segment leftEdge = null;    //!< 侧边
    Segment rightEdge = null;   //!< 侧边
    /**
     * Set only by loadFromFile; it stays null when texFile is empty or the bitmap cannot be
     * decoded.
     */
    Bitmap texture = null;

    ModelDefinition() {}

    /**
     * Builds a 1000 by 500 model. Its single closed docking polygon runs (-500,0), (500,0),
     * (500,-500), (-500,-500), the same rectangle that computeEdges derives from the dimension.
     */
    public static ModelDefinition createDefault() {
        ModelDefinition model = new ModelDefinition();
        model.id = 0;
        model.dimension.set(1000.0, 500.0, 0.0);
        ArrayList<Vector32> points = new ArrayList<>();
        points.add(new Vector32(-500.0, 0.0, 0.0));
        points.add(new Vector32(500.0, 0.0, 0.0));
        points.add(new Vector32(500.0, -500.0, 0.0));
        points.add(new Vector32(-500.0, -500.0, 0.0));
        PolygonModel poly = new PolygonModel(points);
        poly.setClosed(true);
        model.dockingPoints.add(poly);
        model.computeEdges();
        return model;
    }

    static ModelDefinition readFromStream(InputStream stream) {
        ModelDefinition model = new ModelDefinition();
        Node node = NodeFactory.read(stream);
        // A root other than Model yields null, and so does a version below 1.3.
        if (node.getName().equals("Model")) {
            // 不支持旧版本
            double version = DrawingHelper.parseDoubleSafe(node.getValue("version"));
            if (version < 1.3) {
                return null;
            }

            int sz = node.size();
            // Children are matched by element name. Unknown names are skipped, and a repeated
            // scalar element overwrites the earlier value.
            for (int j = 0; j < sz; j++) {
                Node son = node.getChildAt(j);

                String name = son.getName();
                if (name.equals("name")) {
                    model.name = son.getValue(null);
                    continue;
                }
                if (name.equals("texFile")) {
                    model.texFile = son.getValue(null);
                    continue;
                }
                if (name.equals("dimension")) {
                    model.dimension.x = DrawingHelper.parseDoubleSafe(son.getValue("x"));
                    model.dimension.y = DrawingHelper.parseDoubleSafe(son.getValue("y"));
                    model.dimension.z = DrawingHelper.parseDoubleSafe(son.getValue("z"));
                    continue;
                }
                if (name.equals("dockingPts")) {
                    DrawingHelper.parsePolylines(son, model.dockingPoints);
                    continue;
                }
                if (name.equals("innerPts")) {
                    DrawingHelper.parsePolylines(son, model.innerPoints);
                    continue;
                }
                if (name.equals("id")) {
                    model.id = DrawingHelper.parseIntSafe(son.getValue(null));
                    continue;
                }
                if (name.equals("autonear")) {
                    model.autoNear = DrawingHelper.parseIntSafe(son.getValue(null));
                    continue;
                }
            }

            // Edges are derived only after all children are read, so they follow the parsed
            // dimension rather than the zero default.
            model.computeEdges();
            return model;
        }
        return null;
    }

    static ModelDefinition loadFromFile(String fileName) {
        ModelDefinition newObj = null;
        // Any IOException from opening or parsing prints a trace and yields null. The stream is
        // closed before the texture is decoded.
        try (FileInputStream is = new FileInputStream(fileName)) {
            newObj = readFromStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (newObj != null && !DrawingHelper.isEmptyString(newObj.texFile)) {
            // 加载纹理位图
            String targetName = fileName.substring(0, fileName.lastIndexOf('/') + 1) + newObj.texFile;
            newObj.texture = BitmapFactory.decodeFile(targetName);
        }
        return newObj;
    }

    static void saveToStream(ModelDefinition instance, OutputStream stream, Context context) {
        // A null instance writes nothing and leaves the stream untouched.
        if (instance == null) {
            return;
        }

        try {
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(stream, "UTF-8");
            BufferedWriter writer = new BufferedWriter(outStreamWriter);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, "Model");
            // Written as 1.4, which passes the 1.3 minimum in readFromStream; the element names
            // match the ones that reader looks for.
            xmlSerializer.attribute(null, "version", "1.4");
            xmlSerializer.startTag(null, "id");
            xmlSerializer.text(String.valueOf(instance.id));
            xmlSerializer.endTag(null, "id");
            xmlSerializer.startTag(null, "name");
            // Null name and texFile are written as empty text, so both elements are always
            // present.
            xmlSerializer.text(instance.name == null ? "" : instance.name);
            xmlSerializer.endTag(null, "name");
            xmlSerializer.startTag(null, "texFile");
            xmlSerializer.text(instance.texFile == null ? "" : instance.texFile);
            xmlSerializer.endTag(null, "texFile");
            xmlSerializer.startTag(null, "dimension");
            xmlSerializer.attribute(null, "x", String.valueOf(instance.dimension.x));
            xmlSerializer.attribute(null, "y", String.valueOf(instance.dimension.y));
            xmlSerializer.attribute(null, "z", String.valueOf(instance.dimension.z));
            xmlSerializer.endTag(null, "dimension");
            xmlSerializer.startTag(null, "autonear");
            xmlSerializer.text(String.valueOf(instance.autoNear));
            xmlSerializer.endTag(null, "autonear");
            xmlSerializer.startTag(null, "dockingPts");
            DrawingHelper.serializePolylines(xmlSerializer, instance.dockingPoints);
            xmlSerializer.endTag(null, "dockingPts");
            xmlSerializer.startTag(null, "innerPts");
            DrawingHelper.serializePolylines(xmlSerializer, instance.innerPoints);
            xmlSerializer.endTag(null, "innerPts");
            xmlSerializer.endTag(null, "Model");
            xmlSerializer.endDocument();
            // Closing the BufferedWriter also closes the caller's stream. Any exception is printed
            // and swallowed, so callers get no failure signal.
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The width is split evenly about x = 0 and the sides drop by the depth. Dimension (1000, 500)
     * gives baseLine (-500,0)-(500,0), leftEdge (-500,0)-(-500,-500) and rightEdge
     * (500,0)-(500,-500).
     */
    void computeEdges() {
        baseLine = new Segment(new Vector32(-dimension.x / 2.0, 0, 0), new Vector32(dimension.x / 2.0, 0, 0));
        leftEdge = new Segment(new Vector32(-dimension.x / 2.0, 0, 0), new Vector32(-dimension.x / 2.0, -dimension.y, 0));
        rightEdge = new Segment(new Vector32(dimension.x / 2.0, 0, 0), new Vector32(dimension.x / 2.0, -dimension.y, 0));
    }
}
