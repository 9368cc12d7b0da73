/*
 * Maps numeric result codes to a constant that carries a log message (msg) and a display message
 * (showMsg). The 5000xxx codes pair with certificate and feature messages, the 6000xxx codes with
 * recording messages, and the negative codes with context, permission, path and model messages.
 * getErrorEnum turns a raw code back into its constant; ZegoAvatarService.onError uses it to build
 * what observers receive.
 */
package com.zego.avatar;

public enum ZegoAvatarErrorCode {
    /**
     * 验证成功
     */
    Success(0, "success", "Verification succeeded"),

    LicenseFormatInvalid(5000001, "Illegal certificate format", "Abnormal certificate format"),

    LicenseExpired(5000002, "Certificate has expired", "Certificate has expired"),

    LicensePlatformInvalid(5000004, "The current platform does not support this certificate", "The current platform does not support this certificate"),

    LicenseBundleIDInvalid(5000005, "This certificate is not supported by the current application", "This certificate is not supported by the current application"),

    LicenseNotInit(5000006, "Certificate not initialized", "Certificate not initialized"),

    AIFaceEditInvalid(5000201, "The certificate does not support the AI face pinching feature", "AI face pinching feature is not supported"),

    ManualFaceEditInvalid(5000202, "The certificate does not support the manual face pinching feature", "Does not support manual face pinching feature"),

    ExpressionMirroringInvalid(5000203, "The certificate does not support the expression follow-up feature", "Expression follow-up feature is not supported"),

    NoLicense(5000204, "Lack of available License", "Lack of available License"),

    PathIsEmpty(5000205, "The file at the specified path does not exist", "The file at the specified path does not exist"),

    AudioMirroringInvalid(5000206, "License certificate does not support the voice following feature", "License certificate does not support the voice following feature"),

    FileCreateFailed(6000001, "Failed to create file", "Failed to create file"),

    RecordFailed(6000002, "recording error", "recording error"),

    InRecording(6000003, "recording", "recording"),

    RecordingResizeFailed(6000004, "Recording width not supported", "Recording width not supported"),

    RecordingCapabilitiesFailed(6000005, "Recording hardware capability not supported", "Recording hardware capability not supported"),

    RecordingConfigFailed(6000006, "Recording hardware configuration error", "Recording hardware configuration error"),

    RecordingAudioSupportFailed(6000007, "Recording hardware audio support error", "Recording hardware audio support error"),

    CameraNull(-14, "Failed to open camera/microphone, context is empty", "context Failed to open camera/microphone, context is empty"),

    CameraPression(-15, "Camera failed to open, no permission", "Camera failed to open, no permission"),

    AudioPression(-11, "Microphone on failed, no permission", "Microphone on failed, no permission"),

    PathEmpty(-20, "path cannot be empty", "path cannot be empty"),

    PathNoExist(-23, "path error, path does not exist", "path error, path does not exist"),

    CreateCharacterError(-210, "Failed to create model", "Failed to create model"),

    CreateCharacterPathError(-211, "Failed to create model, path error", "Failed to create model"),

    ContextNullError(-16, "context cannot be empty", "context context cannot be empty"),

    ActivityDestroyError(-17, "Can't use destroyed activity", "Can't use destroyed activity"),

    /**
     * Fallback that getErrorEnum returns for any code that no constant matches, as well as for its
     * own code -1.
     */
    UnknowError(-1, "Unknown exception", "Unknown exception");

    /**
     * Mutable per-constant state, set by the constructor and changeable later through the setters
     * below.
     */
    private int errorCode;
    private String msg;
    private String showMsg;

    /**
     * Scans values() in declaration order and returns the first constant whose current errorCode
     * equals the argument. For example, 6000002 gives RecordFailed, while 42 matches nothing and
     * gives UnknowError.
     */
    public static ZegoAvatarErrorCode getErrorEnum(int errorCode) {
        ZegoAvatarErrorCode mErrorEnum = UnknowError;
        ZegoAvatarErrorCode[] values = ZegoAvatarErrorCode.values();
        for (ZegoAvatarErrorCode errorEnum : values) {
            if (errorCode == errorEnum.errorCode) {
                mErrorEnum = errorEnum;
                break;
            }
        }
        return mErrorEnum;
    }

    ZegoAvatarErrorCode(int errorCode, String msg, String showMsg) {
        this.errorCode = errorCode;
        this.msg = msg;
        this.showMsg = showMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public String getShowMsg() {
        return showMsg;
    }

    /**
     * These setters change the shared enum constant itself. The change is seen by every user of
     * that constant. A changed errorCode also changes what getErrorEnum matches from then on.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setShowMsg(String showMsg) {
        this.showMsg = showMsg;
    }
}
