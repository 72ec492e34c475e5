/*
 * Signs the user in to the server and then opens MainActivity. When ApiClient already holds a
 * saved username and password, the form is never shown and the screen closes straight away.
 * Otherwise the login button, or centre or enter on the password field, checks both fields, locks
 * the button and sends the credentials. A reply whose user_info.auth is "1" saves them and moves
 * on, while every other outcome shows a message and unlocks the button.
 */
package com.renbevan.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends Activity {

    private EditText etUsername, etPassword;
    private Button btnLogin;
    private final OkHttpClient client = ApiClient.getClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved credentials are loaded into ApiClient's static fields before the check, so a
        // stored login skips this screen.
        ApiClient.loadCredentials(this);
        if (ApiClient.USERNAME != null && !ApiClient.USERNAME.isEmpty() &&
                ApiClient.PASSWORD != null && !ApiClient.PASSWORD.isEmpty()) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);

        etPassword.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down half of a press starts a login, so one press sends one request;
            // other keys keep their normal editing behaviour.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                handleLoginClick();
                return true;
            }
            return false;
        });

        btnLogin.setOnClickListener(v -> handleLoginClick());
    }

    private void handleLoginClick() {
        // Both values are trimmed, so input made only of spaces counts as empty.
        String user = etUsername.getText().toString().trim();
        String pass = etPassword.getText().toString().trim();

        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(LoginActivity.this, "Lütfen tüm alanları doldurun!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until a reply or failure arrives, which stops a second press
        // from sending another request.
        btnLogin.setEnabled(false);
        btnLogin.setText("Giriş yapılıyor...");
        performLogin(user, pass);
    }

    private void performLogin(String user, String pass) {
        // ApiClient builds the request URL from the typed credentials.
        String url = ApiClient.getLoginUrl(user, pass);
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this, "Bağlantı hatası: Sunucuya ulaşılamıyor!", Toast.LENGTH_LONG)
                            .show();
                    btnLogin.setEnabled(true);
                    btnLogin.setText("GİRİŞ YAP");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body and closes it.
                    String data = response.body().string();
                    try {
                        JsonObject jo = JsonParser.parseString(data).getAsJsonObject();
                        if (jo.has("user_info")) {
                            JsonObject uinfo = jo.getAsJsonObject("user_info");
                            // auth is read as a string, so both a JSON number 1 and the string "1"
                            // pass; a missing auth field throws and lands in the catch below.
                            String auth = uinfo.get("auth").getAsString();
                            if ("1".equals(auth)) {
                                // Credentials are saved before the screen changes, so the next
                                // launch skips the form.
                                ApiClient.saveCredentials(LoginActivity.this, user, pass);
                                runOnUiThread(() -> {
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                });
                            } else {
                                runOnUiThread(() -> {
                                    Toast.makeText(LoginActivity.this, "Hatalı kullanıcı adı veya şifre!", Toast.LENGTH_SHORT)
                                            .show();
                                    btnLogin.setEnabled(true);
                                    btnLogin.setText("GİRİŞ YAP");
                                });
                            }
                        } else {
                            // A JSON reply without user_info gets its own message, separate from
                            // wrong credentials.
                            runOnUiThread(() -> {
                                Toast.makeText(LoginActivity.this, "Sunucu yanıt vermiyor, bilgilerinizi kontrol edin.",
                                        Toast.LENGTH_LONG).show();
                                btnLogin.setEnabled(true);
                                btnLogin.setText("GİRİŞ YAP");
                            });
                        }
                    } catch (Exception e) {
                        // Replies that are not a JSON object, or whose fields have an unexpected
                        // shape, end up here.
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this, "Sunucu hatası! URL'yi kontrol edin.",
                                    Toast.LENGTH_LONG).show();
                            btnLogin.setEnabled(true);
                            btnLogin.setText("GİRİŞ YAP");
                        });
                    }
                } else {
                    // A non-success status closes the response and shows a refusal message.
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, "Sunucu reddetti (Ban veya Hatalı URL)!", Toast.LENGTH_LONG)
                                .show();
                        btnLogin.setEnabled(true);
                        btnLogin.setText("GİRİŞ YAP");
                    });
                }
            }
        });
    }
}
