/*
 * Reads the plan from the launching intent inside the view hook and fills each view once; nothing
 * here updates it later.
 */
package com.renlalio.cloudlibrary.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.entity.CloudPlanBean;

/**
 * One cloud plan from CloudPlanActivity's grid (extra cloudPlanBean): its cover, title, tags,
 * rating and price, or that it is bought.
 */
public class CloudPlanDetailActivity extends BaseActivity {

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_cloud_plan_detail);
		// The extra must hold a CloudPlanBean, since its fields are read straight away.
		CloudPlanBean bean = (CloudPlanBean) getIntent().getSerializableExtra("cloudPlanBean");
		((YfHeader) findViewById(R.id.header_yfheader)).setTitle(getString(R.string.plan));
		((TextView) findViewById(R.id.tv_plan_title)).setText(bean.getTitle());
		// Tags are optional; a list such as A, B is shown as "A  B", with two spaces, and a null
		// list leaves the layout's text.
		if (bean.getTags() != null) {
			((TextView) findViewById(R.id.tv_plan_tags)).setText(TextUtils.join("  ", bean.getTags()));
		}
		// Indexes 0 to 5 match a rating of 0 to 5 stars.
		int[] stars = new int[] { R.drawable.coin_playbill_0_icon, R.drawable.coin_playbill_1_icon, R.drawable.coin_playbill_2_icon, R.drawable.coin_playbill_3_icon,
				R.drawable.coin_playbill_4_icon, R.drawable.coin_playbill_5_icon };
		// The rating arrives as text and is rounded to the nearest whole number: "3.6" gives 4 and
		// "2.5" gives 3, which picks the matching icon.
		findViewById(R.id.iv_plan_stars).setBackgroundResource(stars[(int) Math.round(Double.parseDouble(bean.getGood()))]);
		((TextView) findViewById(R.id.tv_plan_price)).setText(bean.getBought() == 1 ? getString(R.string.paid) : bean.getPrice() + getString(R.string.coin));
		// ImageLoader was set up in the application's onCreate and loads the cover into the view
		// asynchronously.
		ImageLoader.getInstance().displayImage(bean.getCover(), (ImageView) findViewById(R.id.iv_plan_cover));
	}
}
