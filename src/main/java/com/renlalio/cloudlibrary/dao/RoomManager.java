/*
 * Stores one customer's house record as XML: a room list in which each room holds resource entries
 * for photos and drawing files. The file is named after the customer id and sits under a
 * per-customer directory chosen by the temp flag. An instance parses that file once into a cached
 * HouseBean through getHouse. Most changing methods load that cache, edit rooms or entry statuses
 * in place, then rewrite the whole file through saveHouseBean and writeXML. Static helpers merge a
 * downloaded list, fold a temporary customer into a formal one, zip the directory, rebuild the
 * list from room directories on disk, and map room types to drawable ids and furniture data.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.drawing.DrawingHelper;
import com.renlalio.cloudlibrary.drawing.GlobalConfig;
import com.renlalio.cloudlibrary.drawing.DrawingHost;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.common.utils.FileUtil;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * All instance methods share the cached house field. Changes written by another instance, or by
 * the static methods that read and write the file directly, become visible here only after
 * getHouse(true) reloads it.
 */
public class RoomManager {

	private String customer_id;
	/**
	 * Always the customer id followed by ".roomlist.xml", and the same name the static methods
	 * build by hand, so both paths address one file.
	 */
	private String roomlist_file_name;
	private String customer_data_root;
	private boolean isTemp;
	/**
	 * Lazily loaded cache of the parsed room list. It stays null until the first getHouse call and
	 * is replaced whenever getHouse(true) runs.
	 */
	private HouseBean house;

	public RoomManager(String customer_id, boolean isTemp) {
		this.customer_id = customer_id;
		this.isTemp = isTemp;
		this.roomlist_file_name = customer_id + ".roomlist.xml";
		// The root differs between temporary and formal customers, so the same customer id with a
		// different flag points at a different file.
		this.customer_data_root = DataPathManager
				.getCustomerDataRootPath(customer_id, isTemp);
	}

	public HouseBean getHouse() {
		return getHouse(false);
	}

	public HouseBean getHouse(boolean isRefresh) {
		// Reads the file only on first use or on an explicit refresh. Later calls return the same
		// object, so callers that keep a reference see every later in-place edit.
		if (house == null || isRefresh) {
			String roomStr = FileUtil.readTextFromInput(customer_data_root,
					roomlist_file_name, null);
			house = getHouse(customer_id, roomStr);
		}
		return house;
	}

	/**
	 * Reads straight from disk on each call and never touches any instance cache.
	 */
	public static HouseBean getHouse(String customer_id, boolean isTemp) {
		String customer_data_root = DataPathManager.getCustomerDataRootPath(
				customer_id, isTemp);
		String roomStr = FileUtil.readTextFromInput(customer_data_root,
				customer_id + ".roomlist.xml", null);
		return getHouse(customer_id, roomStr);
	}

	public String getCustomer_id() {
		return this.customer_id;
	}

	public boolean isTemp() {
		return this.isTemp;
	}

	/**
	 * 解析房屋的房间列表xml
	 * 
	 * @param customer_id
	 * @param xmlStr
	 * @return
	 */
	public static HouseBean getHouse(String customer_id, String xmlStr) {
		// Defaults apply when the text is empty or has no room_list element: version "0", empty
		// create time, and the caller's customer id.
		HouseBean house = new HouseBean();
		house.customer_id = customer_id;
		house.version = "0";
		house.create_time = "";
		if (!TextUtils.isEmpty(xmlStr)) {
			List<RoomBean> roomList = null;
			RoomBean room = null;
			List<RoomResourceBean> resourceList = null;
			RoomResourceBean file = null;
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(xmlStr));
				int eventType = xpp.getEventType();
				// A single pass over pull events keeps at most one open room and one open resource
				// list. Rooms join roomList at their end tag, and the list is assigned to the
				// house only at the closing room_list tag.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if ("room_list".equals(xpp.getName())) {
							roomList = new ArrayList<RoomBean>();
							// getAttributeValue returns null for a missing attribute, so a
							// room_list element without customer_id overwrites the caller's id
							// with null.
							house.customer_id = xpp.getAttributeValue(null,
									"customer_id");
							// A missing version attribute falls back to "0", the same default
							// writeXML uses.
							house.version = xpp.getAttributeValue(null,
									"version") == null ? "0" : xpp
									.getAttributeValue(null, "version");
							house.create_time = xpp.getAttributeValue(null,
									"create_time");
						} else if ("report".equals(xpp.getName())) {
							house.measureReport = xpp.nextText();
						} else if ("room".equals(xpp.getName())) {
							room = new RoomBean();
						} else if ("room_id".equals(xpp.getName())) {
							// Child elements read before any room start tag are dropped by this
							// null check.
							if (room != null) {
								room.room_id = xpp.nextText();
							}
						} else if ("room_name".equals(xpp.getName())) {
							if (room != null) {
								room.room_name = xpp.nextText();
							}
						} else if ("room_type".equals(xpp.getName())) {
							if (room != null) {
								room.room_type = xpp.nextText();
							}
						} else if ("room_style".equals(xpp.getName())) {
							if (room != null) {
								room.room_style = xpp.nextText();
							}
						} else if ("created_by".equals(xpp.getName())) {
							if (room != null) {
								room.created_by = xpp.nextText();
							}
						} else if ("update_time".equals(xpp.getName())) {
							if (room != null) {
								room.update_time = xpp.nextText();
							}
						} else if ("room_status".equals(xpp.getName())) {
							if (room != null) {
								room.setRoom_status(xpp.nextText());
							}
						} else if ("resource".equals(xpp.getName())) {
							resourceList = new ArrayList<RoomResourceBean>();
						} else if ("file".equals(xpp.getName())) {
							file = new RoomResourceBean();
							file.setType(xpp.getAttributeValue(null, "type"));
							file.setMd5(xpp.getAttributeValue(null, "md5"));
							file.setUpdate_time(xpp.getAttributeValue(null,
									"update_time"));
							file.setStatus(xpp.getAttributeValue(null, "status"));
							// nextText consumes the text and leaves the parser on this file's end
							// tag, so the entry is added to the list here at its start tag.
							file.setPath(xpp.nextText());
							resourceList.add(file);
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						if ("room_list".equals(xpp.getName())
								&& roomList != null) {
							house.roomList = roomList;
						} else if ("room".equals(xpp.getName()) && room != null) {
							roomList.add(room);
							room = null;
						} else if ("file".equals(xpp.getName()) && file != null
								&& resourceList != null) {
							file = null;
						} else if ("resource".equals(xpp.getName())
								&& resourceList != null) {
							// Attaches the collected entries to the currently open room. A
							// resource element outside a room makes this throw, which the catch
							// below absorbs.
							room.resource = resourceList;
							resourceList = null;
						}
					}
					eventType = xpp.next();
				}
			} catch (Exception e) {
				LogUtil.d("lpf", e.getMessage());
			}
		}
		return house;
	}

	/**
	 * Writes the cached house back to the same file it was read from.
	 */
	public void saveHouseBean() {
		File xmlFile = new File(customer_data_root, roomlist_file_name);
		saveHouseBean(xmlFile.getAbsolutePath(), house);
	}

	/**
	 * 保存户型列表
	 * 
	 * @param houseXmlPath
	 * @param house
	 */
	public static void saveHouseBean(String houseXmlPath, HouseBean house) {
		try {
			File xmlFile = new File(houseXmlPath);
			// Creates the customer directory on first save, so saving works before any file
			// exists.
			if (!xmlFile.getParentFile().exists()) {
				xmlFile.getParentFile().mkdirs();
			}
			FileOutputStream outStream = new FileOutputStream(xmlFile);
			try {
				OutputStreamWriter outStreamWriter = new OutputStreamWriter(
						outStream, "UTF-8");
				BufferedWriter writer = new BufferedWriter(outStreamWriter);
				writeXML(house, writer);
				writer.flush();
				writer.close();
			} finally {
				outStream.close();
			}
		} catch (Exception e) {
			System.out.println("保存房型room-list异常"
					+ e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Emits the same element and attribute names that getHouse parses, so a saved file reads back
	 * into an equivalent house. Null strings become "" except created_by and room_status, which
	 * become "0".
	 */
	private static void writeXML(HouseBean house, BufferedWriter writer)
			throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("utf-8", true);
		serializer.startTag(null, "room_list");
		serializer.attribute(null, "customer_id", house.customer_id);
		serializer.attribute(null, "version", house.version == null ? "0"
				: house.version);
		serializer.attribute(null, "create_time", house.create_time);
		serializer.startTag(null, "report");
		serializer.text(house.measureReport == null ? "" : house.measureReport);
		serializer.endTag(null, "report");
		if (house == null || house.roomList == null || house.roomList.size() <= 0) {

		} else {
			for (RoomBean room : house.roomList) {
				serializer.startTag(null, "room");
				serializer.startTag(null, "room_id");
				serializer.text(room.room_id == null ? "" : room.room_id);
				serializer.endTag(null, "room_id");
				serializer.startTag(null, "room_name");
				serializer.text(room.room_name == null ? "" : room.room_name);
				serializer.endTag(null, "room_name");
				serializer.startTag(null, "room_type");
				serializer.text(room.room_type == null ? "" : room.room_type);
				serializer.endTag(null, "room_type");
				serializer.startTag(null, "room_style");
				serializer.text(room.room_style == null ? "" : room.room_style);
				serializer.endTag(null, "room_style");
				serializer.startTag(null, "created_by");
				serializer.text(room.created_by == null ? "0" : room.created_by);
				serializer.endTag(null, "created_by");
				serializer.startTag(null, "update_time");
				serializer.text(room.update_time == null ? "" : room.update_time);
				serializer.endTag(null, "update_time");
				serializer.startTag(null, "room_status");
				serializer.text(room.getRoom_status() == null ? "0"
						: room.getRoom_status());
				serializer.endTag(null, "room_status");
				// The resource element is written for every room, even one with no entries.
				serializer.startTag(null, "resource");
				if (room.resource != null && room.resource.size() > 0) {
					for (RoomResourceBean file : room.resource) {
						serializer.startTag(null, "file");
						serializer.attribute(null, "type", file.getType() == null ? ""
								: file.getType());
						serializer.attribute(null, "md5", file.getMd5() == null ? ""
								: file.getMd5());
						serializer.attribute(null, "update_time",
								file.getUpdate_time() == null ? "" : file.getUpdate_time());
						serializer.attribute(null, "status", file.getStatus() == null ? ""
								: file.getStatus());
						serializer.text(file.getPath());
						serializer.endTag(null, "file");
					}
				}
				serializer.endTag(null, "resource");
				serializer.endTag(null, "room");
			}
		}
		serializer.endTag(null, "room_list");
		serializer.endDocument();
	}

	/**
	 * 获取有效的房间列表
	 * 
	 * @return
	 */
	public List<RoomBean> getValidRooms() {
		// Keeps rooms whose status is "0" and whose type is not "80". The rooms are returned by
		// reference from the cache.
		getHouse();
		List<RoomBean> roomBeanList = new ArrayList<RoomBean>();
		if (house.roomList != null) {
			for (RoomBean rb : getHouse().roomList) {
				if ("0".equals(rb.getRoom_status())) {// 0表示未删除
					if (!"80".equals(rb.room_type)) {// 80室外测量
						roomBeanList.add(rb);
					}
				}
			}
		}
		return roomBeanList;
	}

	/**
	 * 删除房间
	 * 
	 * @param deletedRoom
	 */
	public void deleteRoom(RoomBean deletedRoom) {
		// Soft delete: the room stays in the list with status "1", and only its entries' statuses
		// change. Only the first room with a matching id is touched, and the file is saved even
		// when nothing matched. Every room before the match must have a non-null room_id.
		getHouse();
		RoomBean room;
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if (room.room_id.equals(deletedRoom.room_id)) {
					room.setRoom_status("1");
					List<RoomResourceBean> resourceList = room.resource;
					if (resourceList != null && resourceList.size() > 0) {
						for (Iterator<RoomResourceBean> iterator2 = resourceList
								.iterator(); iterator2.hasNext();) {
							RoomResourceBean resourcefile = iterator2
									.next();
							// Entries that are neither uploaded nor status "3" keep their current
							// status.
							if (resourcefile.isUploaded()) {// 已经上传过的照片设置为已删除
								resourcefile.setStatus("5");
							} else if ("3".equals(resourcefile.getStatus())) {
								resourcefile.setStatus("4");
							}
						}
					}
					break;
				}
			}
		}
		saveHouseBean();
	}

	/**
	 * 检查当前房间是否能删除,已经上传过相片的房间不能删除
	 * 
	 * @param room
	 * @return
	 */
	public static boolean canDelRoom(RoomBean room) {
		// A room with no resource list, or with an empty one, counts as deletable.
		if (room.resource != null) {
			for (RoomResourceBean nf : room.resource) {
				if (nf.isUploaded()) {
					return false;
				}
			}
			return true;
		} else
			return true;
	}

	/**
	 * 添加房间
	 * 
	 * @param addedRoom
	 */
	public void addRoom(RoomBean addedRoom) {
		// Appends without checking for a room with the same id, then saves immediately.
		getHouse();
		if (house.roomList == null) {
			house.roomList = new ArrayList<RoomBean>();
		}
		house.roomList.add(addedRoom);
		saveHouseBean();
	}

	/**
	 * 删除房间照片
	 * 
	 * @param filePath
	 */
	public void deleteRoomResourceBean(String filePath) {
		// In each room only the first entry matching the path is marked, but every room is
		// searched. So a path present in two rooms is marked in both. Status "3" becomes "4" and
		// any other status becomes "5".
		RoomBean room;
		RoomResourceBean resourcefile;
		getHouse();
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if (room.resource != null && room.resource.size() > 0) {
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						resourcefile = iterator2.next();
						if (resourcefile.isEquals(filePath)) {
							if ("3".equals(resourcefile.getStatus())) {
								resourcefile.setStatus("4");
							} else {// 其他状态的照片设置为5
								resourcefile.setStatus("5");
							}
							break;
						}
					}
				}
			}
			saveHouseBean();
		}
	}

	/**
	 * 检查是否有未上传的照片
	 * 
	 * @return
	 */
	public boolean checkUnuploadPhoto() {
		RoomBean room;
		RoomResourceBean resourcefile;
		getHouse();
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if (room.resource != null && room.resource.size() > 0) {
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						resourcefile = iterator2.next();
						if ("3".equals(resourcefile.getStatus())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 是否删除所有的房间
	 * 
	 * @return
	 */
	public boolean checkDelAll() {
		RoomBean room;
		getHouse();
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if ("0".equals(room.getRoom_status())) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * 更新房间照片状态
	 * 
	 * @param photopath
	 * @param status
	 */
	public void setPhotoStatus(String photopath, String status) {
		RoomBean room;
		RoomResourceBean resourceFile;
		getHouse();
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if (room.resource != null && room.resource.size() > 0) {
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						resourceFile = iterator2.next();
						if (resourceFile.isEquals(photopath)) {
							resourceFile.setStatus(status);
							saveHouseBean();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 更新版本号
	 * 
	 * @param version
	 */
	public void updateVersion(String version) {
		getHouse();
		house.version = version;
		saveHouseBean();
	}

	/**
	 * 获取版本号
	 */
	public String getVersion() {
		getHouse();
		return house.version.replace("\n", "");
	}

	/**
	 * 判断照片是否已经上传
	 * 
	 * @param filepath
	 * @return
	 */
	public boolean isPhotoUploaded(String filepath) {
		RoomBean room;
		RoomResourceBean resourceFile;
		getHouse();
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if (room.resource != null && room.resource.size() > 0) {
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						resourceFile = iterator2.next();
						if (resourceFile.isEquals(filepath)
								&& resourceFile.isUploaded()) {// 必须是上传了才算
							return true;
						}
					}
				}

			}
		}
		return false;
	}

	/**
	 * 当前房间id 是否上传了 指定的照片
	 * 
	 * @param roomid
	 * @param path
	 * @return
	 */
	public boolean isUploadedByPhotoName(String roomid, String path) {
		RoomBean room = getRoomByRoomId(roomid);
		if (room != null) {
			if (room.resource != null && room.resource.size() > 0) {
				for (Iterator<RoomResourceBean> iterator2 = room.resource
						.iterator(); iterator2.hasNext();) {
					RoomResourceBean resourceFile = iterator2
							.next();
					if (resourceFile.isEquals(path)
							&& resourceFile.isUploaded()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 向房间添加照片
	 * 
	 * @param room
	 * @param filepath
	 * @param draw
	 * @return
	 */
	public boolean addFile2Room(RoomBean room, String filepath, boolean draw) {
		boolean added = false;
		if (room.resource == null) {
			room.resource = new ArrayList<RoomResourceBean>();
		}
		if (!thisRoomExistPhoto(room, filepath, draw)) {
			RoomResourceBean resourceFile = new RoomResourceBean();
			if (DrawingHelper.isXtdFile(filepath, false)) {
				resourceFile.setType("1");
			} else {
				resourceFile.setType("4");
			}
			resourceFile.setPath(filepath);
			if (draw) {
				// The drawing file goes to index 0 so that thisRoomExistPhoto's front-position
				// check holds on later calls.
				room.resource.add(0, resourceFile);
				resourceFile.setStatus("0");// 标绘图放在首位,状态为0
			} else {
				room.resource.add(resourceFile);
				resourceFile.setStatus("3");// 新增照片，默认为未上传
			}
			updateRoom(room);// 更新房间
			added = true;
		}
		return added;
	}

	/**
	 * 更新房间
	 * 
	 * @param updatedRoom
	 */
	public void updateRoom(RoomBean updatedRoom) {
		getHouse();
		if (house.roomList != null && house.roomList.size() > 0) {
			for (RoomBean room : house.roomList) {
				if (room.room_id.equals(updatedRoom.room_id)) {
					room.room_name = updatedRoom.room_name;
					room.room_type = updatedRoom.room_type;
					room.room_style = updatedRoom.room_style;
					room.created_by = updatedRoom.created_by;
					room.update_time = updatedRoom.update_time;
					room.resource = updatedRoom.resource;
					room.setRoom_status("0");// 把状态再重新改成未删除
					break;
				}
			}
			saveHouseBean();
		}
	}

	/**
	 * 当前房间是否存在这张照片
	 * 
	 * @param room
	 * @param filepath
	 * @param draw
	 * @return
	 */
	public boolean thisRoomExistPhoto(RoomBean room, String filepath,
			boolean draw) {
		boolean bool = false;
		RoomResourceBean resourceFile;
		if (room != null) {
			if (room.resource != null && room.resource.size() > 0) {
				List<RoomResourceBean> toDel = new ArrayList<RoomResourceBean>();// 存放要删除的resourcefile
				for (int k = 0; k < room.resource.size(); k++) {
					resourceFile = room.resource.get(k);
					if (resourceFile.isEquals(filepath)) {
						bool = true;
						if (draw && room.resource.indexOf(resourceFile) > 0)// 如果标绘的不在第一张，删除
						{
							bool = false;// 返回false表示已从列表中剔除
							toDel.add(resourceFile);
						} else if (resourceFile.isDelete()) {
							// 删除标志，所以把这种文件从列表中剔除
							bool = false;// 返回false表示已从列表中剔除
							toDel.add(resourceFile);
						}
						break;
					}
				}
				if (toDel.size() > 0) {
					room.resource.removeAll(toDel);
				}
			}
		}
		return bool;
	}

	/**
	 * 返回所有房间的照片个数信息
	 * 
	 * @return int[0]表示照片总数，int[1]表示上传了多少照片
	 */
	public int[] getPhotoSummary() {
		int[] summary;
		RoomBean room;
		RoomResourceBean resourceFile;
		getHouse();
		if (house.roomList == null || house.roomList.size() == 0) {
			summary = new int[] { 0, 0 };
		} else {
			int sum = 0;
			int up = 0;
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if ("0".equals(room.getRoom_status())) {// 删除的不统计
					if (room.resource != null && room.resource.size() > 0) {
						for (Iterator<RoomResourceBean> iterator2 = room.resource
								.iterator(); iterator2.hasNext();) {
							resourceFile = iterator2.next();
							if (!resourceFile.isDelete()) {
								sum++;
								if (resourceFile.isUploaded()) {// 上传状态且不为已删除的照片为已上传
									up++;
								}
							}
						}
					}
				}
			}
			summary = new int[] { sum, up };
		}
		return summary;
	}

	/**
	 * 返回指定房间的照片统计信息
	 * 
	 * @param room
	 * @return int[0]表示照片总数，int[1]表示上传了多少照片
	 */
	public int[] getPhotoSummary(RoomBean room) {
		int sum = 0;
		int up = 0;
		RoomResourceBean resourceFile;
		if (room != null) {
			if ("0".equals(room.getRoom_status())) {// 删除的不统计
				if (room.resource != null && room.resource.size() > 0) {
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						resourceFile = iterator2.next();
						if (!resourceFile.isDelete()) {
							sum++;
							if (resourceFile.isUploaded()) {// 上传状态且不为已删除的照片为已上传
								up++;
							}
						}
					}
				}
			}
		}
		return new int[] { sum, up };
	}

	/**
	 * An unknown id gives {0, 0}, the same as an empty house. Callers cannot tell the two cases
	 * apart.
	 */
	public int[] getPhotoSummary(String roomId) {
		RoomBean room;
		getHouse();
		if (house.roomList == null || house.roomList.size() == 0) {
			return new int[] { 0, 0 };
		}
		for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
				.hasNext();) {
			room = iterator.next();
			if (roomId.equals(room.room_id)) {
				return getPhotoSummary(room);
			}
		}
		return new int[] { 0, 0 };
	}

	/**
	 * 获取房间最后一张未删除的照片
	 * 
	 * @param room
	 * @return
	 */
	public static String getLastModifyPhoto(RoomBean room) {
		int i;
		String lastModifyPhoto = "";
		RoomResourceBean nf;
		for (i = room.resource.size() - 1; i >= 0; i--) {
			nf = room.resource.get(i);
			if (!nf.isDelete()) {
				lastModifyPhoto = nf.getPath();
				if (DrawingHelper.isXtdFile(lastModifyPhoto, false)) {
					// 标绘文件使用对应的.xtd.jpg图片
					lastModifyPhoto += ".jpg";
				}
				break;
			}
		}
		return lastModifyPhoto;
	}

	/**
	 * 给出相应的默认图片
	 * 
	 * @param room_type
	 * @return
	 */
	public static int getDefaultImageId(String room_type) {
		int default_img_res_id;
		if (!TextUtils.isEmpty(room_type)) {
			if (room_type.equals("65")) {// 主人房
				default_img_res_id = R.drawable.zhurenfang;
			} else if (room_type.equals("66")) {// 客卧
				default_img_res_id = R.drawable.kewofang;
			} else if (room_type.equals("67")) {// 次卧
				default_img_res_id = R.drawable.ertongfang;
			} else if (room_type.equals("68")) {// 书房
				default_img_res_id = R.drawable.shufang;
			} else if (room_type.equals("69")) {// 餐厅
				default_img_res_id = R.drawable.kecanting;
			} else if (room_type.equals("70")) {// 卫生间
				default_img_res_id = R.drawable.yimaojian;
			} else if (room_type.equals("71")) {// 厨房
				default_img_res_id = R.drawable.chufang;
			} else {// 其他情况
				default_img_res_id = R.drawable.zhurenfang;
			}
		} else {
			default_img_res_id = R.drawable.zhurenfang;
		}
		return default_img_res_id;
	}

	/**
	 * 房间详细图片
	 * 
	 * @param room_type
	 * @return
	 */
	public static int getRoomDetailImageId(String room_type) {
		int default_img_res_id;
		if (!TextUtils.isEmpty(room_type)) {
			if (room_type.equals("65")) {// 主人房
				default_img_res_id = R.drawable.room_deital_zhu;
			} else if (room_type.equals("66")) {// 客卧
				default_img_res_id = R.drawable.room_deital_ke;
			} else if (room_type.equals("67")) {// 次卧
				default_img_res_id = R.drawable.room_deital_tong;
			} else if (room_type.equals("68")) {// 书房
				default_img_res_id = R.drawable.room_deital_shu;
			} else if (room_type.equals("69")) {// 餐厅
				default_img_res_id = R.drawable.room_deital_ting;
			} else if (room_type.equals("70")) {// 卫生间
				default_img_res_id = R.drawable.room_deital_mao;
			} else if (room_type.equals("71")) {// 厨房
				default_img_res_id = R.drawable.room_deital_chu;
			} else if (room_type.equals("73")) {// 其他
				default_img_res_id = R.drawable.room_deital_qi;
			} else {// 其他情况
				default_img_res_id = R.drawable.room_deital_qi;
			}
		} else {
			default_img_res_id = R.drawable.room_deital_zhu;
		}
		return default_img_res_id;
	}

	/***************** 下载 start ********************/
	public String getOldVersion() {
		String ver = FileUtil.readTextFromInput(customer_data_root,
				"ver.property", null);
		if (TextUtils.isEmpty(ver)) {
			ver = "0";
		}
		return ver;
	}

	/**
	 * Merges the downloaded list file into the cached house. Entries with status "2" are dropped
	 * from the download first, and bare file names get a room-directory prefix. Rooms already
	 * present locally gain only the entries they lack. Unknown rooms are appended whole. The
	 * downloaded version then replaces the local one and the file is saved.
	 */
	public void mergeDownloadHouseBeanTolocal() {
		String downloadXmlPath = customer_data_root + File.separator
				+ customer_id + ".list.xml";
		String xmlStr = FileUtil.readTextFromInput(downloadXmlPath);
		RoomBean roomBean;
		List<RoomResourceBean> toDelFiles;
		List<RoomResourceBean> temp;
		HouseBean downlowdHouse = getHouse(customer_id, xmlStr);
		if (downlowdHouse.roomList != null && downlowdHouse.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = downlowdHouse.roomList
					.iterator(); iterator.hasNext();) {
				roomBean = iterator.next();
				if (roomBean.resource != null && roomBean.resource.size() > 0) {
					toDelFiles = new ArrayList<RoomResourceBean>();
					temp = roomBean.resource;
					for (Iterator<RoomResourceBean> iterator2 = temp.iterator(); iterator2
							.hasNext();) {
						RoomResourceBean roomResourceBean = iterator2
								.next();
						if ("2".equals(roomResourceBean.getStatus())) {
							toDelFiles.add(roomResourceBean);
						} else if (!roomResourceBean.getPath().contains("/")) {
							roomResourceBean.setPath(File.separator
									+ roomBean.room_id + File.separator
									+ roomResourceBean.getPath());
						}
					}
					if (toDelFiles.size() > 0) {
						roomBean.resource.removeAll(toDelFiles);
					}
				}
			}
		}
		getHouse();
		if (house.roomList == null || house.roomList.size() == 0) {
			house.roomList = new ArrayList<RoomBean>();
		}
		if (downlowdHouse.roomList != null && downlowdHouse.roomList.size() > 0) {
			RoomBean downloadRoom;
			RoomResourceBean resourceFile;
			for (Iterator<RoomBean> iterator = downlowdHouse.roomList
					.iterator(); iterator.hasNext();) {
				downloadRoom = iterator.next();
				RoomBean loacalRoom = findRoomById(
						house.roomList, downloadRoom);
				if (loacalRoom != null) {
					if (downloadRoom.resource != null
							&& downloadRoom.resource.size() > 0) {
						for (Iterator<RoomResourceBean> iterator2 = downloadRoom.resource
								.iterator(); iterator2.hasNext();) {
							resourceFile = iterator2.next();
							// The check compares by absolute path, and a matching local room must
							// already have a resource list for the add to succeed.
							if (!isExistFileInRoom(loacalRoom, new File(
									resourceFile.getPath()))) {
								loacalRoom.resource.add(resourceFile);
							}
						}
					}
				} else {
					house.roomList.add(downloadRoom);
				}
			}

		}
		house.version = downlowdHouse.version;
		saveHouseBean();
	}

	/**
	 * Adds an entry with status "3" for each .png, .jpg or .xtd file in the room directory that
	 * the room does not already reference. It returns the running photo counter increased by the
	 * number added.
	 */
	private static int recoveryRoom(RoomBean room, File file,
			int recoverPhotoNum) {
		File[] fileArr;
		RoomResourceBean resourceBean;
		if (file.exists()) {
			fileArr = listFiles(file);
			if (fileArr != null && fileArr.length > 0) {
				if (room.resource == null) {
					room.resource = new ArrayList<RoomResourceBean>();
				}
				if (fileArr != null) {
					String customerDataRoot = file.getParentFile()
							.getAbsolutePath();
					for (File f : fileArr) {
						String filePath = f.getAbsolutePath();
						if (!isExistFileInRoom(room, f)) {
							recoverPhotoNum++;
							resourceBean = new RoomResourceBean();
							if (DrawingHelper.isXtdFile(filePath, false)) {
								resourceBean.setType("1");
							} else {
								resourceBean.setType("4");
							}
							// Strips the customer root, the parent of the room directory. For
							// example, root R with file R/r1/p.jpg is stored as "/r1/p.jpg", the
							// same relative form the download merge produces.
							resourceBean.setPath(filePath.replace(
									customerDataRoot, ""));
							resourceBean.setStatus("3");
							if (room.resource == null) {
								room.resource = new ArrayList<RoomResourceBean>();
							}
							room.resource.add(resourceBean);
						}
					}
				}
			}
		}
		return recoverPhotoNum;
	}

	/**
	 * Reads both houses from disk, so this instance's cache is neither used nor updated. Every
	 * temp room is appended to the formal list without checking for duplicate ids. Entries not
	 * flagged deleted are reset to status "3" so they upload again under the formal customer.
	 */
	public void mergeTempCustomerToFormalCustomer(String tempCustomerid,
			String formalCustomerId) {
		HouseBean tempHouseBean = getHouse(tempCustomerid, true);
		HouseBean formalHouseBean = getHouse(formalCustomerId, false);
		if (formalHouseBean.roomList == null
				|| formalHouseBean.roomList.size() == 0) {
			formalHouseBean.roomList = new ArrayList<RoomBean>();
		}
		String tempCustomerPath = DataPathManager.getCustomerDataRootPath(
				tempCustomerid, true);
		String formlCustomerPath = DataPathManager.getCustomerDataRootPath(
				formalCustomerId, false);
		if (tempHouseBean.roomList != null && tempHouseBean.roomList.size() > 0) {
			RoomResourceBean resourceFile;
			for (Iterator<RoomBean> iterator = tempHouseBean.roomList.iterator(); iterator
					.hasNext();) {
				RoomBean room = iterator.next();
				if (room.resource != null && room.resource.size() > 0) {
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						resourceFile = iterator2.next();
						if (!resourceFile.isDelete()) {// 把未删除的文件都设置成为待上传
							resourceFile.setStatus("3");
						}
						// Only absolute paths under the data root are rewritten. Removing the temp
						// customer's root leaves a path relative to a customer directory.
						if (resourceFile.getPath().startsWith(
								DataPathManager.getRootPath())) {
							resourceFile.setPath(resourceFile.getPath()
									.replace(tempCustomerPath, ""));
						}
					}
				}
				formalHouseBean.roomList.add(room);
			}
		}
		saveHouseBean(formlCustomerPath + "/" + formalCustomerId
				+ ".roomlist.xml", formalHouseBean);
	}

	/**
	 * Linear search by room_id that returns the first match or null. The list must be non-null and
	 * every room checked must have a non-null id.
	 */
	public static RoomBean findRoomById(List<RoomBean> rs,
			RoomBean room) {
		if (rs.size() > 0) {
			for (int i = 0; i < rs.size(); i++) {
				if (rs.get(i).room_id.equals(room.room_id)) {
					return rs.get(i);
				}
			}
		}
		return null;
	}

	public static boolean isExistFileInRoom(RoomBean room, File file) {
		if (room.resource != null && room.resource.size() > 0) {
			for (RoomResourceBean resourceFile : room.resource) {
				if (resourceFile.isEquals(file.getAbsolutePath())) {
					return true;
				}
			}
		}
		return false;
	}

	/***************** 下载 end ********************/ 
	
	/**
	 * 获取新的房间名字
	 * @param type
	 * @return
	 */
	public String getNewRoomName(String type) {
		getHouse();
		return getNewRoomName(house.roomList, type);
	}
	
	/**
	 * Returns the type unchanged when no room's style equals it. Otherwise it tries "type.N",
	 * starting N at that count and raising it until no room name matches. For example, with two
	 * rooms of style "Bed" and a name "Bed.2" already in use, the result is "Bed.3".
	 */
	public static String getNewRoomName(List<RoomBean> roomList, String type) {
		if (roomList != null && roomList.size() != 0) {
			int size = getRoomTypeTotal(roomList, type);
			if (size != 0) {
				String tempName = new StringBuffer(type).append(".")
						.append(size).toString();
				while (RoomManager.existName(roomList, tempName)) {
					size++;
					tempName = new StringBuffer(type).append(".").append(size)
							.toString();
				}
				type = tempName;
			}
		}
		return type;
	}

	public static int getRoomTypeTotal(List<RoomBean> roomList, String type) {
		int size = 0;
		if (roomList == null || roomList.size() == 0) {
			size = 0;
		} else {
			for (RoomBean room : roomList) {
				// The count compares against room_style, while existName compares against
				// room_name.
				if (type.equals(room.room_style)) {
					size++;
				}
			}
		}
		return size;
	}

	public static boolean existName(List<RoomBean> roomList, String name) {
		boolean found = false;
		for (RoomBean room : roomList) {
			if (name.equals(room.room_name)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * 备份房屋数据
	 * 
	 * @param customer_id
	 * @param isTemp
	 * @param isCancel
	 * @return boolean true 已生成备份文件，false 没有可备份的文件
	 * @throws IOException
	 */
	public static boolean backupHouseData(String customer_id, boolean isTemp,
			StringBuilder isCancel) throws IOException {
		String customer_data_root = DataPathManager.getCustomerDataRootPath(
				customer_id, isTemp);
		File srcFile = new File(customer_data_root);
		// Held in a HashSet, so the order in which entries are written to the archive is not
		// defined.
		Collection<File> files = new HashSet<File>();
		File[] srcFileArr = srcFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return (!(pathname.getName().toLowerCase().endsWith("zip"))
						&& !(pathname.getName().toLowerCase().endsWith("thumb")) && !(pathname
						.getName().toLowerCase().endsWith("roomlist.xml")));

			}
		});
		if (srcFileArr == null) {
			return false;
		}
		files.addAll(Arrays.asList(srcFileArr));
		String des = customer_data_root + File.separator + customer_id + ".zip";
		File destFile = new File(des);
		if (files.size() > 0) {
			if (destFile.getParentFile() != null
					&& !destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			ZipOutputStream zipout = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(destFile),
							1048576));
			boolean finished = false;
			try {
				for (File f : files) {
					// Cancellation is checked only between entries, when the builder's text starts
					// with "cancel". A cancelled run still returns true and keeps the partial
					// archive.
					if (isCancel.indexOf("cancel") == 0) {
						break;// 如果备份取消，则跳出循环
					} else {// 说明不是备份取消，则要一直进行到备份完成
						ZipUtil.zipFileExcludeFile(f, zipout, "", null);
					}
				}
				finished = true;
			} finally {
				zipout.close();
				// The archive is deleted only when an exception leaves the loop early.
				if (!finished) {
					destFile.delete();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 恢复房屋数据
	 * 
	 * @param customer_id
	 * @param isTemp
	 * @return
	 */
	public static int[] recoveryHouseData(final String customer_id,
			final boolean isTemp) {
		int recoverRoomNum = 0, recoverPhotoNum = 0;
		HouseBean house = getHouse(customer_id, isTemp);
		String customer_data_root = DataPathManager
				.getCustomerDataRootPath(customer_id, isTemp);
		File fileDir = new File(customer_data_root);
		// 1。 先找出磁盘上所有的房间目录，如果roomlist中没存在
		// 则恢复这些room并把图片全部恢复
		if (fileDir.exists()) {
			File[] fileArr = fileDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}

			});
			if (fileArr != null && fileArr.length > 0) {
				if (house.roomList == null) {
					house.roomList = new ArrayList<RoomBean>();
				}
				// Duplicates are removed first so that phase one's existence checks and the later
				// status resets see one entry per path.
				uniqueRoomResoure(house);
				for (File file : fileArr) {
					RoomBean room_at_disk = new RoomBean();
					// The directory name is the room id, which is how a room directory on disk is
					// matched to a listed room.
					room_at_disk.room_id = file.getName();
					room_at_disk.room_type = "73";
					room_at_disk.room_style = "0";
					room_at_disk.room_name = "未命名";
					RoomBean result = findRoomById(
							house.roomList, room_at_disk);
					if (result != null) {
						recoverPhotoNum = recoveryRoom(result, file,
								recoverPhotoNum);
					} else {
						house.roomList.add(room_at_disk);
						recoverRoomNum++;
						recoverPhotoNum = recoveryRoom(room_at_disk, file,
								recoverPhotoNum);
					}
				}
			}
		}
		// 2。 再以roomlist为参照检查文件，磁盘上存在的照片按需恢复为待上传，
		// 不存在或为空的则删掉该resourceFile
		RoomBean room;
		RoomResourceBean resourceFile;
		File file;
		List<RoomResourceBean> toDelFiles;
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if ("1".equals(room.getRoom_status())) {
					room.setRoom_status("0");
					recoverRoomNum++;
				}
				if (room.resource != null && room.resource.size() > 0) {
					toDelFiles = new ArrayList<RoomResourceBean>();
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						resourceFile = iterator2.next();
						// Each stored path is resolved against the same customer and temp flag
						// used for the directory scan.
						file = new File(DataPathManager.getPhotoFullPath(
								resourceFile.getPath(), customer_id, isTemp));
						// Missing and zero-length files lose their entries. A file that does not
						// exist also reports length 0, so delete is then called on it too, which
						// is harmless.
						if (!file.exists() || file.length() == 0) {
							toDelFiles.add(resourceFile);
							if (file.length() == 0) {
								file.delete();
							}
						} else {
							if (resourceFile.isDelete()
									|| resourceFile.isUploaded()) {// 已删除或已上传的照片恢复为待上传
								resourceFile.setStatus("3");
								recoverPhotoNum++;
							}
						}
					}
					if (toDelFiles.size() > 0) {
						room.resource.removeAll(toDelFiles);
					}
				}
			}
			// Saved only when the house has at least one room. With none, the counts are returned
			// and the file is left untouched.
			saveHouseBean(customer_data_root + "/" + customer_id
					+ ".roomlist.xml", house);
		}
		return new int[] { recoverRoomNum, recoverPhotoNum };
	}

	/**
	 * 去除房间中路径重复的资源文件
	 * 
	 * @param house
	 */
	private static void uniqueRoomResoure(HouseBean house) {
		RoomBean room;
		List<RoomResourceBean> temp;
		boolean hasExist;
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if (room.resource != null && room.resource.size() > 0) {
					temp = new ArrayList<RoomResourceBean>();
					for (Iterator<RoomResourceBean> iterator2 = room.resource
							.iterator(); iterator2.hasNext();) {
						RoomResourceBean resource = iterator2.next();
						hasExist = false;
						for (Iterator<RoomResourceBean> iterator3 = temp
								.iterator(); iterator3.hasNext();) {
							RoomResourceBean bean = iterator3.next();
							if (bean.isEquals(resource.getPath())) {
								hasExist = true;
								break;
							}
						}
						if (!hasExist) {
							temp.add(resource);
						}
					}
					room.resource = temp;
				}
			}
		}
	}

	/**
	 * 返回指定房间中未删除的非标绘照片文件列表
	 * 
	 * @param room
	 * @return
	 */
	public List<File> getAvaliableFiles(RoomBean room) {
		List<File> tempFIles = new ArrayList<File>();
		if (room.resource != null && room.resource.size() > 0) {
			for (RoomResourceBean nf : room.resource) {
				if (!nf.isDelete() && !DrawingHelper.isXtdFile(nf.getPath(), false)
						&& !DrawingHelper.isXtdFile(nf.getPath(), true))// 标绘文件都不要
				{
					tempFIles.add(new File(DataPathManager.getPhotoFullPath(nf
							.getPath(), customer_id, isTemp)));
				}
			}
		}
		return tempFIles;
	}

	/**
	 * Returns the stored, unresolved paths of the first room whose id matches, or an empty list.
	 */
	public List<String> getPhotosByRoomId(String roomid) {
		List<String> result = new ArrayList<String>();
		RoomBean room;
		getHouse();
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				room = iterator.next();
				if (room.room_id.equals(roomid)) {
					if (room.resource != null && room.resource.size() > 0) {
						for (Iterator<RoomResourceBean> iterator2 = room.resource
								.iterator(); iterator2.hasNext();) {// 排除标绘文件和已删除的照片
							RoomResourceBean nf = iterator2
									.next();
							if (!DrawingHelper.isXtdFile(nf.getPath(), true) && !DrawingHelper.isXtdFile(nf.getPath(), false) && !nf.isDelete()) {
								result.add(nf.getPath());
							}
						}
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the cached room object itself, so edits to it are persisted by the next save.
	 * Returns null when no id matches.
	 */
	public RoomBean getRoomByRoomId(String roomid) {
		getHouse();
		RoomBean bean;
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				bean = iterator.next();
				if (bean.room_id.equals(roomid)) {
					return bean;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first room of type "80". Any room checked before it must have a non-null
	 * room_type.
	 */
	public RoomBean getMeasureBean() {
		getHouse();
		RoomBean bean;
		if (house.roomList != null && house.roomList.size() > 0) {
			for (Iterator<RoomBean> iterator = house.roomList.iterator(); iterator
					.hasNext();) {
				bean = iterator.next();
				if (bean.room_type.equals("80")) {
					return bean;
				}
			}
		}
		return null;
	}

	/**
	 * The id has one-second resolution, so two calls within the same second return the same
	 * string.
	 */
	public static String createRoomID() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA);
		return sdf.format(new Date());
	}
	
	/**
	 * Builds a fresh manager, so the measure room is read from disk. With no measure room the bare
	 * type is used. The result always ends in ".jpg".
	 */
	public static String getMeasureName(String cid,boolean isTemp,String type) {
		RoomManager roomManager = new RoomManager(cid, isTemp);
		RoomBean measureBean =roomManager.getMeasureBean();
		if(measureBean!=null){
			 return getMeasurePhotoName(measureBean.getResource(), type)+ ".jpg";
		}
		return getMeasurePhotoName(null, type)+ ".jpg";
	}
	
	/**
	 * Tries type, then type.1, type.2 and so on until no entry path contains the candidate. For
	 * example, paths containing "wall" and "wall.1" yield "wall.2".
	 */
	private static String getMeasurePhotoName(List<RoomResourceBean> list,
			String type) {
		String tempName = type;
		int size = 0;
		while (RoomManager.existMeasurePhotoName(list, tempName)) {
			size += 1;
			tempName = new StringBuffer(type).append(".")
					.append(size).toString();
		}
		return tempName;
	}

	private static boolean existMeasurePhotoName(List<RoomResourceBean> list,
			String name) {
		boolean found = false;
		if (list != null) {
			for (RoomResourceBean nf : list) {
				if (nf.getPath().contains(name)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Matches on the suffix of the absolute path, case-sensitively. listFiles returns null when
	 * the path is not a readable directory.
	 */
	private static File[] listFiles(File fileDir) {
		File[] fileArr = fileDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getAbsolutePath();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".xtd")) {
					return true;
				}
				return false;
			}
		});
		return fileArr;
	}

	/**
	 * Types 70 and 73 and every unlisted value share the same key.
	 */
	public static String getRoomKeyFromType(int roomType) {
		String s;
		switch (roomType) {
		case 65:
			s = "a0";
			break;
		case 66:
			s = "a3";
			break;
		case 67:
			s = "a2";
			break;
		case 68:
			s = "a1";
			break;
		case 69:
			s = "a4";
			break;
		case 70:
			s = "a8";
			break;
		case 71:
			s = "a6";
			break;
		case 72:
			s = "a9";
			break;
		case 73:
			s = "a8";
			break;
		default:
			s = "a8";
			break;
		}
		return s;
	}

	/**
	 * 返回所有的家具图片id
	 * 
	 * @param context
	 * @param data
	 * @return
	 */
	public static int[] getFurnituredataImages(Context context,
			DrawingHost.ResourceParser data) {
		int[] imageIds = null;
		try {
			String[] imagesStr = data.splitValues("key");// drawable图片的名字
			imageIds = new int[imagesStr.length];
			for (int i = 0; i < imagesStr.length; i++) {
				imageIds[i] = context.getResources().getIdentifier(
						imagesStr[i], "drawable", context.getPackageName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			imageIds = null;
		}
		return imageIds;
	}

	/**
	 * 返回所有的家具名称
	 * 
	 * @param data
	 * @return
	 */
	public static String[] getFurnitureNames(DrawingHost.ResourceParser data) {
		// Returns null for a null parser. The names come from the "locale" values, in the same
		// order as the "key" values used for the images.
		return data != null ? data.splitValues("locale") : null;
	}

	public static String[] getFurnitureImageNames(DrawingHost.ResourceParser data) {
		return data != null ? data.splitValues("key") : null;
	}

	/**
	 * 以户型作为参照，得到相应的家具数据
	 * 
	 * @param context
	 * @param roomtype
	 * @return
	 */
	public static DrawingHost.ResourceParser getFurnituredata(Context context, String roomtype) {
		DrawingHost.ResourceParser data = null;
		try {
			data = GlobalConfig.from(context).getAppData().parse("data_furs").withParam(
				roomtype,"1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
