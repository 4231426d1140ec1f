/*
 * Keeps one house's room list on disk as XML and as a cached HouseBean in memory. The list holds
 * rooms, and each room holds file records with type, md5, update time, status and a path. Most
 * instance methods first go through ensureLoaded/load, which parses the file with parseXml when
 * nothing is cached or an upload is running. They then read or change the cached bean and write it
 * back with save, which goes through the class-wide locked writer saveXmlWithLock and writeXml.
 * Static helpers work on beans, folders or codes passed in: syncRoomsFromFolders and migrateHouse
 * rebuild lists from room folders, packHouseZip zips the house folder, and lookups map room type
 * codes to drawables and codes. parseXml and writeXml must stay in step, because every tag and
 * attribute one writes is what the other reads back.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.drawing.DrawingHelper;
import com.renlalio.cloudlibrary.drawing.DrawingHost;
import com.renlalio.cloudlibrary.drawing.GlobalConfig;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.cloudlibrary.service.NetWorkListenerService;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.FileUtils;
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
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 单个户型的房间清单 (roomlist.xml) 读写。
 *
 * <p>内存中缓存一份 {@link HouseBean}，由 {@link #ensureLoaded()} 加载；
 * 修改后通过 {@link #save()} 写回磁盘。
 */
public class RoomListStore {

	/** 当前户型 id。 */
	private final String houseId;
	/** roomlist.xml 所在目录。 */
	private final String houseDir;
	/** roomlist.xml 文件名。 */
	private final String roomListFileName;
	/** 选择 {@link LocalPaths#getRoomFilePath} 的哪个目录。 */
	private final boolean isTemp;

	/** 内存中的房屋数据。 */
	private HouseBean houseBean;

	/**
	 * @param houseId      户型编号
	 * @param isTemp       传给 {@link LocalPaths#getRoomFilePath}，决定读写的目录
	 */
	public RoomListStore(String houseId, boolean isTemp) {
		this.houseId = houseId;
		this.isTemp = isTemp;
		// The list file name is derived from the id, so houseId "h1" reads and writes
		// "h1.roomlist.xml" inside the directory that LocalPaths picks for this id and isTemp.
		this.roomListFileName = houseId + ".roomlist.xml";
		this.houseDir = LocalPaths.getRoomFilePath(houseId, isTemp);
	}

	/**
	 * 取得 houseBean；上传进行中时每次都从磁盘重新读取。
	 */
	public HouseBean ensureLoaded() {
		// The static flag is read on every call, so while it is true each accessor re-parses the
		// file and replaces the cached bean, dropping any change that has not been saved yet.
		return load(NetWorkListenerService.isUploading);
	}

	/**
	 * 尚未加载或 {@code uploading} 为 true 时，从磁盘读取 houseBean。
	 *
	 * @param uploading true 表示强制重新读取
	 */
	public HouseBean load(boolean uploading) {
		// parseXml returns a bean with version "0" even for empty or unreadable text, so houseBean
		// is non-null after this branch; without a reload the cached instance is returned as is.
		if (houseBean == null || uploading) {
			String customerRoomListXml = BusinessUtil.readLockedFileIn(houseDir, roomListFileName);
			houseBean = parseXml(houseId, customerRoomListXml);
		}
		return houseBean;
	}

	/**
	 * 把内存中的 houseBean 写回 roomlist.xml。
	 */
	public boolean save() {
		// Writes whatever houseBean holds, so call it only after something has been loaded; its
		// boolean is the result of saveXmlWithLock (false on lock timeout or write error).
		return saveXmlWithLock(new File(houseDir, roomListFileName).getAbsolutePath(), houseBean);
	}

	/**
	 * 读取户型目录下 ver.property 中的版本号，没有时返回 "0"。
	 */
	public String getPropertyVersion() {
		String version = FileTextUtils.readFileTextInDir(houseDir, "ver.property", null);
		// Both a missing file and an empty one give "0", so callers always get a non-empty version
		// string.
		return TextUtils.isEmpty(version) ? "0" : version;
	}

	/**
	 * 按 roomId 查找房间，不存在时返回 null。
	 */
	public RoomBean findRoom(String roomId) {
		// Scans in list order and returns the first room whose room_id equals roomId; the returned
		// bean is the cached instance, so edits to it are written by the next save.
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (int i = 0; i < houseBean.roomList.size(); i++) {
				if (houseBean.roomList.get(i).room_id.equals(roomId)) {
					return houseBean.roomList.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * 在当前户型的房间列表中生成不重复的房间名。
	 */
	public String nextRoomName(String roomName) {
		ensureLoaded();
		// ensureLoaded sets the houseBean field through load, so the field is current here even
		// though its return value is ignored.
		return makeUniqueRoomName(houseBean.roomList, roomName);
	}

	/**
	 * 取未删除且 room_type 不为 "80" 的房间列表副本。
	 */
	public List<RoomBean> getActiveRooms() {
		// A new list is built, but it holds the same RoomBean objects as the cache, so changing a
		// room from it changes what save writes.
		List<RoomBean> result = new ArrayList<>();
		houseBean = ensureLoaded();
		if (houseBean.roomList != null) {
			for (RoomBean room : houseBean.roomList) {
				if (room.isDelete() || "80".equals(room.room_type))
					continue;
				result.add(room);
			}
		}
		return result;
	}

	/**
	 * 读取内存中的版本号（去掉换行）。
	 */
	public String getVersionText() {
		houseBean = ensureLoaded();
		// Only line feeds are stripped; a file without a version attribute yields "0" here through
		// parseXml's default.
		return houseBean.version.replace("\n", "");
	}

	/**
	 * 是否存在指定路径的文件记录、且该文件已标记为「已上传」。
	 */
	public boolean hasUploadedFile(String filePath) {
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean room : houseBean.roomList) {
				if (room.resource != null && room.resource.size() > 0) {
					for (RoomResourceBean bean : room.resource) {
						// A record that matches but is not uploaded does not end the search; only
						// a matching record for which isUploaded holds returns true.
						if (bean.isEquals(filePath)) {
							if (bean.isUploaded())
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 返回构造时传入的 isTemp 标志。
	 */
	public boolean isTemp() {
		return isTemp;
	}

	/**
	 * 把户型目录下 .list.xml 中的清单合并进本地 roomlist.xml：
	 * <ul>
	 *     <li>丢弃状态为 "2" 的文件记录，不含 "/" 的路径补上房间目录；</li>
	 *     <li>已有房间只追加本地没有的文件记录，新房间整体加入；</li>
	 * </ul>
	 * 随后采用清单中的版本号并保存。
	 */
	public void mergeFromListFile() {
		// The .list.xml is read directly instead of through readLockedFileIn, and an empty or
		// missing file parses to a bean with no rooms and version "0".
		String customerRoomListXml = FileTextUtils.readFileText(houseDir + File.separator + houseId + ".list.xml");
		HouseBean tempHouse = RoomListStore.parseXml(houseId, customerRoomListXml);
		if (tempHouse.roomList != null && tempHouse.roomList.size() > 0) {
			for (RoomBean bean : tempHouse.roomList) {
				if (bean.resource != null && bean.resource.size() > 0) {
					List<RoomResourceBean> temp = new ArrayList<>();
					for (RoomResourceBean res : bean.resource) {
						// First pass cleans the incoming list. Records with status "2" are
						// gathered and removed after the loop, because removing inside the
						// for-each would throw ConcurrentModificationException. A bare file name
						// gets its room folder: room "r1" with path "a.jpg" becomes "/r1/a.jpg"
						// where the separator is "/".
						if ("2".equals(res.getStatus())) {
							temp.add(res);
						} else {
							if (!res.getPath().contains("/")) {
								res.setPath(File.separator + bean.room_id + File.separator + res.getPath());
							}
						}
					}
					if (temp.size() > 0)
						bean.resource.removeAll(temp);
				}
			}
		}
		// The local list is loaded only after the incoming one is cleaned, and an empty local list
		// is replaced so rooms can be appended to it.
		houseBean = ensureLoaded();
		if (houseBean.roomList == null || houseBean.roomList.size() == 0)
			houseBean.roomList = new ArrayList<>();
		if (tempHouse.roomList != null && tempHouse.roomList.size() > 0) {
			for (RoomBean bean : tempHouse.roomList) {
				// Rooms are matched by room_id. A known room gains only the records
				// hasResourceFile does not find, while an unknown room is appended with all its
				// cleaned records.
				RoomBean temp = findRoomById(houseBean.roomList, bean);
				if (temp != null) {
					if (bean.resource != null && bean.resource.size() > 0) {
						for (RoomResourceBean res : bean.resource) {
							if (!hasResourceFile(temp, new File(res.getPath()))) {
								temp.resource.add(res);
							}
						}
					}
				} else {
					houseBean.roomList.add(bean);
				}
			}
		}
		// The version from the list file always replaces the local one, including the default "0"
		// when that file had none, and the merged bean is then written.
		houseBean.version = tempHouse.version;
		save();
	}

	/**
	 * 把 {@code fromHouseId} 下所有未删除、room_type 不为 "80" 的房间目录移动到 {@code toHouseId}，
	 * 并把对应房间记录并入目标户型的 roomlist.xml。
	 * 全部移动成功返回 true，有房间移动失败返回 false（此时已移动的房间从原清单中去掉）。
	 */
	public boolean migrateHouse(String fromHouseId, String toHouseId) {
		// success stays true until any single folder move fails; the loop goes on with the
		// remaining rooms either way.
		boolean success = true;
		// The source house is read from the temp-client directory and the target from the formal
		// one, matching the two paths built below.
		HouseBean oldHouse = loadHouseBean(fromHouseId, true);
		HouseBean newHouse = loadHouseBean(toHouseId, false);
		// The measure report of the source replaces the target's report before any room is moved.
		newHouse.setMeasureReport(oldHouse.getMeasureReport());
		if (newHouse.roomList == null || newHouse.roomList.size() == 0)
			newHouse.roomList = new ArrayList<>();
		String oldHousePath = LocalPaths.getRoomFilePath(fromHouseId, true);
		String newHousePath = LocalPaths.getRoomFilePath(toHouseId, false);
		List<RoomBean> tempList = new ArrayList<>();
		if (oldHouse.roomList != null && oldHouse.roomList.size() > 0) {
			for (RoomBean room : oldHouse.roomList) {
				if (room.isDelete())
					continue;
				if ("80".equals(room.room_type))
					continue;
				// Deleted rooms and rooms with type "80" stay in the source. Each other room
				// folder is moved as a whole, and only rooms whose move succeeded are changed and
				// collected.
				if (FileUtils.moveFileToDir(oldHousePath + File.separator + room.getRoom_id(), newHousePath)) {
					if (room.resource != null && room.resource.size() > 0) {
						for (RoomResourceBean res : room.resource) {
							if (!res.isDelete())
								res.setStatus("3");
							// Non-deleted records are reset to "3", and paths under the cloud root
							// lose the source house prefix. With oldHousePath "/root/h1",
							// "/root/h1/r1/a.jpg" becomes "/r1/a.jpg", relative to whichever house
							// holds it.
							if (res.getPath().startsWith(LocalPaths.getCloudRoot())) {
								res.setPath(res.getPath().replace(oldHousePath, ""));
							}
						}
					}
					tempList.add(room);
				} else {
					success = false;
				}
			}
		}
		// Moved rooms join the target list. The source file is rewritten without them only when
		// some move failed; when all moves succeed the source list is left as it was.
		if (tempList.size() > 0) {
			newHouse.roomList.addAll(tempList);
			if (success == false) {
				oldHouse.roomList.removeAll(tempList);
				saveXmlWithLock(oldHousePath + File.separator + fromHouseId + ".roomlist.xml", oldHouse);
			}
		}
		// The target is written even when no room moved, so the copied report is saved in every
		// case.
		saveXmlWithLock(newHousePath + File.separator + toHouseId + ".roomlist.xml", newHouse);
		return success;
	}

	/**
	 * 指定房间内是否有该路径的文件记录、且已标记为「已上传」。
	 */
	public boolean isFileUploaded(String roomId, String customerPath) {
		// findRoom reloads when needed; the match and the uploaded test must hold for the same
		// record.
		RoomBean room = findRoom(roomId);
		if (room == null || room.resource == null || room.resource.size() <= 0) {
			return false;
		}
		for (RoomResourceBean bean : room.resource) {
			if (bean.isEquals(customerPath) && bean.isUploaded()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 把房间加入内存户型并保存。
	 */
	public boolean addRoom(RoomBean room) {
		// No check for an existing room_id is made, so adding the same room twice gives two
		// entries.
		ensureLoaded();
		if (houseBean.roomList == null) {
			houseBean.roomList = new ArrayList<>();
		}
		houseBean.roomList.add(room);
		// Each room is a folder under the house (syncRoomsFromFolders, migrateHouse), made with the room.
		new File(houseDir, room.room_id).mkdirs();
		// Returns the save result; the folder is created before the write whether or not the save
		// succeeds.
		return save();
	}

	/**
	 * 加入房间并标记客户数据。
	 */
	public void addRoomForCustomer(RoomBean room, Customer customer) {
		// The customer state is updated after addRoom whatever its save returned.
		addRoom(room);
		CustomerDao.updateCustomerState(customer);
	}

	/**
	 * 在指定房间的资源列表中添加一条 {@link RoomResourceBean} 记录；已有有效记录时不重复添加。
	 * 封面（{@code isCover=true}）插入到开头，状态为 "0"；否则追加到末尾，状态为 "3"。
	 * 房间原本没有 resource 列表时会补一个空列表。
	 */
	public boolean addFile(RoomBean room, String filePath, boolean isCover) {
		// While an upload runs, the passed room may be a stale instance, so it is swapped for the
		// freshly loaded one with the same id. A room id that is no longer in the file gives null
		// and ends here with false.
		room = resolveRoom(room);
		if (room == null) {
			LogUtil.e("addFile2Room", "room == null");
			return false;
		}
		if (room.resource == null)
			room.resource = new ArrayList<>();
		// removeResource returns true only when a matching record is kept, and then nothing is
		// added and false is returned. When no record matched, or the match was removed as deleted
		// or as a misplaced cover, a new record is built.
		if (!removeResource(room, filePath, isCover)) {
			RoomResourceBean file = new RoomResourceBean();
			// Type "1" is used when isXtdFile(path, false) holds and "4" otherwise, the same rule
			// addImagesFromDir applies to files found on disk.
			if (DrawingHelper.isXtdFile(filePath, false)) {
				file.setType("1");
			} else {
				file.setType("4");
			}
			file.setPath(filePath);
			// A cover goes to index 0 with status "0", which is the position removeResource checks
			// for covers on the next call; other files go last with status "3".
			if (isCover) {
				room.resource.add(0, file);
				file.setStatus("0");
			} else {
				room.resource.add(file);
				file.setStatus("3");
			}
			// updateRoom copies this room's fields onto the cached room with the same id, sets
			// room_status to "0" and saves, which is how the new record reaches disk.
			updateRoom(room);
			return true;
		}
		return false;
	}

	/**
	 * While an upload runs, returns the room with the same id from a fresh load, or null if that
	 * id is gone; otherwise returns the argument unchanged, including null.
	 */
	public RoomBean resolveRoom(RoomBean room) {
		if (NetWorkListenerService.isUploading && room != null) {
			return findRoom(room.getRoom_id());
		} else {
			return room;
		}
	}

	/**
	 * 查找房间内与路径匹配的第一条文件记录：若已删除、或 {@code isCover} 时不在首位，则移除该记录。
	 *
	 * @return true 表示存在一条保留下来的记录，false 表示没有或已被移除
	 */
	public boolean removeResource(RoomBean room, String filePath, boolean isCover) {
		// Only the first record matching the path is judged, because the loop breaks after it. The
		// record is dropped when it is deleted, or when a cover is asked for and it is not at
		// index 0. For resources [a, b] with isCover and path b, index 1 is above 0, so b is
		// removed and false tells addFile to re-add it at the front. Nothing is saved here; the
		// caller must save.
		boolean isSuccess = false;
		if (room == null)
			return false;
		if (room.resource != null && room.resource.size() > 0) {
			List<RoomResourceBean> list_temp = new ArrayList<>();
			for (RoomResourceBean bean : room.resource) {
				if (bean.isEquals(filePath)) {
					if ((isCover && room.resource.indexOf(bean) > 0) || bean.isDelete()) {
						list_temp.add(bean);
						isSuccess = false;
					} else {
						isSuccess = true;
					}
					break;
				}
			}
			if (list_temp.size() > 0)
				room.resource.removeAll(list_temp);
		}
		return isSuccess;
	}

	/**
	 * 更新指定文件的状态；传入版本号时同时更新版本号。
	 * 既没有匹配的文件也没有版本号时不写盘。
	 */
	public void updateStatusAndVersion(String filePath, String status, String version) {
		// Every room is scanned, but within one room only the first matching record gets the new
		// status.
		houseBean = ensureLoaded();
		boolean changed = false;
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean room : houseBean.roomList) {
				if (room.resource != null && room.resource.size() > 0) {
					for (RoomResourceBean bean : room.resource) {
						if (bean.isEquals(filePath)) {
							bean.setStatus(status);
							changed = true;
							break;
						}
					}
				}
			}
		}
		// A non-null version forces a save even when no record matched.
		if (version != null) {
			houseBean.version = version;
		} else if (!changed) {
			// 没有改动且不需变版本号，略过写盘
			return;
		}
		save();
	}

	/**
	 * houseBean 的房间是否全部删除
	 */
	public boolean allRoomsDeleted() {
		// A house with no rooms, or a null list, counts as all deleted and gives true.
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean bean : houseBean.roomList) {
				if (bean.isDelete() == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 把更新后的房间 bean 按 room_id 回写到内存 houseBean，置 room_status = "0"，并保存。
	 */
	public void updateRoom(RoomBean room) {
		// Only the first room with the same room_id is updated, and room_status is forced to "0"
		// whatever the passed room holds.
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean bean : houseBean.roomList) {
				if (bean.room_id.equals(room.room_id)) {
					bean.room_name = room.room_name;
					bean.room_type = room.room_type;
					bean.room_style = room.room_style;
					bean.created_by = room.created_by;
					bean.update_time = room.update_time;
					bean.resource = room.resource;
					bean.setRoom_status("0");
					// The customer is looked up with this store's houseId and isTemp, and its
					// state is refreshed on each room update.
					Customer customer = CustomerDao.findCustomer(houseId, isTemp);
					CustomerDao.updateCustomerState(customer);
					break;
				}
			}
			// The file is written whenever the list is non-empty, even if no room id matched; with
			// no rooms nothing is saved.
			save();
		}
	}

	/**
	 * 是否存在状态为 "3" 的文件记录。
	 */
	public boolean hasUnsyncedResource() {
		// Deleted records count as well; any record whose status is "3" returns true.
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean room : houseBean.roomList) {
				if (room.resource != null && room.resource.size() > 0) {
					for (RoomResourceBean bean : room.resource) {
						if ("3".equals(bean.getStatus()))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 设置内存户型版本号并保存。
	 */
	public void setVersion(String version) {
		// Loads first so that the version is set on the current bean, then writes it at once.
		houseBean = ensureLoaded();
		houseBean.version = version;
		save();
	}

	/**
	 * 把指定房间的 room_status 置为 "1"；其中已上传的文件置 "5"，状态 "3" 的文件置 "4"。
	 *
	 * @param room
	 * @return 保存结果
	 */
	public boolean markRoomChanged(RoomBean room) {
		// Records for which isUploaded holds become "5", records with "3" become "4", and others
		// keep their status; the file is saved even when no room matched.
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean bean : houseBean.roomList) {
				if (bean.room_id.equals(room.room_id)) {
					bean.setRoom_status("1");
					//遍历文件
					if (bean.resource != null && bean.resource.size() > 0) {
						for (RoomResourceBean res : bean.resource) {
							if (res.isUploaded()) {
								res.setStatus("5");
							} else {
								if ("3".equals(res.getStatus())) {
									res.setStatus("4");
								}
							}
						}
					}
					break;
				}
			}
		}
		return save();
	}

	/**
	 * 把指定路径的文件记录改状态：原为 "3" 的置 "4"，其余置 "5"。
	 *
	 * @param customerPath
	 */
	public void markResourceUploaded(String customerPath) {
		// Within each room only the first matching record changes: "3" becomes "4", and any other
		// status, "0" included, becomes "5". Nothing is written when the house has no rooms.
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean room : houseBean.roomList) {
				if (room.resource != null && room.resource.size() > 0) {
					for (RoomResourceBean resource : room.resource) {
						if (resource.isEquals(customerPath)) {
							if ("3".equals(resource.getStatus())) {
								resource.setStatus("4");
							} else {
								resource.setStatus("5");
							}
							break;
						}
					}
				}
			}
			save();
		}
	}

	/**
	 * 获取房间内未删除、且两种 isXtdFile 判断都不成立的文件，带有绝对路径
	 *
	 * @param bean
	 * @return
	 */
	public List<File> getResourceFiles(RoomBean bean) {
		// Works on the passed bean without loading, so a stale room gives stale paths. Paths are
		// made absolute with this store's houseId and isTemp, and files are not checked for
		// existence.
		List<File> result = new ArrayList<>();
		if (bean.resource != null && bean.resource.size() > 0) {
			for (RoomResourceBean resource : bean.resource) {
				if (resource.isDelete() || DrawingHelper.isXtdFile(resource.getPath(), false)
						|| DrawingHelper.isXtdFile(resource.getPath(), true)) {
					continue;
				}
				File file = new File(LocalPaths.toAbsolutePath(resource.getPath(), houseId, isTemp));
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * 获取户型ID
	 */
	public String getHouseId() {
		return houseId;
	}

	/**
	 * 查找 room_type 为 "80" 的房间。
	 *
	 * @return 存在则返回 bean 引用，否则 null
	 */
	public RoomBean findSpecialRoom() {
		// Returns the first room whose type is "80", as the cached instance.
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean room : houseBean.roomList) {
				if (room.room_type.equals("80"))
					return room;
			}
		}
		return null;
	}

	/**
	 * 统计户型内未删除房间中未删除的资源数、已上传个数。
	 *
	 * @return int[2]：[0] 总资源数，[1] 已上传资源数
	 */
	public int[] countResources() {
		// Deleted rooms and deleted records are both skipped. For two rooms, one deleted holding 3
		// records and one holding an uploaded live record, a live non-uploaded one and a deleted
		// one, the result is {2, 1}.
		houseBean = ensureLoaded();
		int total = 0;
		int uploaded = 0;
		if (houseBean.roomList == null || houseBean.roomList.isEmpty()) {
			return new int[]{0, 0};
		}
		for (RoomBean room : houseBean.roomList) {
			if (room.isDelete()) {
				continue;
			}
			if (room.resource == null || room.resource.size() <= 0) {
				continue;
			}
			for (RoomResourceBean res : room.resource) {
				if (!res.isDelete()) {
					total++;
					if (res.isUploaded()) {
						uploaded++;
					}
				}
			}
		}
		return new int[]{total, uploaded};
	}

	/**
	 * 统计某个房间内的资源数：total / uploaded。
	 *
	 * @return int[2]：[0] 总资源数，[1] 已上传资源数
	 */
	public int[] countRoomResources(RoomBean room) {
		// Uses the passed bean without loading; a null or deleted room gives {0, 0}.
		int total = 0;
		int uploaded = 0;
		if (room == null || room.isDelete()) {
			return new int[]{0, 0};
		}
		if (room.resource == null || room.resource.size() <= 0) {
			return new int[]{0, 0};
		}
		for (RoomResourceBean res : room.resource) {
			if (!res.isDelete()) {
				total++;
				if (res.isUploaded()) {
					uploaded++;
				}
			}
		}
		return new int[]{total, uploaded};
	}

	/**
	 * 按 roomId 统计房间内的资源数：total / uploaded。
	 *
	 * @return int[2]：[0] 总资源数，[1] 已上传资源数
	 */
	public int[] countResourcesOfRoom(String roomId) {
		// Only the first room with this id is counted; an unknown id gives {0, 0}.
		houseBean = ensureLoaded();
		if (houseBean.roomList == null || houseBean.roomList.isEmpty()) {
			return new int[]{0, 0};
		}
		for (RoomBean room : houseBean.roomList) {
			if (roomId.equals(room.room_id)) {
				return countRoomResources(room);
			}
		}
		return new int[]{0, 0};
	}

	/**
	 * 取出某个房间下未删除、且两种 isXtdFile 判断都不成立的资源路径列表。
	 */
	public List<String> getPathsOfRoom(String roomId) {
		// The search stops at the first room with this id, so a duplicated id yields paths from
		// the first entry only.
		List<String> result = new ArrayList<>();
		houseBean = ensureLoaded();
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			for (RoomBean room : houseBean.roomList) {
				if (room.room_id.equals(roomId)) {
					if (room.resource != null && room.resource.size() > 0) {
						for (RoomResourceBean bean : room.resource) {
							if (!DrawingHelper.isXtdFile(bean.getPath(), true) && !DrawingHelper.isXtdFile(bean.getPath(), false) && !bean.isDelete()) {
								result.add(bean.getPath());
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
	 * 房间的资源记录中是否已有该文件
	 *
	 * @param bean
	 * @param targetFile
	 */
	public static boolean hasResourceFile(RoomBean bean, File targetFile) {
		// The file is turned into an absolute path before the isEquals test, so a relative path is
		// resolved against the working directory first.
		boolean hasFile = false;
		List<RoomResourceBean> resource = bean.resource;
		if (resource != null && resource.size() > 0) {
			for (RoomResourceBean resBean : bean.resource) {
				if (resBean.isEquals(targetFile.getAbsolutePath())) {
					hasFile = true;
					break;
				}
			}
		}
		return hasFile;
	}

	/**
	 * 生成不重复的房间名：同 room_style 的未删除房间数不为 0 时追加 ".序号"
	 */
	public static String makeUniqueRoomName(List<RoomBean> roomList, String roomName) {
		// The counter starts at the number of non-deleted rooms whose room_style equals the given
		// name and rises until no non-deleted room has the candidate name. With two such rooms,
		// "Bed" becomes "Bed.2", or "Bed.3" if a live room is already called "Bed.2".
		if (roomList == null || roomList.size() == 0)
			return roomName;
		int rc = countRoomsByStyle(roomList, roomName);
		if (rc == 0) {
			return roomName;
		}
		String newName = new StringBuffer(roomName).append(".").append(rc).toString();
		while (hasRoomNamed(roomList, newName))
			newName = new StringBuffer(roomName).append(".").append(++rc).toString();
		return newName;
	}

	/**
	 * The bare name is tried first, then ".1", ".2" and so on, while any path contains the
	 * candidate as a substring. With a path "/x/cover.jpg", "cover" is taken, so "cover.1" is
	 * returned; a null list returns the name unchanged.
	 */
	private static String makeUniqueResourcePath(List<RoomResourceBean> roomList, String roomName) {
		int rc = 0;
		String newName = roomName;
		while (containsPath(roomList, newName))
			newName = new StringBuffer(roomName).append(".").append(++rc).toString();
		return newName;
	}

	/**
	 * A new store is built and loaded from disk for this check, so the result reflects the saved
	 * file rather than any other store's cache. ".jpg" is added after the uniqueness test, so only
	 * the stem is compared.
	 */
	public static String makeUniqueCoverName(String houseId, boolean isTemp, String fileName) {
		RoomListStore store = new RoomListStore(houseId, isTemp);
		RoomBean specialRoom = store.findSpecialRoom();
		if (specialRoom != null) {
			fileName = makeUniqueResourcePath(specialRoom.getResource(), fileName) + ".jpg";
		} else {
			fileName = makeUniqueResourcePath(null, fileName) + ".jpg";
		}
		return fileName;
	}

	/**
	 * 获取房间的封面文件路径：
	 * 从后往前找第一个未删除、且 isXtdFile(path, false) 不成立的文件
	 */
	public static String getCoverPath(RoomBean bean) {
		// Scans from the end, so the latest non-deleted record for which isXtdFile(path, false)
		// does not hold wins; an empty string is returned when the room has no such record.
		String coverPath = "";
		if (bean == null || (bean.resource == null || bean.resource.size() == 0)) {
			return coverPath;
		}
		for (int i = bean.resource.size() - 1; i >= 0; i--) {
			RoomResourceBean resource = bean.resource.get(i);
			if (resource.isDelete())
				continue;
			String temp = resource.getPath();
			if (DrawingHelper.isXtdFile(temp, false)) {
				continue;
			}
			coverPath = temp;
			break;
		}
		if (TextUtils.isEmpty(coverPath)) {
			for (int i = 0; i < bean.resource.size(); i++) {
				RoomResourceBean resource = bean.resource.get(i);
				if (resource.isDelete())
					continue;
				String temp = resource.getPath();
				if (!DrawingHelper.isXtdFile(temp, false)) {
					return temp;
				}
			}
		}
		return coverPath;
	}

	/**
	 * 读取并解析指定户型的 roomlist.xml
	 */
	public static HouseBean loadHouseBean(String houseId, boolean isTemp) {
		// Reads and parses without caching, independent of any store instance's houseBean.
		String roomListDir = LocalPaths.getRoomFilePath(houseId, isTemp);
		String roomListName = houseId + ".roomlist.xml";
		String customerRoomListXml = BusinessUtil.readLockedFileIn(roomListDir, roomListName);
		return parseXml(houseId, customerRoomListXml);
	}

	/**
	 * type must be non-null because equals is called on it; deleted rooms are not counted.
	 */
	public static int countRoomsByStyle(List<RoomBean> roomList, String type) {
		int sum = 0;
		if (roomList == null || roomList.size() == 0)
			return sum;
		for (RoomBean room : roomList) {
			if (!type.equals(room.room_style))
				continue;
			if (!room.isDelete())
				sum++;
		}
		return sum;
	}

	/**
	 * 按系统当前时间生成时间串（yyyyMMddHHmmss）。
	 */
	public static String currentTimestamp() {
		// A new formatter is made per call, since SimpleDateFormat instances are not safe to share
		// across threads; the result is 14 digits with no separators.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		return sdf.format(new Date());
	}

	/**
	 * 在 roomList 中以 room_id 查找目标 bean；未找到返回 null。
	 */
	public static RoomBean findRoomById(List<RoomBean> roomList, RoomBean bean) {
		// roomList must be non-null; the first room with the same room_id is returned.
		if (roomList.size() > 0) {
			for (int i = 0; i < roomList.size(); i++) {
				if (roomList.get(i).room_id.equals(bean.room_id))
					return roomList.get(i);
			}
		}
		return null;
	}

	/**
	 * 扫描户型目录下的房间文件夹，把尚未登记的房间和文件补进 roomlist.xml，
	 * 并移除磁盘上不存在或为空的文件记录，最后写回 xml。
	 *
	 * @param houseId  被同步的户型
	 * @param isTemp   传给 {@link LocalPaths#getRoomFilePath}，决定目录
	 * @return {roomCount, resourceCount}；写盘失败或没有房间时为 {0, 0}
	 */
	public static int[] syncRoomsFromFolders(String houseId, boolean isTemp) {
		// The list is loaded fresh from disk; each sub-directory of the house folder is treated as
		// a room, named by the folder.
		HouseBean bean = loadHouseBean(houseId, isTemp);
		String rootPath = LocalPaths.getRoomFilePath(houseId, isTemp);
		File rootFile = new File(rootPath);
		int roomCount = 0;
		int resourceCount = 0;
		boolean res = false;
		if (rootFile.exists()) {
			File[] childrenRooms = rootFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory())
						return true;
					return false;
				}
			});
			if (childrenRooms != null && childrenRooms.length > 0) {
				if (bean.roomList == null) {
					bean.roomList = new ArrayList<>();
				}
				//去重
				dedupeResources(bean);
				for (File roomPath : childrenRooms) {
					// A template room with type "73", style "0" and the default name is built for
					// each folder, but it is only added when no room with that id exists; a known
					// room just gains the files it lacks.
					RoomBean room = new RoomBean();
					room.room_id = roomPath.getName();
					room.room_type = "73";
					room.room_style = "0";
					room.room_name = YfApplication.getStringRes(R.string.default_room_name);
					RoomBean tempRoom = findRoomById(bean.roomList, room);
					if (tempRoom != null) {
						resourceCount = addImagesFromDir(tempRoom, roomPath, resourceCount);
						continue;
					} else {
						bean.roomList.add(room);
						roomCount++;
						resourceCount = addImagesFromDir(room, roomPath, resourceCount);
					}
				}
			}
		}
		// Second pass over all rooms: each deleted room gets room_status "0" and adds to
		// roomCount.
		if (bean.roomList != null && bean.roomList.size() > 0) {
			for (RoomBean room : bean.roomList) {
				if (room.isDelete()) {
					room.setRoom_status("0");
					roomCount++;
				}
				if (room.resource != null && room.resource.size() > 0) {
					List<RoomResourceBean> temp = new ArrayList<>();
					for (RoomResourceBean resBean : room.resource) {
						File file = new File(LocalPaths.toAbsolutePath(resBean.getPath(), houseId, isTemp));
						// Records whose file is missing or empty are dropped after the loop. A
						// missing file also reports length 0, so delete is tried on it too and
						// simply returns false.
						if (!file.exists() || file.length() == 0) {
							temp.add(resBean);
							if (file.length() == 0) {
								file.delete();
							}
						} else {
							// 文件存在
							if (resBean.isDelete() || resBean.isUploaded()) {
								resBean.setStatus("3");
								resourceCount++;
							}
						}
					}
					if (temp.size() > 0) {
						room.resource.removeAll(temp);
					}
				}
			}
			String houseXmlPath = new StringBuilder(rootPath)
					.append(File.separator).append(houseId).append(".roomlist.xml")
					.toString();
			// Counts are returned only when this write succeeds; with no rooms nothing is written
			// and {0, 0} comes back.
			res = saveXmlWithLock(houseXmlPath, bean);
		}
		if (res)
			return new int[]{roomCount, resourceCount};
		return new int[]{0, 0};
	}

	/**
	 * Adds one record per file that hasResourceFile does not already find, and returns the running
	 * count increased by each record added.
	 */
	private static int addImagesFromDir(RoomBean tempRoom, File roomPath, int resourceCount) {
		if (roomPath.exists()) {
			File[] imageFiles = listImageFiles(roomPath);
			if (imageFiles != null && imageFiles.length > 0) {
				if (tempRoom.resource == null) {
					tempRoom.resource = new ArrayList<>();
				}
				String rootRoomFolderPath = roomPath.getParentFile().getAbsolutePath();
				for (File imageFile : imageFiles) {
					String absponse = imageFile.getAbsolutePath();
					if (hasResourceFile(tempRoom, imageFile))
						continue;
					resourceCount++;
					RoomResourceBean resBean = new RoomResourceBean();
					if (DrawingHelper.isXtdFile(absponse, false)) {
						resBean.setType("1");
					} else {
						resBean.setType("4");
					}
					// Stored paths are relative to the house folder, the parent of the room
					// folder: with house "/h", "/h/r1/a.jpg" is stored as "/r1/a.jpg" with status
					// "3".
					resBean.setPath(absponse.replace(rootRoomFolderPath, ""));
					resBean.setStatus("3");
					if (tempRoom.resource == null)
						tempRoom.resource = new ArrayList<>();
					tempRoom.resource.add(resBean);
				}
			}
		}
		return resourceCount;
	}

	/**
	 * 列出目录下的 .png / .jpg / .xtd 文件。
	 */
	private static File[] listImageFiles(File dir) {
		// The suffix test is case-sensitive, so ".JPG" is skipped; listFiles gives null when the
		// path is not a readable directory, which the caller checks.
		return dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String absolutePath = file.getAbsolutePath();
				return absolutePath.endsWith(".png") || absolutePath.endsWith(".jpg") || absolutePath.endsWith(".xtd");
			}
		});
	}

	/**
	 * 同步写入户型 bean 到给定绝对路径，使用 FileChannel 排他锁防并发写盘。
	 *
	 * @return true 写入成功，false 获取锁超时或写盘异常
	 */
	public static synchronized boolean saveXmlWithLock(String filePath, HouseBean house) {
		// synchronized serializes writers within this process, and the FileLock guards against
		// other processes. The file is opened in append mode because opening without append would
		// empty it before the lock is held.
		FileChannel channel = null;
		FileLock lock = null;
		try {
			File file = new File(filePath);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			FileOutputStream fops = new FileOutputStream(file, true);
			channel = fops.getChannel();
			// 尝试获取文件锁，最多重试 20 次，约 10 秒
			for (int i = 20; i > 0; i--) {
				try {
					// tryLock returns null when another process holds the lock and throws when
					// this JVM holds an overlapping one; both cases wait 500 ms, so 20 tries take
					// about 10 s before false.
					lock = channel.tryLock();
					if (lock == null) {
						// 获取锁失败，等待一段时间后重试
						Thread.sleep(500); // 等待 500 毫秒
					} else {
						break;
					}
				} catch (Exception e) {
					Thread.sleep(500); // 等待 500 毫秒
				}
			}
			if (lock == null) {
				return false;
			}
			// The old content is cut only now that the lock is held, and the new XML is written
			// from offset 0.
			channel.truncate(0);
			OutputStreamWriter out = new OutputStreamWriter(fops, StandardCharsets.UTF_8);
			BufferedWriter bout = new BufferedWriter(out);
			writeXml(house, bout);
			bout.flush();
			// Closing the writer flushes and closes the underlying stream, and with it the
			// channel.
			bout.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
				if (channel != null) {
					channel.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Packs the top-level entries of the house folder into <houseId>.zip in that same folder.
	 * Names ending in zip, thumb or roomlist.xml are excluded in any letter case, so an earlier
	 * zip and the room list itself are left out.
	 */
	public static boolean packHouseZip(String houseId, boolean isTemp, StringBuilder cancelMarker) throws IOException {
		// 1.获取指定路径下的文件列表
		String folderPath = LocalPaths.getRoomFilePath(houseId, isTemp);
		File folder = new File(folderPath);
		File[] data = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().toLowerCase().endsWith("zip"))
					return false;
				if (file.getName().toLowerCase().endsWith("thumb"))
					return false;
				if (file.getName().toLowerCase().endsWith("roomlist.xml"))
					return false;
				return true;
			}
		});
		// A HashSet is used, so entry order in the zip is unspecified.
		Collection<File> files = new HashSet<>();
		files.addAll(Arrays.asList(data));
		String zipFilePath = folderPath + File.separator + houseId + ".zip";
		File outputZipFile = new File(zipFilePath);
		// With nothing to pack no zip is created and false is returned.
		if (files.size() > 0) {
			if (outputZipFile.getParentFile() != null
					&& !outputZipFile.getParentFile().exists())
				outputZipFile.getParentFile().mkdirs();
			// 2.创建 ZIP 文件输出流，设置较高的缓冲区大小
			ZipOutputStream zos = null;
			zos = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(outputZipFile), 1024 * 1024)
			);
			// 3.将文件列表压缩到 ZIP 文件中
			try {
			for (File file : files) {
				// The marker is checked before each entry. When it starts with "cancel", packing
				// stops, the zip is closed with the entries written so far, and true is still
				// returned.
				if (cancelMarker.indexOf("cancel") == 0) {
					// 中断
					break;
				}
				ZipUtil.zipFile(file, zos, "");
			}
			} finally {
			// 4.关闭 ZIP 文件输出流
			zos.close();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 去掉每个房间中路径重复的资源记录
	 *
	 * @param bean
	 */
	private static void dedupeResources(HouseBean bean) {
		// For each room, the first record per path (by isEquals) is kept in original order and the
		// list is replaced; the check is quadratic in the number of records in a room.
		if (bean.roomList != null && bean.roomList.size() > 0) {
			for (RoomBean room : bean.roomList) {
				if (room.resource != null && room.resource.size() > 0) {
					List<RoomResourceBean> temp = new ArrayList<>();
					for (RoomResourceBean res : room.resource) {
						boolean exited = false;
						for (RoomResourceBean i : temp) {
							if (i.isEquals(res.getPath())) {
								exited = true;
								break;
							}
						}
						if (!exited) {
							temp.add(res);
						}
					}
					room.resource = temp;
				}
			}
		}
	}

	/**
	 * A room with no records counts as having none uploaded and gives true.
	 */
	public static boolean noneUploaded(RoomBean room) {
		boolean none = true;
		if (room.resource != null && room.resource.size() > 0) {
			for (RoomResourceBean bean : room.resource) {
				if (bean.isUploaded()) {
					none = false;
					break;
				}
			}
		}
		return none;
	}

	/**
	 * 按房间类型编号取对应的图片资源 id。
	 */
	public static int getRoomTypeImage(String roomType) {
		// An empty code falls back to the 65 image, and any code not listed falls back to the 73
		// image.
		if (TextUtils.isEmpty(roomType))
			return R.drawable.room_type_image_65;
		if (roomType.equals("65")) {
			return R.drawable.room_type_image_65;
		} else if (roomType.equals("66")) {
			return R.drawable.room_type_image_66;
		} else if (roomType.equals("67")) {
			return R.drawable.room_type_image_67;
		} else if (roomType.equals("68")) {
			return R.drawable.room_type_image_68;
		} else if (roomType.equals("69")) {
			return R.drawable.room_type_image_69;
		} else if (roomType.equals("70")) {
			return R.drawable.room_type_image_70;
		} else if (roomType.equals("71")) {
			return R.drawable.room_type_image_71;
		} else if (roomType.equals("72")) {
			return R.drawable.room_type_image_72;
		} else if (roomType.equals("73")) {
			return R.drawable.room_type_image_73;
		} else {
			return R.drawable.room_type_image_73;
		}
	}

	/**
	 * 按房间类型编号取对应的代码。
	 */
	public static String getRoomTypeCode(int roomType) {
		// Takes an int, unlike the string lookups; 70, 73 and any other unlisted value map to
		// "a8".
		switch (roomType) {
			case 65:
				return "a0";
			case 66:
				return "a3";
			case 67:
				return "a2";
			case 68:
				return "a1";
			case 69:
				return "a4";
			case 71:
				return "a6";
			case 72:
				return "a9";
			default:
				return "a8";
		}
	}

	/**
	 * 按房间类型编号取对应的标签资源 id。
	 */
	public static int getRoomTypeLabel(String roomType) {
		// Empty and unlisted codes, 72 and 73 among them, fall back to the 65 label.
		if (TextUtils.isEmpty(roomType))
			return R.drawable.room_type_label_65;
		if (roomType.equals("65")) {
			return R.drawable.room_type_label_65;
		} else if (roomType.equals("66")) {
			return R.drawable.room_type_label_66;
		} else if (roomType.equals("67")) {
			return R.drawable.room_type_label_67;
		} else if (roomType.equals("68")) {
			return R.drawable.room_type_label_68;
		} else if (roomType.equals("69")) {
			return R.drawable.room_type_label_69;
		} else if (roomType.equals("70")) {
			return R.drawable.room_type_label_70;
		} else if (roomType.equals("71")) {
			return R.drawable.room_type_label_71;
		} else {
			return R.drawable.room_type_label_65;
		}
	}

	/**
	 * A null parser gives null instead of an empty array, so callers must check for null.
	 */
	public static String[] getKeys(DrawingHost.ResourceParser type) {
		if (null != type) {
			return type.splitValues("key");
		} else {
			return null;
		}
	}

	/**
	 * Same null contract as getKeys, reading the "locale" values.
	 */
	public static String[] getLocales(DrawingHost.ResourceParser type) {
		if (null != type) {
			return type.splitValues("locale");
		} else {
			return null;
		}
	}

	/**
	 * Any failure while reading or parsing the "data_furs" config is printed and turned into null.
	 */
	public static DrawingHost.ResourceParser loadFursConfig(Context context, String dataFile) {
		try {
			return GlobalConfig.from(context).getAppData().parse("data_furs").withParam(dataFile, "1");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 把配置中的 key 列表解析为 drawable 资源 id
	 */
	public static int[] resolveDrawableIds(Context context, DrawingHost.ResourceParser type) {
		// getIdentifier yields 0 for a name with no drawable, so the array can hold zeros; a null
		// parser throws inside the try and gives null.
		try {
			String[] drawableResourceIdsString = type.splitValues("key");
			int[] drawableStringResourceIds = new int[drawableResourceIdsString.length];
			for (int i = 0; i < drawableResourceIdsString.length; i++) {
				drawableStringResourceIds[i] = context.getResources().getIdentifier(drawableResourceIdsString[i], "drawable",
						context.getPackageName());
			}
			return drawableStringResourceIds;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 资源列表中是否有路径包含给定文本的记录
	 */
	private static boolean containsPath(List<RoomResourceBean> roomList, String newName) {
		// Substring match, so "cover" also matches "/x/cover.1.jpg"; makeUniqueResourcePath relies
		// on this to step past longer names too.
		if (roomList != null) {
			for (RoomResourceBean room : roomList) {
				if (room.getPath().contains(newName))
					return true;
			}
		}
		return false;
	}

	/**
	 * 是否存在该名字的未删除房间
	 *
	 * @param roomList
	 * @param roomName
	 * @return
	 */
	public static boolean hasRoomNamed(List<RoomBean> roomList, String roomName) {
		// roomList must be non-null; deleted rooms never count as holding a name.
		for (RoomBean room : roomList) {
			if (roomName.equals(room.room_name) && !room.isDelete()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 解析 roomlist.xml 字符串为 HouseBean 数据结构。
	 */
	public static HouseBean parseXml(String houseId, String customerRoomListXml) {
		// Defaults apply when the text is empty or parsing fails: customer_id is the given id,
		// version is "0" and create_time is "". A room_list start tag then overwrites them, and
		// customer_id and create_time become null when those attributes are absent.
		HouseBean result = new HouseBean();
		result.customer_id = houseId;
		result.version = "0";
		result.create_time = "";
		// 定义需要的一些变量
		if (!TextUtils.isEmpty(customerRoomListXml)) {
			//使用pull解析器解析
			try {
				List<RoomBean> list = null;
				RoomBean room = null;
				List<RoomResourceBean> resource_list = null;
				RoomResourceBean resource = null;
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				//获得解析器
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(customerRoomListXml));
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						//XML文档开始解析事件
						case XmlPullParser.START_DOCUMENT:
							break;
						//XML元素解析事件（开始元素）
						case XmlPullParser.START_TAG:
							// The list is created at the room_list start tag but stored in the
							// result only at its end tag, so a document that breaks off early
							// leaves roomList null.
							if ("room_list".equals(parser.getName())) {
								list = new ArrayList<>();
								result.customer_id = parser.getAttributeValue(null, "customer_id");
								result.version = parser.getAttributeValue(null, "version") == null ? "0" : parser.getAttributeValue(null, "version");
								result.create_time = parser.getAttributeValue(null, "create_time");
							} else if ("report".equals(parser.getName())) {
								result.measureReport = parser.nextText();
							} else if ("room".equals(parser.getName())) {
								room = new RoomBean();
							} else if ("room_id".equals(parser.getName())) {
								if (room != null)
									room.room_id = parser.nextText();
							} else if ("room_name".equals(parser.getName())) {
								if (room != null)
									room.room_name = parser.nextText();
							} else if ("room_type".equals(parser.getName())) {
								if (room != null)
									room.room_type = parser.nextText();
							} else if ("room_style".equals(parser.getName())) {
								if (room != null)
									room.room_style = parser.nextText();
							} else if ("created_by".equals(parser.getName())) {
								if (room != null)
									room.created_by = parser.nextText();
							} else if ("update_time".equals(parser.getName())) {
								if (room != null)
									room.update_time = parser.nextText();
							} else if ("room_status".equals(parser.getName())) {
								if (room != null)
									room.setRoom_status(parser.nextText());
							} else if ("resource".equals(parser.getName())) {
								resource_list = new ArrayList<>();
							} else if ("file".equals(parser.getName())) {
								// Attributes must be read before nextText, which moves past the
								// element. Each record joins the current resource list as soon as
								// it is parsed.
								resource = new RoomResourceBean();
								resource.setType(parser.getAttributeValue(null, "type"));
								resource.setMd5(parser.getAttributeValue(null, "md5"));
								resource.setUpdate_time(parser.getAttributeValue(null, "update_time"));
								resource.setStatus(parser.getAttributeValue(null, "status"));
								resource.setPath(parser.nextText());
								resource_list.add(resource);
							}
							break;
						//XML元素解析事件（遇到结束元素）
						case XmlPullParser.END_TAG:
							// A room joins the list at its end tag. A resource list is attached to
							// the current room at its own end tag, so an empty resource element
							// still gives the room an empty list.
							if ("room_list".equals(parser.getName()) && list != null) {
								result.roomList = list;
							} else if ("room".equals(parser.getName()) && room != null) {
								list.add(room);
								room = null;
							} else if ("file".equals(parser.getName()) && resource != null && resource_list != null) {
								resource = null;
							} else if ("resource".equals(parser.getName()) && resource_list != null) {
								room.resource = resource_list;
								resource_list = null;
							}
							break;
						default:
							break;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				// Parse errors are only logged, and the partly filled result is returned.
				LogUtil.d("qxr", e.getMessage());
			}
		}
		return result;

	}

	/**
	 * 将 HouseBean 对象写出为 roomlist.xml 的文档流。
	 */
	private static void writeXml(HouseBean houseBean, BufferedWriter bout) throws Exception {
		// 创建一个xml序列化器
		XmlSerializer serializer = Xml.newSerializer();
		// 初始化
		serializer.setOutput(bout);
		// 写文档
		serializer.startDocument(StandardCharsets.UTF_8.name(), Boolean.valueOf(true));
		// 写根标签
		serializer.startTag(null, "room_list");
		// Attribute and tag names here must match those parseXml reads. A null version is written
		// as "0", which parseXml also uses when the attribute is missing.
		serializer.attribute(null, "customer_id", houseBean.customer_id);
		serializer.attribute(null, "version", houseBean.version == null ? "0" : houseBean.version);
		serializer.attribute(null, "create_time", houseBean.create_time);
		// 封装report标签
		serializer.startTag(null, "report");
		// The report element is written even when empty, so a later parse gives "" rather than
		// null.
		serializer.text(houseBean.measureReport == null ? "" : houseBean.measureReport);
		serializer.endTag(null, "report");
		// 遍历房间集合
		if (houseBean.roomList != null && houseBean.roomList.size() > 0) {
			// Null room fields are written as empty text, except created_by and room_status, which
			// default to "0".
			for (RoomBean room : houseBean.roomList) {
				// 写每个标签中的文本内容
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
				serializer.text(room.getRoom_status() == null ? "0" : room.getRoom_status());
				serializer.endTag(null, "room_status");
				serializer.startTag(null, "resource");
				// The resource element is written even for rooms without records, so after a
				// reload such a room has an empty list rather than null.
				if (room.resource != null && room.resource.size() > 0) {
					for (RoomResourceBean res : room.resource) {
						serializer.startTag(null, "file");
						serializer.attribute(null, "type", res.getType() == null ? "" : res.getType());
						serializer.attribute(null, "md5", res.getMd5() == null ? "" : res.getMd5());
						serializer.attribute(null, "update_time", res.getUpdate_time() == null ? "" : res.getUpdate_time());
						serializer.attribute(null, "status", res.getStatus() == null ? "" : res.getStatus());
						// The path is the element text and the other fields are attributes,
						// mirroring parseXml, which reads attributes first and then the text.
						serializer.text(res.getPath());
						serializer.endTag(null, "file");
					}
				}
				serializer.endTag(null, "resource");
				serializer.endTag(null, "room");
			}
		}
		serializer.endTag(null, "room_list");
		// 结束文档
		serializer.endDocument();
	}

}
