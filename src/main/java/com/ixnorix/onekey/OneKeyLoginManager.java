package com.ixnorix.onekey;

/**
 * Holds the callback the one-key login flow registers. LicenseDialog hands it the login result
 * once the user agrees, then calls reset().
 */
public class OneKeyLoginManager {
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    private LoginCallback loginCallback;

    public interface LoginCallback {
        void onLoginResult(int code, String message);
    }

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public LoginCallback getLoginCallback() {
        return loginCallback;
    }

    /** Forgets the callback once its result was delivered. */
    public void reset() {
        loginCallback = null;
    }
}
