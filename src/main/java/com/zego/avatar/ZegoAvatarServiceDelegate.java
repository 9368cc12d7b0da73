package com.zego.avatar;

import com.zego.avatar.bean.ZegoAvatarServiceState;

/**
 * Observer of ZegoAvatarService: state changes and errors.
 */
public interface ZegoAvatarServiceDelegate {
    void onStateChange(ZegoAvatarServiceState state);

    void onError(ZegoAvatarErrorCode errorCode, String errorMessage);
}
