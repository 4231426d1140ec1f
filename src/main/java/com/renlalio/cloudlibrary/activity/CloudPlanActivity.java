/*
 * Shows the cloud plans matching one room as a grid, fetched by POST from a URL kept in
 * preferences. restoreArguments fills the room fields from saved state or the launch intent.
 * onIntentReceived builds the room's tag file path from cid, roomId and isTemp, so those must
 * already be set, and then sends the first request. buildRequestParams rereads that tag file on
 * every call, so returning OK from the tag editor, or tapping the title, sends a request with the
 * current tags. A successful reply fills plans and binds a PlanAdapter; a failure clears both and
 * shows a message chosen by requestType.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.businessutil.MarkRenderer;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.CloudPlanBean;
import com.renlalio.cloudlibrary.entity.RoomLabel;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.json.GsonUtil;

import java.io.File;
import java.util.List;

public class CloudPlanActivity extends BaseActivity {

	private GridView gridView;
	private YfHeader header;

	private String cid;
	private String roomId;
	private String roomType;
	private String roomName;
	private String xoc;
	private boolean isTemp;

	/**
	 * Set in onIntentReceived before any request; buildRequestParams reads tag filters from this
	 * XML file.
	 */
	private String tagFilePath;

	/**
	 * Holds the last parsed reply and backs the grid adapter; it is null before the first success
	 * and after any failure.
	 */
	private List<CloudPlanBean> plans;

	/**
	 * requestType only picks the failure message: 1 for the first load or a reload after a tag
	 * edit, 2 for a reload from a title tap.
	 */
	private final int defaultType = 1;
	/**
	 * Read once, when the activity object is built; if the preference is missing, it is an empty
	 * string.
	 */
	private String planUrl = PreferenceStore.get().getStringValue("key_url_cloudplan", "");
	private int requestType = defaultType;


	/**
	 * Sends type, uid and brand every time; rm and the four tag filters are added only when their
	 * values exist.
	 */
	private RequestParams buildRequestParams() {
		RequestParams params = new RequestParams();
		// type
		params.put("type", "2");
		// uid
		params.put("uid", PreferenceStore.get().getStringValue("userName", ""));
		//房间类型
		if (roomType != null) {
			params.put("rm", roomType);
		}
		// brand
		String brand = PreferenceStore.get().getStringValue("userBrand", "sp");
		// Only "wy", in any letter case, maps to "2"; every other brand, including the default
		// "sp", maps to "1".
		params.put("brand", "wy".equalsIgnoreCase(brand) ? "2" : "1");

		// The file is parsed again on each call, so tags saved in RoomTagActivity are used by the
		// next request without other state changes.
		RoomLabel roomLabel = MarkRenderer.parseRoomLabel(this, tagFilePath);
		if (roomLabel != null) {
			// s3
			if (roomLabel.getTag_s() != null) {
				params.put("s3", roomLabel.getTag_s());
			}
			// pt
			if (roomLabel.getTag_r() != null && roomLabel.getTag_r().size() > 0 && roomLabel.getTag_r().get(0) != null) {
				params.put("pt", roomLabel.getTag_r().get(0));
			}
			// mtr
			if (roomLabel.getTag_m() != null) {
				params.put("mtr", roomLabel.getTag_m());
			}
			// cls
			if (roomLabel.getTag_p() != null) {
				params.put("cls", roomLabel.getTag_p());
			}
		}
		return params;
	}

	private void requestPlans(String url, RequestParams params) {
		// Each request uses a new client; the loading indicator is shown in onStart and hidden in
		// onFinish.
		HttpClient client = new HttpClient();
		client.post(url, params, new StringMessageHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				hideLoading();
			}
			
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);

				// The whole list is replaced; a reply that parses to null or to an empty list goes
				// to the no-plans branch below.
				plans = GsonUtil.fromJson(content, new TypeToken<List<CloudPlanBean>>() {
				});
				if (plans == null || plans.size() == 0) {
					// 暂时没有云方案
					findViewById(R.id.gridview).setVisibility(View.GONE);
					// The message text is not set here, so it shows whatever text the view already
					// holds.
					findViewById(R.id.message_text).setVisibility(View.VISIBLE);
					return;
				}
				findViewById(R.id.gridview).setVisibility(View.VISIBLE);
				findViewById(R.id.message_text).setVisibility(View.GONE);
				bindPlanGrid();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				hideLoading();
				TextView view =(TextView)findViewById(R.id.message_text);
				view.setVisibility(View.VISIBLE);
				// Any requestType other than 1 or 2 leaves the message text unchanged.
				if (requestType ==defaultType) {
					view.setText(getString(R.string.message_no_cloudplan_refresh));
				}else if (requestType ==2) {
					view.setText(getString(R.string.message_no_cloudplan_reset));
				}
				
				findViewById(R.id.gridview).setVisibility(View.GONE);

				// Dropping the list and the adapter keeps the grid from showing the previous
				// results after a failed reload.
				plans = null;
				gridView.setAdapter(null);
			}
		});
	}

	/**
	 * A null plans list detaches the adapter instead of binding an empty one.
	 */
	private void bindPlanGrid() {
		if (plans != null) {
			gridView.setAdapter(new PlanAdapter(plans));
		} else {
			gridView.setAdapter(null);
		}
	}

	@Override
	protected void onIntentReceived(Intent intent) {
		super.onIntentReceived(intent);
		// For example, with roomId "r7" the path is the room folder for cid and isTemp, then "r7",
		// then the file "r7tag.xml".
		tagFilePath = LocalPaths.getRoomFilePath(cid, isTemp) + File.separator + roomId + File.separator + roomId + "tag.xml";
		// request cloud plans by initial condition
		requestPlans(planUrl, buildRequestParams());
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_cloud_plan);

		header = (YfHeader) findViewById(R.id.header_yfheader);
		header.setTitle(getString(R.string.plan));
		header.setRightText(getString(R.string.brand_new));
		// 点击标题重新请求方案
		header.setTitleListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestType = 2;
				requestPlans(planUrl, buildRequestParams());
			}
		});
		// 设置右边菜单键监听
		header.setRightListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1.准备Intent
				Intent intent = new Intent();
				intent.putExtra("cid", cid);
				intent.putExtra("roomId", roomId);
				intent.putExtra("roomType", roomType);
				intent.putExtra("roomName", roomName);
				intent.putExtra("xoc", xoc);
				intent.putExtra("isTemp", isTemp);
				intent.putExtra("isFromCloudPlanActivity", true);
				// 2.启动RoomTagActivity
				launchActivityForResult("com.renlalio.cloudlibrary.activity.RoomTagActivity", intent, 1);
			}
		});
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid's adapter is a PlanAdapter, so the item at each position is the
				// CloudPlanBean shown there.
				CloudPlanBean bean = (CloudPlanBean) gridView.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("cloudPlanBean", bean);
				launchActivity("com.renlalio.cloudlibrary.activity.CloudPlanDetailActivity", intent);
			}
		});
	}

	@Override
	protected void restoreArguments(Bundle savedInstanceState) {
		super.restoreArguments(savedInstanceState);
		// Saved state takes precedence over the launch intent; the keys match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			cid = savedInstanceState.getString("cid");
			roomId = savedInstanceState.getString("roomId");
			roomName = savedInstanceState.getString("roomName");
			roomType = savedInstanceState.getString("roomType");
			xoc = savedInstanceState.getString("xoc");
			isTemp = savedInstanceState.getBoolean("bIsTemp", false);
		} else {
			Intent intent = getIntent();
			cid = intent.getStringExtra("cid");
			roomId = intent.getStringExtra("roomId");
			roomName = intent.getStringExtra("roomName");
			roomType = intent.getStringExtra("roomType");
			xoc = intent.getStringExtra("xoc");
			isTemp = intent.getBooleanExtra("bIsTemp", false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the launchActivityForResult call in the right header listener. A cancelled edit does
		// not trigger a reload.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Resets the type that a title tap may have set, so a failure now shows the refresh
			// message.
			requestType = 1;
			requestPlans(planUrl, buildRequestParams());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones restoreArguments reads, including "bIsTemp" for isTemp.
		outState.putString("cid", cid);
		outState.putString("roomId", roomId);
		outState.putString("roomName", roomName);
		outState.putString("roomType", roomType);
		outState.putString("xoc", xoc);
		outState.putBoolean("bIsTemp", isTemp);
	}

	private class PlanAdapter extends BaseArrayAdapter<CloudPlanBean> {
		/**
		 * Covers are cached in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of
		 * the 4 used by ARGB_8888.
		 */
		private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		public PlanAdapter(List<CloudPlanBean> items) {
			super(CloudPlanActivity.this, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_cloud_plan, parent, false);
				holder = new ViewHolder();
				holder.coverView = (ImageView) convertView.findViewById(R.id.iv_plan_cover);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_plan_title);
				holder.tagsLayout = (LinearLayout) convertView.findViewById(R.id.layout_plan_tags);
				holder.ratingView = (ImageView) convertView.findViewById(R.id.iv_plan_stars);
				holder.priceView = (TextView) convertView.findViewById(R.id.tv_plan_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CloudPlanBean bean = getItem(position);
			holder.titleView.setText(bean.getTitle());
			// A recycled row may still show the previous item's tags, so every tag slot is blanked
			// before tag i is written into child view i.
			for (int i = 0; i < holder.tagsLayout.getChildCount(); i++) {
				((TextView) holder.tagsLayout.getChildAt(i)).setText("");
			}
			if (bean.getTags() != null) {
				for (int i = 0; i < bean.getTags().length; i++) {
					SpannableStringBuilder spanPart = new SpannableStringBuilder(bean.getTags()[i]);
					// Gives the whole text of the tag a light grey background.
					spanPart.setSpan(new BackgroundColorSpan(Color.parseColor("#e9e9e9")), 0, bean.getTags()[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					((TextView) holder.tagsLayout.getChildAt(i)).setText(spanPart);
				}
			}
			int[] stars = new int[] { R.drawable.coin_playbill_0_icon, R.drawable.coin_playbill_1_icon, R.drawable.coin_playbill_2_icon, R.drawable.coin_playbill_3_icon,
					R.drawable.coin_playbill_4_icon, R.drawable.coin_playbill_5_icon };
			// The rating string is rounded to the nearest whole star count, so "3.6" gives 4 and
			// coin_playbill_4_icon, and "2.5" rounds up to 3.
			int rating = (int) Math.round(Double.parseDouble(bean.getGood()));
			holder.ratingView.setBackgroundResource(stars[rating]);
			// A bought value of 1 shows the paid label; anything else shows the price followed by
			// the coin unit, so a price of 30 shows "30" and then the unit.
			if (bean.getBought() == 1) {
				// 付费
				holder.priceView.setText(getString(R.string.paid));
			} else {
				// 收费
				holder.priceView.setText(bean.getPrice() + getString(R.string.coin));
			}
			// When loading starts, the error drawable is set as the background and the old bitmap
			// is cleared, so a recycled row never shows the previous cover; on success the bitmap
			// is drawn over that background, and on failure the error background stays.
			ImageLoader.getInstance().displayImage(bean.getCover(), holder.coverView, displayOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (view == null) {
						return;
					}
					view.setBackgroundResource(R.drawable.error);
					((ImageView) view).setImageBitmap(null);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (view == null) {
						return;
					}
					((ImageView) view).setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

			return convertView;
		}

		/**
		 * Holds the child views of one row so a recycled row can be filled again without lookups.
		 */
		private class ViewHolder {
			private ImageView coverView;
			private TextView titleView;
			private LinearLayout tagsLayout;
			private ImageView ratingView;
			private TextView priceView;
		}
	}
}
