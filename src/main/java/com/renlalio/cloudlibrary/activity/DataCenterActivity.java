/*
 * Offers five rows, each starting one data operation. The backup row runs a DataSyncController
 * sync and the recovery row opens DataRecoveryActivity. The import, export and sync rows call
 * DataCenterBusiness to show the clear-empty-temp dialog, clear history customer data and show the
 * recovery history dialog.
 */
package com.renlalio.cloudlibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.DataCenterBusiness;
import com.renlalio.cloudlibrary.businessutil.DataSyncController;

public class DataCenterActivity extends BaseActivity {
    private RelativeLayout backupLayout;
    private RelativeLayout recoveryLayout;
    private RelativeLayout importLayout;
    private RelativeLayout exportLayout;
    private RelativeLayout syncLayout;

    /**
     * Created in onInitView; the backup row's listener assumes it is already set when a click
     * arrives.
     */
    private DataSyncController dataCenterManager;

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_data_center);
        backupLayout = (RelativeLayout) this.findViewById(R.id.rl_backup);
        recoveryLayout = (RelativeLayout) this.findViewById(R.id.rl_recovery);
        importLayout = (RelativeLayout) this.findViewById(R.id.rl_import);
        exportLayout = (RelativeLayout) this.findViewById(R.id.rl_export);
        syncLayout = (RelativeLayout) this.findViewById(R.id.rl_sync);

        dataCenterManager = new DataSyncController(this);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // The action wired to each row here differs from what its id suggests, so change behaviour
        // in these listeners rather than by reading the layout ids.
        backupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataCenterManager.startSync();
            }
        });
        recoveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity("com.renlalio.cloudlibrary.activity.DataRecoveryActivity");
            }
        });
        importLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCenterBusiness.showClearEmptyTempDialog(DataCenterActivity.this);
            }
        });
        exportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCenterBusiness.clearHistoryCustomerData(DataCenterActivity.this);
            }
        });
        syncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCenterBusiness.showRecoveryHistoryDialog(DataCenterActivity.this);
            }
        });
    }
}
