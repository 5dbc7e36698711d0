package za.co.pelnetec.quotebook;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(DocSharePlugin.class);
        super.onCreate(savedInstanceState);
        // Keep the WebView text at 100% regardless of system font scaling, and disable overscroll.
        getBridge().getWebView().getSettings().setTextZoom(100);
        getBridge().getWebView().setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
    }
}
