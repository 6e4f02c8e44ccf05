/*
 * A Parcelable that carries a message id and a file path, for example inside an Intent to
 * ImageUploadIntentService. The Parcel constructor and writeToParcel read and write the two
 * strings in the same order.
 */
package com.zenvetia.patient.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What ImageUploadIntentService uploads: the picture file and the chat message it belongs to.
 */
public class ImageUploadParam implements Parcelable {
    private String messageId;
    private String filePath;

    public ImageUploadParam() {
    }

    /**
     * Reads messageId and then filePath, the same order writeToParcel writes them, so changing the
     * order on one side alone swaps the two values. A null string survives the round trip.
     */
    protected ImageUploadParam(Parcel in) {
        messageId = in.readString();
        filePath = in.readString();
    }

    public static final Creator<ImageUploadParam> CREATOR = new Creator<ImageUploadParam>() {
        @Override
        public ImageUploadParam createFromParcel(Parcel in) {
            return new ImageUploadParam(in);
        }

        @Override
        public ImageUploadParam[] newArray(int size) {
            return new ImageUploadParam[size];
        }
    };

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(filePath);
    }
}
