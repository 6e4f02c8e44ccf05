/*
 * Turns a list of ChatBean messages into list rows, picking one of five row layouts from each
 * bean's sender type and message type. getView reuses a recycled row only when the ViewHolder in
 * its tag has the same viewType code, and otherwise inflates a new one, so a row is never rebound
 * into the wrong layout. Avatars come from global state in AppContext rather than from the
 * message, and pictures load through AppContext.imageLoader with the two option sets built in the
 * constructor. Picture rows open an ImagePreviewDialog on tap, and a patient picture that failed
 * to send offers a retry through the chat fragment.
 */
package com.zenvetia.patient.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.ChatBean;
import com.zenvetia.patient.ui.widget.ImagePreviewDialog;
import com.zenvetia.patient.utils.WebViewLauncher;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 医生 病人 系统消息适配器
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Codes stored in ViewHolder.viewType and compared when a row is reused; they only need to
     * differ from one another.
     */
    private final int TYPE_DOCTOR_TEXT = 11;
    private final int TYPE_DOCTOR_PIC = 12;
    private final int TYPE_PATIENT_TEXT = 21;
    private final int TYPE_PATIENT_PIC = 22;
    private final int TYPE_SYSTEM_TEXT = 31;
    private LayoutInflater inflater;
    /**
     * Held by reference, so the count and the rows follow whatever the caller adds to this list
     * before it notifies the adapter.
     */
    private ArrayList<ChatBean> chatList;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions imageOptions;
    private Context context;

    public ChatAdapter(Context context, ArrayList<ChatBean> chatList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.chatList = chatList;
        // Avatars fall back to the default chat avatar while loading, for an empty URI and on
        // failure. RGB_565 uses two bytes per pixel instead of four, which halves bitmap memory.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_default_avatar_chat)
                .showImageForEmptyUri(R.mipmap.icon_default_avatar_chat)
                .showImageOnFail(R.mipmap.icon_default_avatar_chat)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Message pictures use the same caching and pixel format but have no placeholders, so the
        // ImageView shows nothing until the image arrives.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        decodeOptions = new BitmapFactory.Options();
        // Local patient pictures decode at a quarter of each side, which is a sixteenth of the
        // pixels: a 4000x3000 photo becomes 1000x750.
        decodeOptions.inSampleSize = 4;
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when messages are inserted.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A sender or message type that no branch handles leaves view as it was passed in, which
        // may be null or a row bound to another message.
        final ChatBean chatBean = chatList.get(position);
        String dialogType = chatBean.getType();
        String msgType = chatBean.getMessageType();
        final String content = chatBean.getContent();

        if (dialogType.equals("1")) {//医生
            switch (msgType) {
                case "1"://文字
                    ViewHolder viewHolder_doctor_text;
                    // getViewTypeCount is not overridden, so the list may hand over a row of any
                    // kind; a mismatched viewType simply leads to a fresh inflate.
                    if (view != null && ((ViewHolder) view.getTag()).viewType == TYPE_DOCTOR_TEXT) {
                        viewHolder_doctor_text = (ViewHolder) view.getTag();
                    } else {
                        // Inflated with a null parent, so the layout attributes on the item
                        // layout's root element are not applied.
                        view = inflater.inflate(R.layout.item_chat_doctor_text, null);
                        viewHolder_doctor_text = new ViewHolder();
                        viewHolder_doctor_text.viewType = TYPE_DOCTOR_TEXT;
                        view.setTag(viewHolder_doctor_text);
                        viewHolder_doctor_text.avatar = (ImageView) view.findViewById(R.id.avatar);
                        viewHolder_doctor_text.content = (TextView) view.findViewById(R.id.tv_content);
                    }
                    // The avatar comes from AppContext.currentDoctor, not from the bean, and is
                    // skipped while currentDoctor is null.
                    if (AppContext.currentDoctor!=null){
                        AppContext.imageLoader.displayImage(AppContext.currentDoctor.getHeadImage(),viewHolder_doctor_text.avatar,avatarOptions);
                    }
                    viewHolder_doctor_text.content.setText(content);
                    break;
                case "2"://图片
                    ViewHolder viewHolder_doctor_pic;
                    if (view != null && ((ViewHolder) view.getTag()).viewType == TYPE_DOCTOR_PIC) {
                        viewHolder_doctor_pic = (ViewHolder) view.getTag();
                    } else {
                        view = inflater.inflate(R.layout.item_chat_doctor_pic, null);
                        viewHolder_doctor_pic = new ViewHolder();
                        viewHolder_doctor_pic.viewType = TYPE_DOCTOR_PIC;
                        view.setTag(viewHolder_doctor_pic);
                        viewHolder_doctor_pic.avatar = (ImageView) view.findViewById(R.id.avatar);
                        viewHolder_doctor_pic.picture = (ImageView) view.findViewById(R.id.iv_pic);
                    }
                    if (AppContext.currentDoctor!=null){
                        AppContext.imageLoader.displayImage(AppContext.currentDoctor.getHeadImage(),viewHolder_doctor_pic.avatar,avatarOptions);
                    }
                    // For doctor pictures, content is the picture's address as given to the image
                    // loader.
                    AppContext.imageLoader.displayImage(content, viewHolder_doctor_pic.picture,imageOptions);
                    // The listener is set again on every bind because the row may have been reused
                    // for another message; it passes false where the patient branch passes
                    // isLocalMsg().
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImagePreviewDialog dialog = new ImagePreviewDialog(context, content,false);
                            dialog.show();
                        }
                    });
                    break;
                default:
                    break;
            }
        } else if (dialogType.equals("2")) {//病人
            switch (msgType) {
                case "1"://文字
                    ViewHolder viewHolder_patient_text;
                    if (view != null && ((ViewHolder) view.getTag()).viewType == TYPE_PATIENT_TEXT) {
                        viewHolder_patient_text = (ViewHolder) view.getTag();
                    } else {
                        view = inflater.inflate(R.layout.item_chat_patient_text, null);
                        viewHolder_patient_text = new ViewHolder();
                        viewHolder_patient_text.viewType = TYPE_PATIENT_TEXT;
                        view.setTag(viewHolder_patient_text);
                        viewHolder_patient_text.avatar = (ImageView) view.findViewById(R.id.avatar);
                        viewHolder_patient_text.content = (TextView) view.findViewById(R.id.tv_content);
                    }
                    if (AppContext.userInfo!=null){
                        // The patient's own avatar comes from the logged-in user's info and is
                        // skipped while AppContext.userInfo is null.
                        AppContext.imageLoader.displayImage(AppContext.userInfo.getData().getHeadImage(),viewHolder_patient_text.avatar,avatarOptions);
                    }
                    viewHolder_patient_text.content.setText(content);
                    break;
                case "2"://图片
                    ViewHolder viewHolder_patient_pic;
                    if (view != null && ((ViewHolder) view.getTag()).viewType == TYPE_PATIENT_PIC) {
                        viewHolder_patient_pic = (ViewHolder) view.getTag();
                    } else {
                        view = inflater.inflate(R.layout.item_chat_patient_pic, null);
                        viewHolder_patient_pic = new ViewHolder();
                        viewHolder_patient_pic.viewType = TYPE_PATIENT_PIC;
                        view.setTag(viewHolder_patient_pic);
                        viewHolder_patient_pic.avatar = (ImageView) view.findViewById(R.id.avatar);
                        viewHolder_patient_pic.picture = (ImageView) view.findViewById(R.id.iv_pic);
                        viewHolder_patient_pic.errorIcon = (ImageView) view.findViewById(R.id.iv_error);
                    }
                    if (AppContext.userInfo!=null){
                        AppContext.imageLoader.displayImage(AppContext.userInfo.getData().getHeadImage(),viewHolder_patient_pic.avatar,avatarOptions);
                    }

                    // For a local message, content is a file path decoded directly with
                    // decodeOptions. Try-with-resources closes the stream, and a read error is
                    // only printed.
                    if(chatBean.isLocalMsg()){
                        try (FileInputStream in = new FileInputStream(content)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in,null,decodeOptions);
                            viewHolder_patient_pic.picture.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        AppContext.imageLoader.displayImage(content, viewHolder_patient_pic.picture,imageOptions);
                    }
                    // Both branches set the visibility because the holder may come from a row that
                    // showed the error icon.
                    if (chatBean.isSendError()){
                        viewHolder_patient_pic.errorIcon.setVisibility(View.VISIBLE);
                        viewHolder_patient_pic.errorIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry reaches the chat activity through the AgoraEngine
                                // singleton and asks its chat fragment to upload the same file
                                // path again under the message id.
                                AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().uploadPic(chatBean.getContent(),chatBean.getId());
                            }
                        });
                    }else{
                        viewHolder_patient_pic.errorIcon.setVisibility(View.GONE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes isLocalMsg() along with content, which is a file path for
                            // local messages and a loader address otherwise.
                            ImagePreviewDialog dialog = new ImagePreviewDialog(context, content,chatBean.isLocalMsg());
                            dialog.show();
                        }
                    });
                    break;
                default:
                    break;
            }
        } else if (dialogType.equals("0")) {//系统
            switch (msgType) {
                case "110":
                    ViewHolder viewHolder_system_text;
                    if (view != null && ((ViewHolder) view.getTag()).viewType == TYPE_SYSTEM_TEXT) {
                        viewHolder_system_text = (ViewHolder) view.getTag();
                    } else {
                        view = inflater.inflate(R.layout.item_chat_system_text, null);
                        viewHolder_system_text = new ViewHolder();
                        viewHolder_system_text.viewType = TYPE_SYSTEM_TEXT;
                        view.setTag(viewHolder_system_text);
                        viewHolder_system_text.content = (TextView) view.findViewById(R.id.tv_content);
                    }

                    // 形如 [文字](链接) 的内容显示为可点击链接
                    String regex = "\\[(.*)\\]\\((.+)\\)";
                    // Both groups are greedy, so in a message with several links one match runs
                    // from the first [ to the last ). Group 1 is the link text and group 2 the
                    // target passed to WebViewLauncher.
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(content);
                    String msgContent;
                    while (matcher.find()) {
                        msgContent = content;
                        // The whole bracket part is removed and the link text is appended, so it
                        // always ends up last. For example, "See [report](page)" becomes "See " +
                        // "report" = "See report", length 10, and the spans cover positions 4 to
                        // 10.
                        msgContent = msgContent.replaceAll("\\[.*\\]\\(.+\\)", "");
                        final String msgEntry = matcher.group(1);
                        final String linkUrl = matcher.group(2);
                        msgContent = msgContent + msgEntry;
                        SpannableString spannableString = new SpannableString(msgContent);
                        int end = spannableString.length();
                        // The three spans share the range of the appended link text, which makes
                        // it blue, underlined and clickable.
                        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),end - msgEntry.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new UnderlineSpan(),end - msgEntry.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                WebViewLauncher.openWebView(context,linkUrl);
                            }
                        }, end - msgEntry.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        viewHolder_system_text.content.setText(spannableString);
                        // LinkMovementMethod is what passes taps in the TextView on to the
                        // ClickableSpan.
                        viewHolder_system_text.content.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    break;
                // Any other system message type shows as plain text in the same layout and shares
                // TYPE_SYSTEM_TEXT with the link rows.
                default:
                    ViewHolder system_msg;
                    if (view != null && ((ViewHolder) view.getTag()).viewType == TYPE_SYSTEM_TEXT) {
                        system_msg = (ViewHolder) view.getTag();
                    } else {
                        view = inflater.inflate(R.layout.item_chat_system_text, null);
                        system_msg = new ViewHolder();
                        system_msg.viewType = TYPE_SYSTEM_TEXT;
                        view.setTag(system_msg);
                        system_msg.content = (TextView) view.findViewById(R.id.tv_content);
                    }
                    system_msg.content.setText(content);
                    break;
            }
        }
        if (view != null) {
            // Applied after all the branches so every row gets the same pressed-state background;
            // the null check covers unhandled type combinations.
            view.setBackgroundResource(R.drawable.selector_common);
        }
        return view;
    }

    /**
     * Holds a row's views. Fields that the row's layout lacks stay null: text rows have no
     * picture, and system rows have no avatar.
     */
    private class ViewHolder {
        public int viewType;
        public ImageView avatar;
        public TextView content;
        public ImageView picture;
        public ImageView errorIcon;
    }

    /**
     * Set once in the constructor and shared by every decode of a local picture.
     */
    private BitmapFactory.Options decodeOptions;
}
