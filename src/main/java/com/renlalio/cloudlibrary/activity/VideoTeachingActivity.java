package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.renlalio.cloudlibrary.R;

/**
 * 视频教学: no address of its own is configured, so it shows the help page (key_url_help), where
 * the app's teaching material is, under its own title.
 */
public class VideoTeachingActivity extends UsageHelpActivity {
    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        titleBar.setTitle(getString(R.string.tool_video_teaching));
    }
}
