// Stand-in for Umeng share's UMWeb (com.umeng.socialize.media), written from the project's callers
// (ShareHelper, BaseWebViewActivity, CommonWebViewFragment): a web page to share, with its address,
// title, description and thumbnail.
package com.umeng.socialize.media;

public class UMWeb {

    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
