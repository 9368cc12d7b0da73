/*
 * Launch gate that checks the device ABI, then the license agreement, and finishes itself on every
 * path. An unsupported device gets a toast saying the architecture is not supported, and nothing
 * else starts. Otherwise LicenseActivity or MainActivity opens, depending on a stored flag.
 */
package com.ixnorix.dalvevex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

public class SplashActivity extends Activity {

    /**
     * CPU架构检查
     */
    private boolean isCPUSupport() {
        // On Lollipop and later only the first, most preferred ABI is checked; e.g. "arm64-v8a"
        // and "armeabi-v7a" pass, "x86_64" fails, and an empty list leaves null, which fails.
        String appCpu = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS.length > 0 ) {
                appCpu = Build.SUPPORTED_ABIS[0];
            }
        }
        else {
            appCpu = Build.CPU_ABI;
        }
        if (appCpu == null) {
            return false;
        }

        return appCpu.contains("arm64") || appCpu.contains("armeabi");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!isCPUSupport()) {
            Toast.makeText(this, "当前设备架构不支持", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        //检查License
        SharedPreferences preferences = getSharedPreferences("android_license", MODE_PRIVATE);
        // The flag defaults to false, so a first launch or cleared preferences route to
        // LicenseActivity; nothing in this class sets it.
        boolean has_agree_license = preferences.getBoolean("has_agree_license", false);
        if (!has_agree_license) {
            Intent intent = new Intent(this, LicenseActivity.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }
}
