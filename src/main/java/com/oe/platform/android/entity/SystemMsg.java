/*
 * An immutable holder whose six fields are all final and set once in the constructor, so a message
 * cannot change after it is built; the integer type is stored as given.
 */
package com.oe.platform.android.entity;

/**
 * A message of the system message list: a titled text with a cover picture that opens a web page.
 */
public class SystemMsg {
    public final int type;
    public final String title;
    public final String content;
    public final String url;
    public final String picUrl;
    public final long timeStamp;

    public SystemMsg(int type, String title, String content, String url, String picUrl, long timeStamp) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.url = url;
        this.picUrl = picUrl;
        this.timeStamp = timeStamp;
    }
}
