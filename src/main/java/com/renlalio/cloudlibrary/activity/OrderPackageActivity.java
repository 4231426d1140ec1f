/*
 * Lists the packages passed in the intent's "packages" extra, one inflated row per package
 * followed by a divider, inside package_container. initData adds to container, which only initView
 * assigns, so initView must run before initData.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Package;

import java.util.List;

/**
 * @Description: 订单包裹界面
 */

public class OrderPackageActivity extends BaseActivity {
    private LinearLayout container;

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        // The extra is expected to be a serializable List<Package>. The cast is unchecked, so a
        // wrong element type only fails when the loop reads an item.
        @SuppressWarnings("unchecked")
        List<Package> pkgs = (List<Package>) this.getIntent()
                .getSerializableExtra("packages");
        LayoutInflater inflater = this.getLayoutInflater();
        for (Package pkg : pkgs) {
            // Inflated without a parent so that each row gets its own views; its six text fields
            // are filled from the package's getters.
            View pkgLayout = (LinearLayout) inflater.inflate(
                    R.layout.package_list_item, null);
            TextView pkgnumView = (TextView) pkgLayout
                    .findViewById(R.id.pkgnum);
            TextView pkgnameView = (TextView) pkgLayout
                    .findViewById(R.id.pkgname);
            TextView batchView = (TextView) pkgLayout
                    .findViewById(R.id.pkg_pici);
            TextView stepView = (TextView) pkgLayout
                    .findViewById(R.id.pkg_liucheng);
            TextView rukuView = (TextView) pkgLayout
                    .findViewById(R.id.pkg_ruku);
            TextView chucangView = (TextView) pkgLayout
                    .findViewById(R.id.pkg_chucang);
            pkgnumView.setText(pkg.getPkgnum());
            pkgnameView.setText(pkg.getPkgname());
            batchView.setText(pkg.getBatch());
            stepView.setText(pkg.getStep());
            rukuView.setText(pkg.getRuku());
            chucangView.setText(pkg.getChucang());
            container.addView(pkgLayout);
            //设置一条横线
            LinearLayout lineLayout = (LinearLayout) inflater.inflate(R.layout.view_divider_horizontal, null);
            container.addView(lineLayout);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_package);
        container = (LinearLayout) findViewById(R.id.package_container);
    }
}
