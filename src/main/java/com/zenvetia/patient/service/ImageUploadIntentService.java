/*
 * Runs image uploads on the IntentService worker thread. start() queues an intent that carries an
 * ImageUploadParam, and onHandleIntent unpacks it. uploadImage then compresses the file with
 * Luban, reads its image info and bytes, and uploads them to OSS under the image directory plus
 * the upper-case MD5 of the compressed bytes. Progress goes out on one broadcast action: flag 0
 * when the service is created, and flag 1 with the result after each upload.
 */
package com.zenvetia.patient.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.zenvetia.patient.bean.ImageUploadParam;
import com.zenvetia.patient.bean.ImageUploadResult;
import com.zenvetia.patient.utils.OssUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import top.zibin.luban.Luban;

public class ImageUploadIntentService extends IntentService {

    private final static String TAG = ImageUploadIntentService.class.getSimpleName();

    public ImageUploadIntentService() {
        super("ImageUploadIntentService");
        // With redelivery off, an upload cut short when the process is killed is not retried after
        // a restart.
        setIntentRedelivery(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Flag 0 goes out once per service instance, not once per upload, because onCreate runs
        // only when the service is first created.
        Intent intent = new Intent("com.zenvetia.doctor.message.BROADCAST");
        intent.putExtra("com.zenvetia.doctor.message.FLAG", 0);
        sendBroadcast(intent);
        Log.d(TAG,"onCreate...");
    }

    /**
     * Queued intents are handled one at a time on the worker thread, so several calls upload in
     * the order they were made.
     */
    public static void start(Context context, ImageUploadParam param) {
        Intent intent = new Intent(context, ImageUploadIntentService.class);
        intent.setAction("com.zenvetia.doctor.action.IMAGE_UPLOAD");
        intent.putExtra("com.zenvetia.doctor.extra.PARAM", param);

        context.startService(intent);
        Log.d(TAG, "Service onStart...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy...");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG,"Thread onWorking...");
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenvetia.doctor.action.IMAGE_UPLOAD".equals(action)) {
                ImageUploadParam param = intent.getParcelableExtra("com.zenvetia.doctor.extra.PARAM");
                Log.i(TAG, "param: filePath " + param.getFilePath());
                uploadImage(param);
            }
        }
    }

    private void uploadImage(ImageUploadParam param) {

        File file = new File(param.getFilePath());
        String messageId = param.getMessageId();
        ImageUploadResult result = new ImageUploadResult();
        String objectKey = null;

        File cmpFile = null;
        try {

            // Only one file is loaded, so the first entry of the returned list is its compressed
            // copy.
            cmpFile = compressImage(file).get(0);

            result.loadFromMessageExtraBean(OssUtil.readImageInfo(cmpFile));

            byte[] buffer = OssUtil.readFileBytes(cmpFile);

            // The key is derived from the content, so identical compressed bytes always map to the
            // same key, and the existence check below skips the repeat upload.
            objectKey = OssUtil.imageDirectory + OssUtil.md5Upper(buffer);

            Log.d(TAG, "objectKey: " + objectKey);

            if (!OssUtil.fileExists(getApplicationContext(), objectKey)) {
                if (objectKey != null && cmpFile != null) {
                    OssUtil.uploadFile(getApplicationContext(), objectKey, buffer);
                } else {
                    result.setStatus(ImageUploadResult.RESULT_ERROR);
                }
            } else {
                Log.d(TAG,"object is Exist!!");
            }
        } catch (ClientException e) {
            Log.e(TAG,"本地网络异常: ", e);
            result.setStatus(ImageUploadResult.RESULT_ERROR);
        } catch (ServiceException e) {
            Log.e(TAG,"服务器异常: ", e);
            result.setStatus(ImageUploadResult.RESULT_ERROR);
        } catch (IOException e) {
            Log.e(TAG,"图片压缩异常: ", e);
            result.setStatus(ImageUploadResult.RESULT_ERROR);
        }

        // The result is broadcast even after an exception; RESULT_ERROR marks failure, and receivers
        // must check it before trusting the key or output path.
        result.setObjectKey(OssUtil.endpoint + objectKey);
        // The output path stays null if compression failed, but the source path and message id are
        // always set, so the receiver can match the result to its message.
        result.setOutPath(cmpFile != null ? cmpFile.toString() : null);
        result.setSrcPath(file.toString());
        result.setMessageId(messageId);

        Intent intent = new Intent("com.zenvetia.doctor.message.BROADCAST");
        intent.putExtra("com.zenvetia.doctor.message.FLAG", 1);
        intent.putExtra("com.zenvetia.doctor.message.RESULT", result);

        sendBroadcast(intent);
    }

    private List<File> compressImage(File filePath) throws IOException {

        return Luban.with(this)
                .load(filePath)
                .ignoreBy(1000)
                .get();
    }
}
