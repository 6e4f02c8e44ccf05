package com.zenvetia.patient.api.callback;

/**
 * What the call page asks of the call: answer, refuse, hang up, mute, speaker and camera.
 */
public abstract class CallControlCallback {
    public abstract void answerVoiceCall();

    public abstract void setMuted(boolean mute);

    public abstract void answerVideoCall();

    public abstract void setSpeakerOn(boolean on);

    public abstract void answerVideoCallAsVoice();

    public abstract void setLocalVideoOn(boolean on);

    public abstract void refuseCall();

    public abstract void hangUp();
}
