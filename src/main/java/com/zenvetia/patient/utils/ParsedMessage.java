package com.zenvetia.patient.utils;

/**
 * A message decoded by MessageCodec: content and an optional extra part. MessageCodec hands over the
 * send time too; nothing reads it, so it is not kept.
 */
public class ParsedMessage {
    private String content;
    private String extra;

    public ParsedMessage(String content, long time) {
        this(content, time, null);
    }

    public ParsedMessage(String content, long time, String extra) {
        this.content = content;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }
}
