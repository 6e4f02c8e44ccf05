/*
 * Opens a one-to-one chat with a given user, fetching and caching that user's profile when it is
 * not cached yet. The work runs on the UI thread of the context held by the AgoraEngine singleton,
 * so that context must be an Activity. It first asks the engine to log in to signalling when the
 * status is offline. It then fills the engine's peer fields and AppContext.currentDoctor, either
 * from the cache or from the server reply, and starts ChatActivity in single-chat mode. A failed
 * lookup is only logged, and no chat opens.
 */
package com.zenvetia.patient.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenvetia.patient.api.UserApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.app.ChatLauncher;
import com.zenvetia.patient.bean.HomePageBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.ui.activity.ChatActivity;

public class ConsultOpener {
    public static void openConsult(final Context context, final String userId) {
        Log.i("xzAgoraEngine", "openConsult Call");
        // engineContext drives the API call and its callback, while the caller's context is used
        // only to start the chat activity.
        final Context engineContext = AgoraEngine.getInstance().getContext();
        final AgoraEngine engine = AgoraEngine.getInstance();
        ((Activity) engine.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //判断当前信令是否在线
                if (AgoraEngine.signalStatus == AgoraStatusEnum.OFF_LINE) {
                    // The method goes on to open the chat right after this call without checking
                    // the signal status again.
                    engine.loginSignal();
                }
                //发送消息前,先查询peer信息
                // A cache hit opens chat at once with no network call. The peer id is set with the
                // peer's name and account, so an open started meanwhile cannot mix two doctors.
                if (AppContext.doctorCache.containsKey(userId)) {
                    engine.peerId = userId;
                    AppContext.currentDoctor = AppContext.doctorCache.get(userId);
                    engine.peerName = AppContext.currentDoctor.getName();
                    engine.peerAccount = AppContext.currentDoctor.getPhone();
                    ChatLauncher.startChatActivity(context, engine.peerName, AppContext.currentDoctor.getHeadImage(), ChatActivity.MODE_SINGLE_CHAT);
                } else {
                    UserApi.getUserSimpleInfo(engineContext, 1, userId, new ApiCallback(engineContext) {
                        @Override
                        public void onSuccess(String strOfJson) {
                            Gson gson = new Gson();
                            // Only the id, name, head image and phone from the reply are copied
                            // into a new DoctorBean.
                            UserInfoBean vo = gson.fromJson(strOfJson, UserInfoBean.class);
                            HomePageBean.HomePage.DoctorBean doctor = new HomePageBean.HomePage.DoctorBean();
                            // The numeric id from the reply is stored as its decimal string.
                            doctor.setDoctorId(String.valueOf(vo.getData().getId()));
                            doctor.setName(vo.getData().getName());
                            doctor.setHeadImage(vo.getData().getHeadImage());
                            doctor.setPhone(vo.getData().getPhone());
                            AppContext.currentDoctor = doctor;

                            engine.peerId = userId;
                            engine.peerName = AppContext.currentDoctor.getName();
                            engine.peerAccount = AppContext.currentDoctor.getPhone();
                            // The doctor is cached under the requested userId rather than the id
                            // in the reply, so later opens for the same userId take the cache
                            // branch.
                            AppContext.doctorCache.put(userId, doctor);
                            ChatLauncher.startChatActivity(context, engine.peerName, AppContext.currentDoctor.getHeadImage(), ChatActivity.MODE_SINGLE_CHAT);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // Falls back to toString when the error has no message. Nothing is
                            // shown to the user.
                            Log.e("xzAgoraEngine", error.getMessage() == null ? error.toString() : error.getMessage());
                        }
                    });
                }
            }
        });
    }
}
