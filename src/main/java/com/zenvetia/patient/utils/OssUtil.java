/*
 * Uploads byte arrays to a fixed OSS bucket and checks whether objects exist there, using
 * temporary STS credentials fetched from the app's server. The credentials and the client are
 * static fields shared by all callers. initOss builds the client only when credentials are
 * present; otherwise it calls refreshStsAndInit, which fetches credentials and calls initOss
 * again. uploadFile and fileExists build the client on first use and run synchronously; on an HTTP
 * 403 they mark the credentials stale, refetch them and retry once. Helpers also read image size,
 * type and EXIF orientation into a MessageExtraBean, read a file into bytes, and compute an
 * upper-case MD5.
 */
package com.zenvetia.patient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvetia.patient.api.StsAccountApi;
import com.zenvetia.patient.bean.GetSTSAccountBean;
import com.zenvetia.patient.bean.MessageExtraBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class OssUtil {
    private final static String TAG = OssUtil.class.getSimpleName();

    private static int requestCodeUpload = 1001;
    private static int requestCodeDownload = 1002;
    private static int requestCodeExists = 1003;
    private static String accessKeyId;
    private static String accessKeySecret;
    private static String securityToken;
    private static OSS ossClient;
    private static String bucketName = "online-hospital";//自己Bucket名称
    //是否从远程获取了新的sts账户
    private static boolean stsReady = false;
    //连接超时，默认15秒
    private static int connectTimeout = 15 * 1000;
    //socket超时，默认15秒
    private static int socketTimeout = 15 * 1000;
    //最大并发请求书，默认5个
    private static int maxConcurrentRequests = 5;
    //失败后最大重试次数，默认2次
    private static int maxErrorRetry = 2;
    private static int defaultRetryLimit = 10;

    public static String endpoint = "https://online-hospital.oss-cn-shenzhen.aliyuncs.com/";//根据自己的路径而定
    public static String ossEndpoint = "https://oss-cn-shenzhen.aliyuncs.com";
    public static String imageDirectory = "im-img/";


    /**
     * Each run that has credentials builds a fresh client, replacing any earlier one.
     */
    private static synchronized void initOss(Context context) {
        Log.d(TAG, "初始化OSS......");
        //从远程获取临时授权
        if (!stsReady || securityToken == null || accessKeySecret == null || accessKeyId == null) {
            refreshStsAndInit(context);
            return;
        }
        //credentialProvider初始化
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        //配置文件
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(connectTimeout);
        conf.setSocketTimeout(socketTimeout);
        conf.setMaxConcurrentRequest(maxConcurrentRequests);
        conf.setMaxErrorRetry(maxErrorRetry);
        //ossClient初始化
        ossClient = new OSSClient(context, ossEndpoint, credentialProvider, conf);
    }

    /**
     * Synchronized on the class like initOss, so the nested call re-enters the same lock, and two
     * threads cannot refetch credentials at the same time.
     */
    private static synchronized void refreshStsAndInit(Context context) {
        //获取STS临时授权
        GetSTSAccountBean gotSTSAccount = fetchStsAccount();
        Log.d(TAG, "重新获取授权,初始化OSS......" + gotSTSAccount);
        if (gotSTSAccount != null) {
            // All three credentials are stored before stsReady is set, so the nested initOss call
            // builds the client from them.
            accessKeyId = gotSTSAccount.getData().getAssumeRoleResponse().getCredentials().getAccessKeyId();
            accessKeySecret = gotSTSAccount.getData().getAssumeRoleResponse().getCredentials().getAccessKeySecret();
            securityToken = gotSTSAccount.getData().getAssumeRoleResponse().getCredentials().getSecurityToken();
            stsReady = true;
            //初始化OSS
            initOss(context);
        } else {
            // On failure, the static credentials and the client keep their previous values.
            Log.e(TAG, "获取临时授权失败, 接口返回为空");
        }
    }

    /**
     * 从Server获取STS授权
     */
    private static GetSTSAccountBean fetchStsAccount() {
        // The account bean comes back as the return value, and the listener only logs errors.
        return StsAccountApi.applyStsAccount(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "获取临时授权失败 ", error);
            }
        });
    }

    /**
     * Fully decodes the bitmap to read its size. A failed EXIF read does not stop the method; in
     * that case the orientation is recorded as "0". fileSize is the decoded pixel byte count, not
     * the file length; for example, a 100x50 ARGB_8888 bitmap gives 20000.
     */
    public static MessageExtraBean readImageInfo(File file) throws IOException {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            Log.e(TAG, "getExifOrientation():", e);
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), option);
        if (bitmap == null) {
            // A file that cannot be decoded as an image is reported as an IOException rather than
            // returned as null.
            throw new IOException("decodeFile failed: " + file);
        }
        MessageExtraBean eb = new MessageExtraBean();
        eb.setImgHeight(String.valueOf(bitmap.getHeight()));
        eb.setImgWidth(String.valueOf(bitmap.getWidth()));
        eb.setFileSize(String.valueOf(bitmap.getByteCount()));
        eb.setImgFormat(option.outMimeType);
        // When EXIF loads but has no orientation tag, getAttribute returns null and that null is
        // stored.
        eb.setImgDirection(exif == null ? "0" : exif.getAttribute("Orientation"));
        Log.i(TAG, "imgInfo: " + eb.toString());
        return eb;
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // The buffer is sized to the whole file, and try-with-resources closes the stream on every
        // path.
        byte[] buffer = new byte[(int) file.length()];
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            inputStream.read(buffer, 0, buffer.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Both catch branches print the stack trace and rethrow, so callers still receive the
            // exception.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return buffer;
    }

    public static String md5Upper(byte[] bytes) {
        // Upper-cases the hex digest, turning the letters a-f into A-F.
        return BinaryUtil.calculateMd5Str(bytes).toUpperCase();
    }

    /**
     * @param objectContent 上传数组
     * @throws com.alibaba.sdk.android.oss.ClientException
     * @throws com.alibaba.sdk.android.oss.ServiceException
     */
    public static void uploadFile(Context context, String objectKey, byte[] objectContent) throws ClientException, ServiceException {
        // The first call in the process builds the client. The second null check turns a failed
        // credential fetch into a ClientException.
        if (ossClient == null) {
            refreshStsAndInit(context);
        }
        if (ossClient == null) {
            throw new ClientException("获取临时授权失败");
        }
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, objectContent);
        // 同步上传阻塞
        try {
            ossClient.putObject(put);
        } catch (ServiceException e) {
            // A 403 is treated as expired credentials. Credentials are cleared and refetched, then
            // the put is retried once with whatever client results; an exception from the retry
            // goes to the caller.
            if (e.getStatusCode() == 403) {
                Log.e(TAG, "临时授权失效，正在重新获取......");
                stsReady = false;
                refreshStsAndInit(context);
                ossClient.putObject(put);
            } else {
                // Other service errors go straight to the caller.
                throw e;
            }
        }
    }

    /**
     * Uses the same lazy setup and single 403 retry as uploadFile, and returns whether the key
     * exists in the bucket.
     */
    public static boolean fileExists(Context context, String objectKey) throws ClientException, ServiceException {
        if (ossClient == null) {
            refreshStsAndInit(context);
        }
        if (ossClient == null) {
            throw new ClientException("获取临时授权失败");
        }
        try {
            return ossClient.doesObjectExist(bucketName, objectKey);
        } catch (ServiceException e) {
            if (e.getStatusCode() == 403) {
                Log.e(TAG, "临时授权失效，正在重新获取......");
                stsReady = false;
                refreshStsAndInit(context);
                return ossClient.doesObjectExist(bucketName, objectKey);
            } else {
                throw e;
            }
        }
    }
}
