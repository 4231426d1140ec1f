/*
 * Maintains customer data on local storage: it backs up a customer's rooms to a zip, restores
 * rooms from those zips, merges a temporary customer into a formal one, removes empty temporary
 * customers, and deletes or re-registers room folders and XML files that no customer list refers
 * to. Most public entry points show a confirmation dialog and then run one of the nested
 * AsyncTasks. Each task shows a WatingDialog in onPreExecute, does its file and CustomerDao work
 * in doInBackground, and reports in onPostExecute with a Toast or AlertDialog. All of them share
 * state on disk: the room, temp-client and customer XML folders from LocalPaths, and the temp
 * customer list that CustomerDao saves.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.FunctionLibrary;
import com.renlalio.common.utils.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 客户数据备份
 */
public class DataCenterBusiness {
	/**
	 * Action of the broadcast that MergeCustomerTask sends after a merge; the intent carries the
	 * temporary customer under the extra "mergeCustomer".
	 */
	public static final String mergeFinishAction = "broadcast_merge_temp_customer_to_formal_customer_finish";

	/**
	 * 恢复历史孤立文件
	 */
	private static int recoverOrphanDirectories(Context context) {
		// Number of orphan entries actually moved into the temp client folder; this is the
		// method's return value.
		int count = 0;
		File rootPath = new File(LocalPaths.getRoomDir());
		File[] files = rootPath.listFiles();
		if (files != null && files.length > 0) {
			List<Customer> customers = CustomerDao.getAllCustomers();
			// If there are no customers at all, nothing is treated as orphan and 0 is returned,
			// even when the room folder has entries.
			if (customers.size() > 0) {
				List<String> cids = new ArrayList<String>();
				for (Customer c : customers) {
					cids.add(c.getCid());
				}
				List<File> orphanFiles = new ArrayList<File>();
				for (File file : files) {
					// Matching is exact on the entry name. Any entry in the room folder, file or
					// directory, whose name equals no customer cid counts as orphan.
					int index = cids.indexOf(file.getName());
					if (index == -1) {
						orphanFiles.add(file);
					}
				}

				if (orphanFiles.size() > 0) {
					String dir = LocalPaths.getTempClientDir();
					String xmlDir = LocalPaths.getCustomerDir();
					List<Customer> list = CustomerDao.loadTempCustomers();
					for (File file : orphanFiles) {
						String xmlFileName = xmlDir + File.separator
								+ file.getName() + ".xml";
						// The customer XML is looked for in the customer folder under the same
						// name. If it cannot be parsed, a customer is built from the entry name
						// alone.
						Customer c = CustomerDao.parseCustomerXml(xmlFileName);
						if (c == null) {
							c = new Customer(file.getName());
						}
						// Resource paths are rewritten while the files are still in their old
						// place. This uses the temp flag the parsed or new customer carries,
						// before that flag is forced to true below.
						fixRoomResourcePaths(c.getCid(), c.isTemp());
						// The customer is listed and counted only when the room entry moves. The
						// XML move is attempted afterwards, and its result does not affect the
						// count.
						if (FileUtils.moveFileToDir(file.getAbsolutePath(), dir)) {
							FileUtils.moveFileToDir(xmlFileName, dir);
							c.setTemp(true);
							c.setSaveCon(false);
							c.setCstatus(context
									.getString(R.string.customer_status_history));
							list.add(c);
							count++;
						}
					}
					// The temp list is written only when at least one customer was added.
					if (count > 0) {
						CustomerDao.saveTempCustomers(list);
					}
				}
			}
		}
		return count;
	}

	/**
	 * Scans the temp client folder for directories and .xml files. Any name that starts with a
	 * digit (after ".xml" is dropped) and is missing from the temp customer list is added to that
	 * list as a history customer. Returns how many were added.
	 */
	private static int recoverOrphanXmlFiles(Context context) {
		int count = 0;
		String dir = LocalPaths.getTempClientDir();
		File rootPath = new File(dir);
		File[] files = rootPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				else if (pathname.getAbsolutePath().endsWith(".xml")) {
					return true;
				}
				return false;
			}
		});
		if (files != null && files.length > 0) {
			List<Customer> list = CustomerDao.loadTempCustomers();
			List<String> cids = new ArrayList<String>();
			for (Customer c : list) {
				cids.add(c.getCid());
			}
			for (File f : files) {
				// A folder "123" and a file "123.xml" both give the id "123". Because the id is
				// added to cids once handled, the second match is skipped, so each id is counted
				// once.
				String customerId = f.getName().replace(".xml", "");
				if (customerId.length() > 0
						&& Character.isDigit(customerId.charAt(0))) {
					int search = cids.indexOf(customerId);
					if (search == -1) {
						// The XML is read from the temp folder even when the match was a
						// directory; if it is missing or unreadable, the else branch below runs.
						Customer c = CustomerDao.parseCustomerXml(dir
								+ File.separator + customerId + ".xml");
						if (c != null) {
							c.setTemp(true);
							c.setCid(customerId);
							list.add(c);
							c.setCstatus(context
									.getString(R.string.customer_status_history));
						} else {
							// With no readable XML, a minimal customer is created whose name is
							// its cid, and its XML is written so the record exists on disk.
							c = new Customer();
							c.setCid(customerId);
							c.setCname(customerId);
							c.setCstatus(context
									.getString(R.string.customer_status_history));
							c.setTemp(true);
							CustomerDao.writeCustomerXml(c, true);
							list.add(c);
						}
						cids.add(customerId);
						count++;
					}
				}
			}
			// The list is saved whenever it is non-empty, so the existing temp list is written
			// back even when nothing new was found.
			if (list.size() > 0) {
				CustomerDao.saveTempCustomers(list);
			}
		}
		return count;
	}

	public static void backupCustomer(final Context context,
			final Customer customer) {
		// Logs a statistics event, then packs the customer only after the user confirms.
		StatService.onEvent(context, "3_databackup", customer.getCid(), 1);
		showConfirmDialog(context,
				context.getString(R.string.dialog_title_backup_customer),
				context.getString(R.string.dialog_msg_ask_backup_customer),
				new ConfirmCallback() {
					@Override
					public void onConfirm() {
						BackupCustomerTask task = new BackupCustomerTask(
								context, customer);
						task.execute();
					}
				});
	}

	public static void showClearEmptyTempDialog(final Context context) {
		// The same event id is logged again by ClearEmptyTempCustomerTask.onPreExecute once the
		// user confirms.
		StatService.onEvent(context, "3_cleartemp", "", 1);
		new AlertDialog.Builder(context).setTitle(
				context.getString(R.string.alert_dialog_tip_title)).setMessage(
				context.getString(R.string.alert_dialog_empty_temp_message))
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ClearEmptyTempCustomerTask task = new ClearEmptyTempCustomerTask(
										context);
								task.execute();
							}
						}).setNegativeButton(context.getString(R.string.cancel),
						null).show();
	}

	public static void clearHistoryCustomerData(final Context context) {
		// No confirmation here; the task itself builds a confirm dialog, and only when orphan
		// entries exist.
		ClearHistoryCustomerDataTask task = new ClearHistoryCustomerDataTask(
				context);
		task.execute();
	}

	/**
	 * Moves a temp customer's rooms to a formal customer. Returns null on success, or a localized
	 * error message naming the first step that failed. Steps run in order: make the target folder,
	 * migrate the house, remove the temp record. With sync true, the removed record is also
	 * re-added as a formal customer under the formal cid with the "merge" status.
	 */
	public static String mergeCustomer(Context context, Customer tempCustomer,
			Customer formalCustomer, boolean sync) {
		// 将目标目录建立好
		String dir3 = LocalPaths.getRoomDir() + File.separator + formalCustomer.getCid();
		File dirFile = new File(dir3);
		// mkdirs is tried only when the folder is absent. If it fails, the method returns before
		// any file is touched.
		if (!dirFile.exists() && !dirFile.mkdirs()) {
			return context.getString(R.string.merge_create_room_dir_fail);
		}

		// 迁移房源和房间
		RoomListStore helper = new RoomListStore(formalCustomer.getCid(),
				formalCustomer.isTemp());
		// The store is opened for the formal customer. Removal of the temp record happens only
		// after the migration reports success, so a failed move leaves the temp customer listed.
		boolean moved = helper.migrateHouse(tempCustomer.getCid(),
				formalCustomer.getCid());
		if (!moved) {
			return context.getString(R.string.move_room_file_fail);
		}
		// 删除临时客户
		Customer removed = CustomerDao
				.removeTempCustomer(tempCustomer.getCid());
		// A null result from removeTempCustomer is reported as failure, although the room files
		// have already been migrated by then.
		if (removed != null) {
			if (sync) {
				removed.setCid(formalCustomer.getCid());
				removed.setTemp(false);
				removed.setCstatus(context.getString(R.string.customer_status_merge));
				CustomerDao.addFormalCustomer(removed);
			}
			return null;
		} else {
			return context.getString(R.string.remove_temp_customer_fail);
		}
	}

	/**
	 * 合并临时客户
	 * 
	 * @param context
	 *            上下文.
	 * @param tempCustomer
	 *            临时客户.
	 * @param formalCustomer
	 *            要合并的正式客户信息.
	 */
	public static void startMergeCustomer(final Context context,
			Customer tempCustomer, Customer formalCustomer) {
		// Returns at once; the outcome is reported on the main thread in
		// MergeCustomerTask.onPostExecute.
		final MergeCustomerTask task = new MergeCustomerTask(context,
				tempCustomer, formalCustomer);
		task.execute();
	}

	// 去掉房间资源路径中的客户房间目录前缀，有改动则保存
	public static void fixRoomResourcePaths(String cid, boolean temp) {
		// Strips the customer's room file path from each resource path. For example, with path
		// "/r/12", the resource "/r/12/a.jpg" becomes "/a.jpg". String.replace removes every
		// occurrence of the path, not only the leading one.
		HouseBean house = RoomListStore.loadHouseBean(cid, temp);
		String path = LocalPaths.getRoomFilePath(cid, temp);
		// The house returned by loadHouseBean is dereferenced directly, so it must not be null.
		List<RoomBean> roomList = house.roomList;
		if (roomList != null && roomList.size() > 0) {
			boolean modified = false;
			// Iterates house.roomList directly; it is the same list as roomList checked above.
			for (RoomBean room : house.roomList) {
				List<RoomResourceBean> resource = room.resource;
				if (resource != null && resource.size() > 0) {
					for (RoomResourceBean r : room.resource) {
						// Each resource path must be non-null here, or startsWith throws.
						if (r.getPath().startsWith(path)) {
							r.setPath(r.getPath().replace(path, ""));
							modified = true;
						}
					}
				}
			}
			// The room list XML, named "<cid>.roomlist.xml" in the same folder, is written under
			// the store's lock only when at least one path changed.
			if (modified) {
				String fileName = path + File.separator + cid + ".roomlist.xml";
				RoomListStore.saveXmlWithLock(fileName, house);
			}
		}
	}

	/** 恢复客户的数据 */
	public static void recoverCustomers(final Context context,
			final Set<Customer> customers, final RecoveryCallback callback) {
		// Logs the recovery event and waits for confirmation. RecoverCustomersTask then unzips and
		// resyncs every selected customer and calls callback when it finishes.
		StatService.onEvent(context, "dataRecovery", "", 1);

		showConfirmDialog(context,
				context.getString(R.string.dialog_title_recover_customer),
				context.getString(R.string.dialog_msg_ask_recover_customer),
				new ConfirmCallback() {
					@Override
					public void onConfirm() {
						RecoverCustomersTask task = new RecoverCustomersTask(
								context, customers, callback);
						task.execute();
					}
				});
	}

	public static void showRecoveryHistoryDialog(final Context context) {
		// The same event id is logged again in RecoveryHistoryCustomerTask.onPreExecute after
		// confirmation.
		StatService.onEvent(context, "3_backtotemp", "", 1);

		new AlertDialog.Builder(context).setTitle(
				context.getString(R.string.alert_dialog_tip_title))
				.setMessage(context.getString(R.string.alert_dialog_recovery_tip_message))
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								RecoveryHistoryCustomerTask task = new RecoveryHistoryCustomerTask(
										context);
								task.execute();
							}
						}).setNegativeButton(context.getString(R.string.cancel),
						null).show();
	}

	/**
	 * 合并临时用户的异步任务
	 * 
	 */
	public static class MergeCustomerTask extends
			AsyncTask<Void, Void, String> {

		private Context context;
		private Customer tempCustomer;
		private Customer formalCustomer;
		/**
		 * Created in onPreExecute; onPostExecute dismisses it, so the task must be started with
		 * execute() on the main thread.
		 */
		private WatingDialog dialog;

		public MergeCustomerTask(Context context, Customer customer,
				Customer saleCustomer) {
			this.context = context;
			this.tempCustomer = customer;
			this.formalCustomer = saleCustomer;
		}

		@Override
		protected String doInBackground(Void... params) {
			// sync is false, so the temp record is removed but not re-added as a formal customer.
			return mergeCustomer(context, tempCustomer, formalCustomer, false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A null result means success; any other value is the error text from mergeCustomer,
			// shown as a long toast.
			if (result == null) {
				Toast.makeText(context,
						context.getString(R.string.merge_success),
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}
			// The finish broadcast is sent and RoomListActivity is opened whether the merge
			// succeeded or failed.
			Intent intent = new Intent(mergeFinishAction);
			intent.putExtra("mergeCustomer", tempCustomer);
			BusinessUtil.sendBroadcastWithPermission(context, intent);
			// The activity is named by class string and receives the formal customer plus the flag
			// isMerge=true.
			Intent roomList = new Intent().setClassName(context, "com.renlalio.cloudlibrary.activity.RoomListActivity");
			roomList.putExtra("customer", formalCustomer);
			roomList.putExtra("isMerge", true);
			context.startActivity(roomList);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new WatingDialog(context);
			dialog.show();

			StatService.onEvent(context, "mergeCustomer", "", 1);
		}
	}

	/**
	 * Finds room-folder entries whose names match no customer cid, the same rule
	 * recoverOrphanDirectories uses. After the user confirms, they are deleted recursively.
	 */
	private static class ClearHistoryCustomerDataTask extends
			AsyncTask<Void, String, Void> {
		private Context context;
		private WatingDialog dialog;
		/** Built by the scan, shown from onPostExecute on the main thread. */
		private AlertDialog.Builder confirm;

		public ClearHistoryCustomerDataTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			File rootPath = new File(LocalPaths.getRoomDir());
			File[] files = rootPath.listFiles();
			if (files != null && files.length > 0) {
				List<Customer> customers = CustomerDao.getAllCustomers();
				if (customers.size() > 0) {
					List<String> cids = new ArrayList<String>();
					for (Customer c : customers) {
						cids.add(c.getCid());
					}
					final List<File> orphanFiles = new ArrayList<File>();
					for (File file : files) {
						// contains is the same exact-name match as the indexOf test in
						// recoverOrphanDirectories.
						if (!cids.contains(file.getName())) {
							orphanFiles.add(file);
						}
					}

					if (orphanFiles.size() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle(context
								.getString(R.string.alert_dialog_tip_title));
						// The orphan count is formatted into the confirmation message.
						builder.setMessage(context.getString(
								R.string.delete_orphan_room_customer_confirm,
								orphanFiles.size()));
						builder.setCancelable(true);
						builder.setPositiveButton(
								context.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Deletion happens only when OK is clicked, after
										// doInBackground has returned; cancelling the dialog
										// deletes nothing.
										for (File file : orphanFiles) {
											FileUtils.deleteRecursively(file
													.getAbsolutePath());
										}
										publishProgress(context
												.getString(R.string.delete_orphan_room_customer_finish));
									}
								});
						confirm = builder;
					}
					else {
						// When no entry is orphaned, a toast says so through onProgressUpdate. If
						// the room folder is empty or there are no customers, neither a toast nor
						// a dialog appears.
						publishProgress(context
								.getString(R.string.orphan_room_customer_not_exist));
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			dialog = null;
			// confirm stays null unless orphan entries were found.
			if (confirm != null) {
				confirm.show();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			StatService.onEvent(context, "customerClear", "", 1);
			dialog = new WatingDialog(context);
			dialog.show();
		}

	}

	/**
	 * 备份客户信息
	 * 
	 */
	private static class BackupCustomerTask extends
			AsyncTask<Void, Void, Boolean> {
		private Context context;
		private Customer customer;
		private WatingDialog dialog;
		/**
		 * startTime is set in onPreExecute and endTime in onPostExecute; their difference is shown
		 * as the time the backup took.
		 */
		private long startTime, endTime;
		/**
		 * Gets "cancel" appended when the waiting dialog is cancelled. It is also passed to
		 * packHouseZip.
		 */
		private StringBuilder cancelMarker = new StringBuilder();

		public BackupCustomerTask(Context context, Customer customer) {
			this.context = context;
			this.customer = customer;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null cid or the cid "0" skips packing and returns null, which is shown as failure.
			if (customer.getCid() != null && !"0".equals(customer.getCid())) {
				try {
					Boolean result = RoomListStore.packHouseZip(
							customer.getCid(), customer.isTemp(), cancelMarker);
					// The customer is re-read from CustomerDao, and backup=true is saved whatever
					// packHouseZip returned. Any exception on this path, including a null lookup,
					// makes the result null.
					Customer clonedTempCustomer = CustomerDao.findCustomer(
							customer.getCid(), customer.isTemp());
					clonedTempCustomer.setBackup(true);
					CustomerDao.updateCustomer(clonedTempCustomer);
					return result;
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
				// The dialog is suppressed only when the marker starts with "cancel". An untouched
				// marker gives indexOf -1, so the dialog shows; after a cancel it gives 0, so it
				// does not.
				if (cancelMarker.indexOf("cancel") != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					endTime = System.currentTimeMillis();
					StringBuffer msgBuffer = new StringBuffer();
					msgBuffer.append(context
							.getString(R.string.used_backup_time_info));
					msgBuffer.append(FunctionLibrary.formatMillisecond(endTime
							- startTime));
					msgBuffer.append("\n");
					builder.setMessage(msgBuffer.toString());
					builder.setCancelable(true);
					builder.setPositiveButton(context.getString(R.string.ok),
							null);
					// Only TRUE gets the success title; both FALSE and null get the fail title.
					if (result != null) {
						if (result) {
							builder.setTitle(context
									.getString(R.string.zip_success));
						}
						else {
							builder.setTitle(context.getString(R.string.fail));
						}
					}
					else {
						builder.setTitle(context.getString(R.string.fail));
					}
					builder.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			dialog = new WatingDialog(context);
			dialog.setMessage(context
					.getString(R.string.backup_data_progress_message));
			dialog.show();
			// Cancelling only records the marker; the task is not cancelled and still runs to
			// onPostExecute.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelMarker.append("cancel");
				}
			});
		}
	}

	/**
	 * Deletes temp customers that have no rooms, or whose rooms hold no resource that is not
	 * marked deleted. Removes their folder and XML and rewrites the temp list.
	 */
	private static class ClearEmptyTempCustomerTask extends
			AsyncTask<Void, Void, Integer> {
		private WatingDialog dialog;
		private Context context;

		public ClearEmptyTempCustomerTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			List<Customer> list = CustomerDao.loadTempCustomers();
			List<Customer> del = new ArrayList<Customer>();
			String targetDir = LocalPaths.getTempClientDir();
			for (Customer c : list) {
				RoomListStore r = new RoomListStore(c.getCid(), true);
				HouseBean house = r.ensureLoaded();
				// A null house or an empty room list counts as empty and goes to the else branch.
				if (house != null && house.getRoomList() != null
						&& house.getRoomList().size() > 0) {
					int count = 0;
					for (RoomBean room : house.getRoomList()) {
						List<RoomResourceBean> rlist = room.resource;
						if (rlist != null) {
							for (RoomResourceBean rr : rlist) {
								if (!rr.isDelete()) {
									count++;
								}
							}
						}
					}
					// Example: two rooms whose resources are all isDelete() give count 0, so the
					// customer is removed. One live resource anywhere keeps it.
					if (count == 0) {
						// Both the customer's folder and its XML file under the temp client folder
						// are deleted.
						FileUtils.deleteRecursively(targetDir + File.separator
								+ c.getCid());
						FileUtils.deleteRecursively(targetDir + File.separator
								+ c.getCid() + ".xml");
						del.add(c);
					}
				}
				else {
					FileUtils.deleteRecursively(targetDir + File.separator
							+ c.getCid());
					FileUtils.deleteRecursively(targetDir + File.separator
							+ c.getCid() + ".xml");
					del.add(c);
				}
			}
			if (del.size() > 0) {
				// del holds the very objects taken from list, so removeAll drops exactly those
				// entries.
				list.removeAll(del);
				CustomerDao.saveTempCustomers(list);
			}
			// The number removed is formatted into the delete_successful toast.
			return del.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
				dialog = null;
				Toast.makeText(context,
						context.getString(R.string.delete_successful, result),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			StatService.onEvent(context, "3_cleartemp", "", 1);
			dialog = new WatingDialog(context);
			dialog.show();
		}
	}

	/**
	 * For each selected customer, extracts <roomPath>/<cid>.zip into roomPath, then rebuilds the
	 * rooms from the folders. The two counters returned by syncRoomsFromFolders are summed over
	 * all customers.
	 */
	private static class RecoverCustomersTask extends
			AsyncTask<Void, Void, int[]> {

		private Context context;
		private RecoveryCallback callback;
		private Set<Customer> customers;
		private WatingDialog dialog;

		public RecoverCustomersTask(Context context,
				Set<Customer> customers, RecoveryCallback callback) {
			this.context = context;
			this.callback = callback;
			this.customers = customers;
		}

		@Override
		protected int[] doInBackground(Void... params) {
			boolean found = false;
			// The two totals are shown with the room_result_tip_title and merge_result_tip_title
			// strings.
			int[] totalCount = new int[2];
			for (Customer customer : customers) {
				if (customer.getCid() != null && !"0".equals(customer.getCid())) {
					found = true;
					try {
						String roomPath = LocalPaths.getRoomFilePath(
								customer.getCid(), customer.isTemp());
						String targetPath = roomPath
								+ File.separator
								+ customer.getCid()
								+ ".zip";
						// A failed extraction is only logged; the sync below still runs, so rooms
						// already in the folders are still counted.
						ZipUtils.extractZip(targetPath, roomPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					int[] result = RoomListStore.syncRoomsFromFolders(
							customer.getCid(), customer.isTemp());
					totalCount[0] += result[0];
					totalCount[1] += result[1];
				}
			}
			// Null means no customer had a usable cid, including an empty set, and leads to the
			// fail dialog.
			if (found) {
				return totalCount;
			}
			return null;
		}

		@Override
		protected void onPostExecute(int[] result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
				dialog = null;
				// The callback runs before any result dialog, whether recovery succeeded or not.
				if (callback != null) {
					callback.onFinished();
				}
				if (result != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.recover_result_title));
					StringBuffer buf = new StringBuffer();
					buf.append(context.getString(R.string.room_result_tip_title,
							result[0]));
					buf.append("\n");
					buf.append(context.getString(R.string.merge_result_tip_title,
							result[1]));
					builder.setMessage(buf.toString());
					builder.setCancelable(true);
					builder.setPositiveButton(context.getString(R.string.ok),
							null);
					builder.show();
				}
				else {
					new AlertDialog.Builder(context).setTitle(
							context.getString(R.string.fail))
							.setCancelable(true)
							.setPositiveButton(context.getString(R.string.ok),
									null).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new WatingDialog(context);
			dialog.show();
		}
	}

	/**
	 * Shows an OK/Cancel dialog and calls callback.onConfirm on the main thread only when OK is
	 * pressed.
	 */
	private static void showConfirmDialog(final Context context,
			String title, String msg, final ConfirmCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		// Not cancelable, so a touch outside does not close it. The key listener below closes it
		// on the Back key instead.
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						callback.onConfirm();
					}
				});
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// 监听按键是否按下
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					dialog.dismiss();
				}
				// Returning false leaves the key event unconsumed.
				return false;
			}
		});
		builder.show();
	}

	/**
	 * Runs from the confirm dialog's OK button, on the main thread.
	 */
	private interface ConfirmCallback {
		void onConfirm();
	}

	/**
	 * Called on the main thread by RecoverCustomersTask after its waiting dialog is dismissed,
	 * whatever the outcome.
	 */
	public interface RecoveryCallback {
		void onFinished();
	}

	/**
	 * Re-registers orphan data as temp history customers and toasts a summary. Folders are moved
	 * first, so the XML scan finds them already in the saved temp list and does not count them
	 * twice.
	 */
	private static class RecoveryHistoryCustomerTask extends
			AsyncTask<Void, Void, String> {
		private Context context;
		private WatingDialog dialog;

		public RecoveryHistoryCustomerTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			int count = recoverOrphanDirectories(context);
			int count2 = recoverOrphanXmlFiles(context);
			// The message is chosen by which counts are positive. For example, count 3 and count2
			// 0 selects recovery_history_detail_msg with 3; both zero gives the "none found"
			// message.
			if (count > 0 && count2 > 0) {
				return context.getString(R.string.recovery_history_create_new_realm_detail_msg,
						count, count2);
			}
			else if (count > 0) {
				return context.getString(R.string.recovery_history_detail_msg, count);
			}
			else if (count2 > 0) {
				return context.getString(R.string.recovery_xml_history_detail_msg,
						count2);
			}
			else {
				return context.getString(R.string.recovery_history_no_found_msg);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
				dialog = null;
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			StatService.onEvent(context, "3_backtotemp", "", 1);
			dialog = new WatingDialog(context);
			dialog.show();
		}
	}
}
