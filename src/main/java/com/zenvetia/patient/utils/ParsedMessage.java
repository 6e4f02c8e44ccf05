package com.zenvetia.patient.utils;

/**
 * A message decoded by MessageCodec: content, send time and an optional extra part.
 */
public class ParsedMessage {
    private String content;
    private long time;
    private String extra;

    public ParsedMessage(String content, long time) {
        this(content, time, null);
    }

    public ParsedMessage(String content, long time, String extra) {
        this.content = content;
        this.time = time;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public String getExtra() {
        return extra;
    }
}
