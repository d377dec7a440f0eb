/*
 * Hosts the app's web page in a Capacitor bridge activity and registers the glasses plugin before
 * super.onCreate builds the bridge.
 */
package com.lorriro.callme;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 呼我Ai 的主界面：Capacitor 网页容器，启动前注册眼镜插件。
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(HuwoGlassesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
