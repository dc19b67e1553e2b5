package com.umeng.socialize.bean;

/** Stand-in for Umeng share's platform list: only the platform that the project shares to. */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm");

    final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
