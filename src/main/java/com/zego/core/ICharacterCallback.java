/*
 * Listener whose onShow is handed to IRenderView.setCharacter.
 */
package com.zego.core;

public interface ICharacterCallback {
    public void onShow();
}
