// Stand-in for Umeng share's SHARE_MEDIA (com.umeng.socialize.bean), written from the project's
// callers (ShareHelper): the platforms a ShareAction can target.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ
}
