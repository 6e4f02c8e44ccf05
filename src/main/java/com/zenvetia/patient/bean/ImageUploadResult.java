/*
 * Carries the outcome of one image upload: its status, message id, source and output paths,
 * storage key and image metadata. It can pass between Android components as a Parcelable, and
 * reading and writing the Parcel use one fixed field order. The six image metadata fields can be
 * copied in from a MessageExtraBean and out into a new one.
 */
package com.zenvetia.patient.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageUploadResult implements Parcelable {
    /**
     * status holds one of these two codes, and a new result starts as RESULT_OK.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    private int status = RESULT_OK;
    private String messageId;
    private String srcPath;
    private String outPath;
    private String objectKey;
    private String fileSize;
    private String imgHeight;
    private String imgWidth;
    private String imgFormat;
    /**
     * Defaults to "0", as in MessageExtraBean, but imgDirection starts null here, unlike there.
     */
    private String imgStyle = "0";
    private String imgDirection;

    public ImageUploadResult() {
    }

    /**
     * Reads an int and then ten strings, in exactly the order writeToParcel writes them. Changing
     * one side without the other shifts every later field.
     */
    protected ImageUploadResult(Parcel in) {
        status = in.readInt();
        messageId = in.readString();
        srcPath = in.readString();
        outPath = in.readString();
        objectKey = in.readString();
        fileSize = in.readString();
        imgHeight = in.readString();
        imgWidth = in.readString();
        imgFormat = in.readString();
        imgStyle = in.readString();
        imgDirection = in.readString();
    }

    /**
     * Required by Parcelable. Android uses it to rebuild single results and arrays of them.
     */
    public static final Creator<ImageUploadResult> CREATOR = new Creator<ImageUploadResult>() {
        @Override
        public ImageUploadResult createFromParcel(Parcel in) {
            return new ImageUploadResult(in);
        }

        @Override
        public ImageUploadResult[] newArray(int size) {
            return new ImageUploadResult[size];
        }
    };

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getOutPath() {
        return outPath;
    }

    public void setOutPath(String outPath) {
        this.outPath = outPath;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getImgFormat() {
        return imgFormat;
    }

    public void setImgFormat(String imgFormat) {
        this.imgFormat = imgFormat;
    }

    public String getImgStyle() {
        return imgStyle;
    }

    public void setImgStyle(String imgStyle) {
        this.imgStyle = imgStyle;
    }

    public String getImgDirection() {
        return imgDirection;
    }

    public void setImgDirection(String imgDirection) {
        this.imgDirection = imgDirection;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is ignored, so every write has the same layout: status first, then the ten
        // strings.
        dest.writeInt(status);
        dest.writeString(messageId);
        dest.writeString(srcPath);
        dest.writeString(outPath);
        dest.writeString(objectKey);
        dest.writeString(fileSize);
        dest.writeString(imgHeight);
        dest.writeString(imgWidth);
        dest.writeString(imgFormat);
        dest.writeString(imgStyle);
        dest.writeString(imgDirection);
    }

    /**
     * Copies only the six image fields, so status, messageId, both paths and objectKey keep their
     * values. The bean must not be null.
     */
    public void loadFromMessageExtraBean(MessageExtraBean bean){
        this.fileSize = bean.getFileSize();
        this.imgHeight = bean.getImgHeight();
        this.imgWidth = bean.getImgWidth();
        this.imgDirection = bean.getImgDirection();
        this.imgStyle = bean.getImgStyle();
        this.imgFormat = bean.getImgFormat();
    }

    /**
     * Builds a new bean on each call and sets all six fields. A null imgDirection here therefore
     * replaces the bean's "0" default with null.
     */
    public MessageExtraBean getImgInfo(){
        MessageExtraBean bean = new MessageExtraBean();
        bean.setImgDirection(imgDirection);
        bean.setImgFormat(imgFormat);
        bean.setFileSize(fileSize);
        bean.setImgHeight(imgHeight);
        bean.setImgWidth(imgWidth);
        bean.setImgStyle(imgStyle);
        return bean;
    }
}
