/*
 * Shows a grid of image seeds and downloads each seed's images to local storage, one seed at a
 * time. The seed list comes from a local JSON file or from a bundled asset, whichever has the
 * newer version. It survives recreation as JSON in the saved state and is written back on destroy
 * and after each download run. Each seed holds albums under "data", and each album maps image URLs
 * to a downloaded flag under "images"; countImages turns those flags into progress. The grid
 * button starts or stops a DownloadTask, tracked in downloadTasks by the seed's description, and a
 * fully downloaded seed opens in GoutongbaoSeedActivity.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.utils.PictureUtil;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.json.GsonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The button handler starts a task only while downloadTasks is empty, so at most one seed
 * downloads at a time. The map is synchronized, and its own lock also guards the check-then-remove
 * a task does when it finishes.
 */
public class GoutongbaoActivity extends BaseActivity {

    /**
     * 所有数据
     */
    private List<Map<String, Object>> seedsList;
    /**
     * GridView
     */
    private GridView gridView;
    /**
     * Adapter
     */
    private GoutongbaoAdapter adapter;
    /**
     * 所有下载线程
     */
    private Map<String, DownloadTask> downloadTasks = Collections.synchronizedMap(
            new HashMap<String, DownloadTask>());

    @Override
    protected void setupAdapter(Intent intent) {
        super.setupAdapter(intent);
        // Needs gridView from initViews and seedsList from restoreState or loadSeeds to be set
        // before it runs.
        adapter = new GoutongbaoAdapter(this, seedsList);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_goutongbao);
        gridView = (GridView) findViewById(R.id.grid_view);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation the list comes back from the JSON stored by onSaveInstanceState, so
            // download flags set since the last save to disk are kept.
            seedsList = GsonUtil.fromJson(savedInstanceState.getString("seedsList"), new TypeToken<List<Map<String, Object>>>() {
            });
        } else {
            // On first start the list is read from disk or assets; see loadSeeds.
            loadSeeds();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel only raises each task's own flag. A task keeps working until it next checks that
        // flag, and its onPostExecute still saves the seeds again afterwards.
        Set<Map.Entry<String, DownloadTask>> entrySet = downloadTasks.entrySet();
        for (Map.Entry<String, DownloadTask> entry : entrySet) {
            entry.getValue().cancel();
        }
        downloadTasks.clear();
        // Writes the current flags to the seeds file so that images already downloaded are not
        // fetched again next time.
        saveSeeds();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a JSON string; restoreState parses it back with the same TypeToken.
        outState.putString("seedsList", GsonUtil.toJson(seedsList));
    }

    /**
     * 加载种子数据
     */
    private void loadSeeds() {
        try {
            // A missing or unreadable local file raises IOException, and the catch falls back to
            // the bundled asset.
            String json = IOstreamUtil.readTextFromInput(LocalPaths.getSeedsPath(this), "UTF-8");
            seedsList = GsonUtil.fromJson(json, new TypeToken<List<Map<String, Object>>>() {
            });
            String localVersion = readVersion(seedsList);
            List<Map<String, Object>> assetSeeds = loadAssetSeeds();
            String assetVersion = readVersion(assetSeeds);
            // Versions are compared as strings character by character, so "1.2" sorts below "1.3",
            // and an empty local version sorts below any non-empty asset version. In those cases
            // the bundled list replaces the local one wholesale.
            if (localVersion.compareTo(assetVersion) < 0) {
                seedsList = assetSeeds;
            }
        } catch (IOException e) {
            seedsList = loadAssetSeeds();
        }
    }

    /**
     * Looks only at the "version" of the first seed; returns an empty string when the list is null
     * or empty or that key is absent.
     */
    private String readVersion(List<Map<String, Object>> seedsList) {
        String version = "";
        if (seedsList != null && seedsList.size() > 0) {
            Object obj = seedsList.get(0).get("version");
            if (obj != null) {
                version = obj.toString();
            }
        }
        return version;
    }

    /**
     * If opening or reading the asset throws IOException, an empty list is returned instead.
     */
    private List<Map<String, Object>> loadAssetSeeds() {
        try {
            return GsonUtil.fromJson(IOstreamUtil.readTextFromInput(getAssets().open("goutongbao.json"), "UTF-8"), new TypeToken<List<Map<String, Object>>>() {
            });
        } catch (IOException e) {
            return new ArrayList<Map<String, Object>>();
        }
    }

    /**
     * 保存种子数据
     */
    private void saveSeeds() {
        try {
            String seedsPath = LocalPaths.getSeedsPath(this);
            String jsonStr = GsonUtil.toJson(seedsList);
            // FileOutputStream truncates the file, so the whole list is rewritten on every save.
            FileOutputStream fout = new FileOutputStream(seedsPath);
            IOstreamUtil.writeTextIntoOutput(jsonStr, fout, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计一条种子的全部图片数和已下载成功的图片数
     *
     * @param seedLists 一条种子
     * @return 返回 HashMap:{ "imagesTotal": 图片数, "imgesDownload": 已下载成功的图片数 }
     */
    @SuppressWarnings("unchecked")
    private Map<String, Integer> countImages(List<Map<String, Object>> seedLists) {
        // Walks every album in one seed's "data" list; an album without "images" counts as zero.
        // Each image value is cast to Boolean, which is how Gson reads JSON true/false. Example:
        // albums {a:true, b:false} and {c:true} give imagesTotal 3 and imgesDownload 2.
        Map<String, Integer> map = new HashMap<String, Integer>();
        Map<String, Object> images = null;
        int imagesTotal = 0;
        int imgesDownload = 0;
        int count = 0;
        for (Map<String, Object> item : seedLists) {
            count = 0;
            images = (Map<String, Object>) item.get("images");
            if (images != null) {
                count = images.entrySet().size();
                Set<Map.Entry<String, Object>> entrySets = images.entrySet();
                for (Map.Entry<String, Object> entry : entrySets) {
                    if ((Boolean) entry.getValue()) {
                        imgesDownload++;
                    }
                }
            }
            imagesTotal += count;
        }
        map.put("imagesTotal", imagesTotal);
        map.put("imgesDownload", imgesDownload);
        return map;
    }

    //====================================================================//
    //                          内部类
    //====================================================================//

    /**
     * 种子列表的GridView Adapter
     */
    private class GoutongbaoAdapter extends BaseArrayAdapter<Map<String, Object>> {

        /**
         * Cover drawables are picked by grid position: position 0 shows cover 1, and so on through
         * these eight entries.
         */
        private int[] thumbnailIds = {R.drawable.goutongbao_cover_1, R.drawable.goutongbao_cover_2,
                R.drawable.goutongbao_cover_3, R.drawable.goutongbao_cover_4,
                R.drawable.goutongbao_cover_5, R.drawable.goutongbao_cover_6,
                R.drawable.goutongbao_cover_7, R.drawable.goutongbao_cover_8};

        public GoutongbaoAdapter(Context context, List<Map<String, Object>> seedsList) {
            super(context, seedsList);
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final Map<String, Object> item = (Map<String, Object>) getItem(position);
            // A recycled row brings its ViewHolder in the view tag, and every field is rebound
            // below to this position's seed.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_goutongbao, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                holder.actionButton = (ImageButton) convertView.findViewById(R.id.download_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Records which seed this row now shows. DownloadTask compares this with its own
            // seed's description before touching the bar, because the row may since have been
            // recycled for another seed.
            holder.tag = item.get("description");
            //缩略图
            holder.thumbnail.setImageBitmap(PictureUtil.readBitmap(GoutongbaoActivity.this, thumbnailIds[position]));
            //标题
            holder.titleView.setText(item.get("description").toString());
            //数据
            List<Map<String, Object>> seedLists = (List<Map<String, Object>>) item.get("data");
            //统计
            Map<String, Integer> statis = countImages(seedLists);
            int imgesDownload = statis.get("imgesDownload");
            int imagesTotal = statis.get("imagesTotal");
            //进度条
            holder.progressBar.setProgress((int) ((imgesDownload * 1.0 / imagesTotal) * 100));
            // Example: 3 of 8 gives (int)(0.375*100) = 37. With no images the ratio is 0/0, which
            // is NaN and casts to 0. The button and bar hide when nothing is left to fetch.
            if (imagesTotal == 0 || imgesDownload == imagesTotal) {
                holder.actionButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }
            final ViewHolder finalHolder = holder;
            //下载按钮点击事件：同时只能有一条种子下载
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An existing task for this description means this seed is downloading, so the
                    // click pauses it. Otherwise a new task starts only if no other seed has one.
                    DownloadTask task = downloadTasks.get(item.get("description"));
                    if (task == null) {
                        Set<Map.Entry<String, DownloadTask>> set = downloadTasks.entrySet();
                        if (set.size() == 0) {
                            finalHolder.actionButton.setBackgroundResource(R.drawable.btn_download_pause);
                            task = new DownloadTask(item, finalHolder);
                            task.execute();
                            downloadTasks.put((String) item.get("description"), task);
                            showToast(R.string.download_started);
                        } else {
                            showToast(R.string.download_in_progress);
                        }
                    } else {
                        finalHolder.actionButton.setBackgroundResource(R.drawable.btn_download);
                        // Pausing keeps images already fetched, since their flags are already
                        // true; a later click starts a fresh task that skips them.
                        task.cancel();
                        downloadTasks.remove(item.get("description"));
                        showToast(R.string.download_stopped);
                    }
                }
            });
            //GridView点击事件：全部下载完成后打开图集
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Integer> statis = countImages((List<Map<String, Object>>) item.get("data"));
                    // Compared as ints because == on two Integer objects would compare references.
                    // The album list opens only when every image of the seed is on disk; otherwise
                    // the click does nothing.
                    if (statis.get("imgesDownload").intValue() == statis.get("imagesTotal").intValue()) {
                        Intent intent = new Intent();
                        // Passes the whole seed map; GoutongbaoSeedActivity reads it back with
                        // getSerializableExtra("seeds").
                        intent.putExtra("seeds", (Serializable) item);
                        openActivity("com.renlalio.cloudlibrary.activity.GoutongbaoSeedActivity", intent);
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * ViewHolder
     */
    private class ViewHolder {
        ImageView thumbnail;
        TextView titleView;
        ProgressBar progressBar;
        ImageButton actionButton;
        /**
         * Description of the seed this row currently shows. It is set in getView and read by
         * DownloadTask.onProgressUpdate.
         */
        Object tag;
    }

    /**
     * 图片下载线程
     */
    private class DownloadTask extends AsyncTask<Void, String, Void> {

        private Map<String, Object> seed;
        private ViewHolder holder;
        private List<Map<String, Object>> seeds;
        private String savePath;
        /**
         * Both counts start from countImages in onPreExecute. downloadedImages then grows by one
         * per saved image in onProgressUpdate, on the UI thread.
         */
        private int totalImages;
        private int downloadedImages;
        /**
         * Set by cancel() or by a setup or I/O failure. It is checked before each album and each
         * image, so a stop takes effect only after the current image finishes.
         */
        private boolean cancelled;

        /**
         * holder is the row that started the task; that row may later be rebound to another seed,
         * see ViewHolder.tag.
         */
        public DownloadTask(Map<String, Object> seed, ViewHolder holder) {
            this.seed = seed;
            this.holder = holder;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. A seed without "data" is marked
            // cancelled, so the background step only unregisters the task.
            this.seeds = (List<Map<String, Object>>) seed.get("data");
            if (seeds != null) {
                Map<String, Integer> statis = countImages(this.seeds);
                this.totalImages = statis.get("imagesTotal");
                this.downloadedImages = statis.get("imgesDownload");
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress((int) ((downloadedImages * 1.0 / totalImages) * 100));
                //创建目录
                savePath = LocalPaths.getImageDir(GoutongbaoActivity.this) + "/" + seed.get("description");
                File saveDir = new File(savePath);
                if (!saveDir.exists()) {
                    if (!saveDir.mkdirs()) {
                        this.cancelled = true;
                    }
                }
            } else {
                this.cancelled = true;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... p1) {
            if (!cancelled) {
                //所有图片
                List<Map<String, Object>> seeds = this.seeds;
                //当前图集
                Map<String, Object> item = null;
                //图集图片集
                Map<String, Object> images = null;
                // The labelled block lets a stop leave both loops at once while still reaching the
                // unregistering step after it.
                accomplished:
                {
                    for (int i = 0; i < seeds.size(); i++) {
                        if (cancelled) {
                            break accomplished;
                        }
                        item = seeds.get(i);
                        String path = savePath + "/" + item.get("id").toString();
                        File dirPath = new File(path);
                        if (!dirPath.exists()) {
                            // A failure to create an album directory sends its text through the
                            // message branch of onProgressUpdate and ends the run here.
                            if (!dirPath.mkdirs()) {
                                publishProgress(getString(R.string.create_dir_failed));
                                return null;
                            }
                        }
                        images = (Map<String, Object>) item.get("images");
                        Set<Map.Entry<String, Object>> entrySets = images.entrySet();
                        for (Map.Entry<String, Object> entry : entrySets) {
                            if (cancelled) {
                                break accomplished;
                            }
                            String url = entry.getKey();
                            // Only images still flagged false are fetched, so a resumed run
                            // continues where the last one stopped.
                            if (!(Boolean) entry.getValue()) {
                                try {
                                    URL urlObj = new URL(url);
                                    HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                                    conn.setConnectTimeout(5 * 1000);
                                    conn.setRequestMethod("GET");
                                    conn.setRequestProperty(
                                            "Accept",
                                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                                    conn.setRequestProperty("Accept-Language", "zh-CN");
                                    conn.setRequestProperty("Charset", "UTF-8");
                                    // getInputStream throws FileNotFoundException when the
                                    // resource is missing, for instance on HTTP 404. The handler
                                    // below treats that as a single-image failure.
                                    InputStream is = conn.getInputStream();
                                    //文件名
                                    String fileName = FileUtils.getFileName(url, true);
                                    FileOutputStream fout;
                                    // If the output file can't be opened, the stream and
                                    // connection are released before rethrowing to the per-image
                                    // handler.
                                    try {
                                        fout = new FileOutputStream(new File(path, fileName));
                                    } catch (FileNotFoundException e) {
                                        is.close();
                                        conn.disconnect();
                                        throw e;
                                    }
                                    IOstreamUtil.writeBinaryDataIntoOutput(is, fout);
                                    publishProgress(new String[]{"1"});
                                    // The flag is set only after the bytes are written. It goes
                                    // into this seed's own images map, so later countImages calls
                                    // on the seed see it.
                                    entry.setValue(true);
                                } catch (FileNotFoundException e) {
                                    // A missing image or unwritable file fails only this image,
                                    // and the loop moves on to the next.
                                    entry.setValue(false);
                                    publishProgress(new String[]{"0"});
                                } catch (IOException e) {
                                    // Any other I/O error stops the whole run after reporting it.
                                    entry.setValue(false);
                                    this.cancelled = true;
                                    publishProgress(new String[]{"0"});
                                }
                            }
                        }
                    }
                }
            }
            // Removes the entry only if it still points to this task, so a newer task under the
            // same description is left alone. Holding the map's lock makes the get and the remove
            // one step.
            synchronized (downloadTasks) {
                if (downloadTasks.get(seed.get("description")) == this) {
                    downloadTasks.remove(seed.get("description"));
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // "1" means one image was saved, "0" means one image failed, and anything else is a
            // message shown as it is.
            String type = progress[0];
            if ("1".equals(type)) {
                //图片完成
                this.downloadedImages++;
                // Example: going from 7 to 8 of 8 gives 100, which hides the button and bar, but
                // only if the row still shows this seed.
                int mProgress = (int) ((this.downloadedImages * 1.0 / this.totalImages) * 100);
                if (holder.tag != null && holder.tag.toString().equals(seed.get("description").toString())) {
                    holder.progressBar.setProgress(mProgress);
                    if (mProgress == 100) {
                        holder.actionButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            } else if ("0".equals(type)) {
                //图片失败
                showMessage(getString(R.string.download_failed));
            } else {
                showMessage(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void r) {
            super.onPostExecute(r);
            // Runs after every run, including stopped ones, because cancel() here only sets the
            // flag and never calls AsyncTask.cancel. This persists the flags set during the run.
            saveSeeds();
        }

        /**
         * 终止线程
         */
        public void cancel() {
            // Not AsyncTask.cancel(boolean): it interrupts nothing and only ends the loops at
            // their next check.
            this.cancelled = true;
        }

    }

}
