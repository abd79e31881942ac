/*
 * Holds one share request of four strings; LightappJsClient.share fills it and
 * LightAppWrapper.callShare reads title, content and url.
 */
package com.baidu.paysdk.datamodel;

import java.io.Serializable;

/** What to share from a web page. */
public class LightAppShareModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public String content;
    public String url;
    public String imageUrl;

    /**
     * Each argument is stored as given, nulls included.
     */
    public LightAppShareModel(String title, String content, String url, String imageUrl) {
        this.title = title;
        this.content = content;
        this.url = url;
        this.imageUrl = imageUrl;
    }
}
