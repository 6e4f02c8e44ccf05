/*
 * Holds a message's image metadata as strings: size, height, width, format, style and direction,
 * with style and direction defaulting to "0". ImageUploadResult copies these six fields to and
 * from it.
 */
package com.zenvetia.patient.bean;

public class MessageExtraBean {
    private String fileSize;
    private String imgHeight;
    private String imgWidth;
    private String imgFormat;
    /**
     * Both defaults hold until a setter overwrites them, even with null.
     */
    private String imgStyle = "0";
    private String imgDirection = "0";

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
    public String toString() {
        // Wraps each value in single quotes. A null field prints as 'null', because string
        // concatenation turns null into that text.
        return "MessageExtraBean{" +
                "fileSize='" + fileSize + '\'' +
                ", imgHeight='" + imgHeight + '\'' +
                ", imgWidth='" + imgWidth + '\'' +
                ", imgFormat='" + imgFormat + '\'' +
                ", imgStyle='" + imgStyle + '\'' +
                ", imgDirection='" + imgDirection + '\'' +
                '}';
    }
}
