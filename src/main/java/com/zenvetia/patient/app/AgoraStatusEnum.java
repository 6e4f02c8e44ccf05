package com.zenvetia.patient.app;

/**
 * Whether the Agora signalling or media session is on line.
 */
public enum AgoraStatusEnum {
    ON_LINE,
    OFF_LINE
}
