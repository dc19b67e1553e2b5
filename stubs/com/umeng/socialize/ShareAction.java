package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for Umeng's share action: starts the platform's app with a send intent carrying the text,
 * or the web page's URL, title, description and thumbnail.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        intent.setPackage(platform.getPackageName());
        return this;
    }

    public ShareAction withText(String text) {
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        intent.putExtra(Intent.EXTRA_TEXT, web.url)
                .putExtra(Intent.EXTRA_TITLE, web.title)
                .putExtra(Intent.EXTRA_SUBJECT, web.description);
        if (web.thumb != null) {
            intent.putExtra(Intent.EXTRA_STREAM, web.thumb.uri);
        }
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            listener.onError(platform, e);
            return;
        }
        // The result is reported as soon as the intent starts, unlike Umeng's SDK, which reports
        // after the platform returns. This stub never calls onCancel.
        listener.onResult(platform);
    }
}
