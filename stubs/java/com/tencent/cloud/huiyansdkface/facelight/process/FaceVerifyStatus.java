// Stand-in for Tencent's face verification SDK (no registry we reach serves it): the verify modes.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode { GRADE }
}
