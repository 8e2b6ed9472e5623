/*
 * Full-screen viewer that shows a locked image in a zoomable PhotoView. It takes the file path
 * from the "filepath" intent extra and passes it to Glide. DefaultAppGlideModule does the
 * decrypting and decoding, so this activity never touches the cipher itself.
 */
package com.lanravex.android.emergency.security;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import app.config.LayoutRes;
import app.config.ViewIds;

public class FileLockImageViewerActivity extends BaseActivity {
    private PhotoView photoView;

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void create() {
        setContentView(LayoutRes.fragment_security_file_lock_image_viewer);
    }

    @Override
    protected void register() {

    }

    @Override
    protected void updateUi() {
        // begin loads into this view, so it must be set before begin runs.
        photoView = findViewById(ViewIds.image);

    }



    @Override
    protected void begin() {
        Intent intent = getIntent();
        String filepath = intent.getStringExtra("filepath");

        // Without a path there is nothing to show, so the activity closes at once.
        if (filepath == null) {
            log.error("filepath is null.");
            finish();
            return;
        }

        log.debug("show image >> " + filepath);

        // decrypted and decoded by DefaultAppGlideModule's file lock image decoder
        DefaultAppGlideModule.FileLockImageVo vo = () -> filepath;
        Glide.with(this)
                .load(vo)
                .into(photoView);

    }


    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }


    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    public void destroy() {

    }

}
