package com.zenvetia.patient.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvetia.patient.R;
import com.zenvetia.patient.bean.MessageBean;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.service.ImageUploadIntentService;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.utils.OssUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.agora.AgoraAPIOnlySignal;
import stubserver.PaidOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPictureTest extends ChatTestBase {

    @Test
    public void photoIsShownCompressedUploadedOnceAndSent() throws Exception {
        ChatActivity chat = openPaidChat();
        byte[] photo = photo(1);

        ShadowActivity.IntentForResult camera = takePhoto(chat);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        write(camera, photo);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // shown at once from the file, at a quarter of its size
        ImageView shown = (ImageView) lastRow(chat).findViewById(R.id.iv_pic);
        assertEquals(600, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // a tap previews it from the file, sampled to at most 2048 pixels a side
        lastRow(chat).performClick();
        assertEquals(1200, previewWidth());

        int puts = objectRequests("PUT");
        JsonObject sent = upload();
        String key = sent.get("content").getAsString().substring(server.ossPublicUrl().length());
        byte[] stored = server.object(key);
        assertEquals("im-img/" + OssUtil.md5Upper(stored), key);
        assertTrue(stored.length < photo.length);
        Bitmap b = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(1200, b.getWidth());
        JsonObject info = JsonParser.parseString(sent.get("extra").getAsString()).getAsJsonObject();
        assertEquals("1200", info.get("imgWidth").getAsString());
        assertEquals("900", info.get("imgHeight").getAsString());
        assertEquals(puts + 1, objectRequests("PUT"));

        // the same picture again is found in the bucket and not uploaded a second time
        camera = takePhoto(chat);
        write(camera, photo);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(server.ossPublicUrl() + key, upload().get("content").getAsString());
        assertEquals(puts + 1, objectRequests("PUT"));
        // shown again, the add button's sheet has rebuilt its one row, not added it twice
        ArrayList<View> rows = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(rows, "拍照", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, rows.size());

        // the doctor's picture is previewed from its address (the seed avatar is 120 pixels wide)
        long id = System.currentTimeMillis();
        AgoraAPIOnlySignal.peer("13900000002", 20002).sendMessage(new Gson().toJson(
                new MessageBean(10001, 20002, 1, id, 2, server.ossPublicUrl() + "avatar/doctor-20001.png", id)));
        AgoraAPIOnlySignal.awaitCallbacks();
        waitUntil(() -> lastRow(chat).findViewById(R.id.iv_error) == null);
        lastRow(chat).performClick();
        waitUntil(() -> previewWidth() == 120);
    }

    /** The width of the picture the latest preview shows, 0 before it has one. */
    private static int previewWidth() {
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        Drawable d = ((ImageView) content.getChildAt(0)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    @Test
    public void failedUploadIsMarkedAndATapUploadsAgain() throws Exception {
        final ChatActivity chat = openPaidChat();
        // the camera reports the photo taken before it has written it
        ShadowActivity.IntentForResult camera = takePhoto(chat);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        final int before = AgoraAPIOnlySignal.sent.size();
        runUploadService();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "图片发送失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        View mark = lastRow(chat).findViewById(R.id.iv_error);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(before, AgoraAPIOnlySignal.sent.size());

        // a picture that can't be read, then a first upload with no credentials, fail so too
        write(camera, new byte[]{1, 2, 3});
        tapMarkAndFail(chat);
        write(camera, photo(2));
        Field client = OssUtil.class.getDeclaredField("ossClient");
        client.setAccessible(true);
        client.set(null, null);
        // the credential request fails
        String base = ApiConfig.baseUrl;
        ApiConfig.baseUrl = base + "gone/";
        tapMarkAndFail(chat);
        ApiConfig.baseUrl = base;
        lastRow(chat).findViewById(R.id.iv_error).performClick();
        upload();
        assertEquals(View.GONE, lastRow(chat).findViewById(R.id.iv_error).getVisibility());
    }

    /** Taps the failure mark: the upload runs again, fails again and says so. */
    private static void tapMarkAndFail(ChatActivity chat) throws Exception {
        final int toasts = ShadowToast.shownToastCount();
        lastRow(chat).findViewById(R.id.iv_error).performClick();
        runUploadService();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("图片发送失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.iv_error).getVisibility());
    }

    /** Signed in, with a paid order, in the chat with 陈静 (a doctor the other chat tests leave alone). */
    private ChatActivity openPaidChat() throws Exception {
        server.addDoctorMessage(PATIENT, "20002", "可以拍张照片给我看看");
        PaidOrder.mark(server, 10001, 20002);
        openMain();
        final ChatActivity chat = openChat("陈静").get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getChatFragmentInstance().mChatable;
            }
        });
        return chat;
    }

    private static int objectRequests(String method) {
        int n = 0;
        for (String line : server.requestLog()) {
            n += line.startsWith(method + " /" + server.bucket() + "/im-img/") ? 1 : 0;
        }
        return n;
    }

    /** A camera-sized JPEG (2400x1800, well over the 1000 KB the app leaves uncompressed), one per seed. */
    private static byte[] photo(int seed) {
        int w = 2400, h = 1800;
        int[] pixels = new int[w * h];
        Random random = new Random(seed);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Taps the add button and the sheet's photo row; returns the camera request the chat made. */
    private static ShadowActivity.IntentForResult takePhoto(ChatActivity chat) {
        chat.findViewById(R.id.iv_add).performClick();
        ChatTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照").performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    /** What the camera app does: writes the picture where the request asked. */
    private static void write(ShadowActivity.IntentForResult camera, byte[] photo) throws Exception {
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            out.write(photo);
        }
    }

    /** Runs the upload service with the intent the chat started, as the system would. */
    private static void runUploadService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ImageUploadIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(ImageUploadIntentService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the upload service and returns the picture message the chat then sends. */
    private static JsonObject upload() throws Exception {
        final int before = AgoraAPIOnlySignal.sent.size();
        runUploadService();
        final JsonObject[] sent = new JsonObject[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (AgoraAPIOnlySignal.Sent s : AgoraAPIOnlySignal.sent.subList(before, AgoraAPIOnlySignal.sent.size())) {
                    if ("messageInstantSend".equals(s.method) && s.text.startsWith("{")) {
                        sent[0] = JsonParser.parseString(s.text).getAsJsonObject();
                    }
                }
                return sent[0] != null;
            }
        });
        assertEquals(2, sent[0].get("messageType").getAsInt());
        return sent[0];
    }

    private static View lastRow(ChatActivity chat) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        return lv.getChildAt(lv.getChildCount() - 1);
    }
}
