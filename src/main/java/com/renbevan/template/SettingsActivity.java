package com.renbevan.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.JsonObject;

/**
 * Settings screen. SettingsView shows the account the provider reports for the stored user and
 * password, and calls back here to store a new parental PIN or server address and to clear the
 * watch history.
 */
public class SettingsActivity extends Activity {

    private SettingsView settingsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        settingsView = new SettingsView(this);
        setContentView(settingsView);

        ApiClient.fetchJson(this, ApiClient.getLoginUrl(ApiClient.USERNAME, ApiClient.PASSWORD), JsonObject.class,
                (JsonObject account) -> {
                    if (account.has("user_info") && account.get("user_info").isJsonObject()) {
                        settingsView.setAccountInfo(account.getAsJsonObject("user_info"));
                    }
                });
    }

    public void saveNewPin(String pin) {
        ApiClient.savePin(this, pin);
        Toast.makeText(this, "Ebeveyn şifresi güncellendi", Toast.LENGTH_SHORT).show();
    }

    /**
     * Every later request goes to this address.
     */
    public void saveNewUrl(String url) {
        ApiClient.saveServerUrl(this, url);
        Toast.makeText(this, "Sunucu adresi güncellendi", Toast.LENGTH_SHORT).show();
    }

    public void clearCache() {
        WatchHistoryProvider.clear(this);
        Toast.makeText(this, "İzleme geçmişi temizlendi", Toast.LENGTH_SHORT).show();
    }
}
