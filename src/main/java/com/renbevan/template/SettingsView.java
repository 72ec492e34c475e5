/*
 * A hand-drawn, D-pad driven settings screen: a left sidebar lists five menus and a centred
 * translucent panel shows the selected menu's content. The fields selectedMenuIdx and focusZone
 * hold the whole navigation state. onKeyDown changes them and calls invalidate, and onDraw reads
 * them to choose highlights and content. Account values are pushed in through setAccountInfo and
 * trigger a redraw. Actions open AlertDialogs whose confirm buttons call back into the context
 * cast to SettingsActivity, so the view must be created with that activity as its context.
 */
package com.renbevan.template;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * menus and menuIcons are parallel arrays indexed by selectedMenuIdx. Indices 0 and 3 only
     * display data, while 1, 2 and 4 have an action button. onKeyDown, handleAction and
     * drawDetailedContent all hard-code these positions, so reordering entries means updating all
     * three.
     */
    private String[] menus = {"HESAP BİLGİLERİ", "GÜVENLİK AYARLARI", "SUNUCU GÜNCELLE", "DESTEK MERKEZİ", "BELLEK TEMİZLİĞİ"};
    private String[] menuIcons = {"👤", "🔒", "🌐", "📞", "🧹"};

    private int selectedMenuIdx = 0;
    /**
     * Up and down only move the selection while in zone 0, so selectedMenuIdx stays fixed while
     * zone 1 is active. Zone 1 is only entered for menus 1, 2 and 4.
     */
    private int focusZone = 0; // 0: Sidebar, 1: Content Action (Button)

    // Account Info
    private String expiryDate = "Yükleniyor...";
    private String status = "Aktif";
    private String connections = "---";

    /**
     * Cached once so dp() is a single multiply; for example, at density 2.0, dp(240) gives 480 px.
     */
    private final float density;

    public SettingsView(Context context) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        // Taking focus at construction lets D-pad keys reach onKeyDown without any touch
        // interaction.
        requestFocus();
    }

    private float dp(float value) { return value * density; }

    /**
     * Only keys present in the JSON overwrite the shown values. A missing key, or a JSON null
     * status or connection count, leaves the previous text in place.
     */
    public void setAccountInfo(JsonObject user) {
        if (user.has("exp_date")) {
            String exp = ApiClient.hasValue(user, "exp_date") ? user.get("exp_date").getAsString() : "";
            // JSON null, the literal string "null" and an empty value all mean there is no expiry.
            if (!exp.equals("null") && !exp.isEmpty()) {
                // A value such as a seconds timestamp is turned into a Turkish day-month-year
                // string; anything unparseable is shown as received.
                expiryDate = formatDate(exp);
            } else {
                expiryDate = "Süresiz";
            }
        }
        if (ApiClient.hasValue(user, "status")) status = user.get("status").getAsString();
        if (ApiClient.hasValue(user, "active_cons") && ApiClient.hasValue(user, "max_connections")) {
            // Both counts must be present, or the old text stays; for example, "1" and "2" give "1
            // / 2".
            connections = user.get("active_cons").getAsString() + " / " + user.get("max_connections").getAsString();
        }
        invalidate();
    }

    private String formatDate(String ts) {
        try {
            // The input is treated as Unix seconds and scaled to the milliseconds Date expects. A
            // non-numeric string throws, and the catch returns it unchanged.
            long time = Long.parseLong(ts) * 1000L;
            return new SimpleDateFormat("dd MMMM yyyy", new Locale("tr")).format(new Date(time));
        } catch (Exception e) { return ts; }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (focusZone == 0) {
                // Wraps forward: from the last index 4, (4 + 1) % 5 gives 0.
                selectedMenuIdx = (selectedMenuIdx + 1) % menus.length;
            }
            invalidate();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (focusZone == 0) {
                // Adding menus.length keeps the operand non-negative, so from 0 the result is (0 -
                // 1 + 5) % 5 = 4 rather than -1.
                selectedMenuIdx = (selectedMenuIdx - 1 + menus.length) % menus.length;
            }
            invalidate();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Eylem butonu olan menülerde (PIN, URL, bellek) içeriğe geçiş
            if (selectedMenuIdx != 3 && selectedMenuIdx != 0) focusZone = 1;
            invalidate();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // In zone 1, LEFT returns to the sidebar. In the sidebar, LEFT closes the hosting
            // activity.
            if (focusZone == 1) focusZone = 0;
            else ((SettingsActivity)getContext()).finish();
            invalidate();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Center in zone 0 on menus 0 or 3 reaches handleAction, which has no case for them,
            // so nothing happens. On menus 1, 2 and 4 the action runs only after RIGHT has moved
            // focus into the content.
            if (focusZone == 1 || (selectedMenuIdx == 3 || selectedMenuIdx == 0)) {
                handleAction();
            }
            // No invalidate is called here because confirming does not change any drawn state.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleAction() {
        switch (selectedMenuIdx) {
            case 1: showPinDialog(); break;
            case 2: showUrlDialog(); break;
            case 4: showClearCacheDialog(); break;
        }
    }

    private void showPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle("🔒 Ebeveyn Kilidini Değiştir").setIcon(R.drawable.logo);
        final EditText input = new EditText(getContext());
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("Yeni 4 haneli şifre");
        builder.setView(input);
        builder.setPositiveButton("Kaydet", (dialog, which) -> {
            String pin = input.getText().toString();
            // Only an exactly four-character entry is saved; any other length closes the dialog
            // without saving. The number input type limits typing to digits.
            if (pin.length() == 4) ((SettingsActivity)getContext()).saveNewPin(pin);
        });
        builder.show();
    }

    private void showUrlDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle("🌐 Sunucu Adresini Güncelle").setIcon(R.drawable.logo);
        final EditText input = new EditText(getContext());
        input.setHint("http://sunucu-adresi.example:8080");
        builder.setView(input);
        builder.setPositiveButton("Güncelle", (dialog, which) -> {
            String url = input.getText().toString().trim();
            // The address is trimmed and only checked for being non-empty before it is handed to
            // the activity.
            if (!url.isEmpty()) ((SettingsActivity)getContext()).saveNewUrl(url);
        });
        builder.show();
    }

    private void showClearCacheDialog() {
        new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("🧹 Belleği Temizle").setIcon(R.drawable.logo).setMessage("İzleme geçmişi silinecek. Onaylıyor musunuz?")
                .setPositiveButton("Hafızayı Boşalt", (dialog, which) -> ((SettingsActivity)getContext()).clearCache())
                .show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Skips drawing before layout has assigned a size.
        if (width <= 0 || height <= 0) return;

        canvas.drawColor(0xFF05070F);
        // paint and textPaint are shared fields reused by onDraw and every helper. Each section
        // resets them so colours, alignment, style or shadow left by an earlier draw do not leak
        // in.
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        float sidebarW = dp(240);
        
        // 1. Sidebar
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xFF0A0C1A);
        canvas.drawRect(0, 0, sidebarW, height, paint);

        Drawable logo = getContext().getDrawable(R.drawable.logo);
        if (logo != null) {
            int logoW = (int) dp(80);
            int logoH = (int) dp(80);
            // The logo is placed at (35, 20) dp with an 80 by 80 dp box, above the first menu row.
            logo.setBounds((int) dp(35), (int) dp(20), (int) dp(35) + logoW, (int) dp(20) + logoH);
            logo.draw(canvas);
        }

        // Sidebar Menu
        for (int i = 0; i < menus.length; i++) {
            // Each row's text baseline is 50 dp apart, starting at 140 dp. The highlight spans 32
            // dp above to 12 dp below the baseline, so row 0 covers 108 to 152 dp.
            float y = dp(i * 50 + 140);
            boolean isM = (selectedMenuIdx == i);
            boolean isF = (focusZone == 0 && isM);

            if (isF) {
                // Focused Row Highlight
                paint.setColor(0x3300D8FF);
                canvas.drawRoundRect(new RectF(dp(15), y - dp(32), sidebarW - dp(15), y + dp(12)), dp(8), dp(8), paint);
                paint.setColor(0xFF00D8FF);
                canvas.drawRect(dp(15), y - dp(32), dp(19), y + dp(12), paint);
                textPaint.setColor(0xFF00D8FF);
            } else {
                // A selected row whose focus has moved to the content stays white without the cyan
                // highlight, so the user still sees which menu is open.
                textPaint.setColor(isM ? Color.WHITE : 0x66FFFFFF);
            }

            textPaint.setTextSize(dp(13));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(menuIcons[i] + "  " + menus[i], dp(35), y, textPaint);
        }

        // 2. Fixed Horizontal Glass Panel (%55 x %65 nisbetlerinde)
        float cardW = width * 0.55f;
        float cardH = height * 0.65f;
        // Centres the card in the space right of the sidebar. With width 1920 and sidebarW 480,
        // cardW is 1056 and startX is 480 + (1440 - 1056) / 2 = 672.
        float startX = sidebarW + (width - sidebarW - cardW) / 2;
        float startY = (height - cardH) / 2;

        RectF glass = new RectF(startX, startY, startX + cardW, startY + cardH);
        
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0x15FFFFFF);
        canvas.drawRoundRect(glass, dp(20), dp(20), paint);
        // The same paint first fills the card and then strokes its outline, and is set back to
        // FILL afterwards.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setColor(0x25FFFFFF);
        canvas.drawRoundRect(glass, dp(20), dp(20), paint);
        paint.setStyle(Paint.Style.FILL);

        // 3. Panel Content
        drawDetailedContent(canvas, startX + dp(35), glass.top + dp(60));
    }

    private void drawDetailedContent(Canvas canvas, float x, float y) {
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        
        // Başlık
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(22));
        // The panel title repeats the selected menu's icon and label at a larger size.
        canvas.drawText(menuIcons[selectedMenuIdx] + " " + menus[selectedMenuIdx], x, y, textPaint);

        // Content rows start 50 dp below the title baseline; each case then offsets its own rows
        // from curY.
        float curY = y + dp(50);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(dp(15));

        switch (selectedMenuIdx) {
            case 0: // HESAP
                // The username is read from ApiClient.USERNAME on every draw; the other three
                // values come from fields filled by setAccountInfo.
                drawDataRow(canvas, "👤 Kullanıcı Adı:", ApiClient.USERNAME, x, curY);
                drawDataRow(canvas, "✅ Üyelik Durumu:", status, x, curY + dp(40));
                drawDataRow(canvas, "📅 Bitiş Tarihi:", expiryDate, x, curY + dp(80));
                drawDataRow(canvas, "📱 Aktif Bağlantı:", connections, x, curY + dp(120));
                break;
                
            case 1: // PIN
                textPaint.setColor(0xBBFFFFFF);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText("Ebeveyn kilidi kategorilerinizi korur.", x, curY, textPaint);
                drawActionButton(canvas, "🔑 ŞİFREYİ GÜNCELLE", x, curY + dp(60), 1);
                break;
                
            case 2: // URL
                textPaint.setColor(0xBBFFFFFF);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText("Yayın sorunu varsa sunucuyu güncelleyin.", x, curY, textPaint);
                drawActionButton(canvas, "🚀 SUNUCUYU DEĞİŞTİR", x, curY + dp(60), 2);
                break;
                
            case 3: // SUPPORT
                // These support rows are fixed strings and do not depend on any loaded data.
                drawDataRow(canvas, "💬 WhatsApp:", "+00 000-000000", x, curY);
                drawDataRow(canvas, "📧 E-Mail:", "info@destek.example", x, curY + dp(45));
                drawDataRow(canvas, "🌍 Web:", "www.destek.example", x, curY + dp(90));
                break;
                
            case 4: // CLEAR
                textPaint.setColor(0xBBFFFFFF);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText("Hafızadaki geçici dosyaları temizleyin.", x, curY, textPaint);
                drawActionButton(canvas, "🧹 BELLEĞİ SIFIRLA", x, curY + dp(60), 4);
                break;
        }
    }

    private void drawDataRow(Canvas canvas, String label, String val, float x, float y) {
        textPaint.setColor(0x88FFFFFF);
        textPaint.setTextSize(dp(14));
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, x, y, textPaint);
        // The label is measured after its 14 dp size is set, so the value's x offset matches the
        // drawn label width plus a 15 dp gap.
        float lw = textPaint.measureText(label);
        
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(16));
        canvas.drawText(val, x + lw + dp(15), y, textPaint);
        // Only the typeface is restored here. The colour and the 16 dp size stay on textPaint, and
        // the next caller must set its own.
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    private void drawActionButton(Canvas canvas, String label, float x, float y, int idx) {
        // The button glows only when content focus is active and this button belongs to the
        // selected menu.
        boolean isF = (focusZone == 1 && selectedMenuIdx == idx);
        float bW = dp(240);
        float bH = dp(45);
        RectF rect = new RectF(x, y, x + bW, y + bH);
        
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(isF ? 0xFF00D8FF : 0x22FFFFFF);
        canvas.drawRoundRect(rect, dp(12), dp(12), paint);
        
        if (isF) {
            // The shadow creates a cyan glow around the white outline and is cleared right after,
            // so later fills drawn with the shared paint carry no shadow.
            paint.setShadowLayer(dp(15), 0, 0, 0xFF00D8FF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, dp(12), dp(12), paint);
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.FILL);
        }

        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(dp(13));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(isF ? Color.BLACK : Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text is centred horizontally, and the baseline is lowered 5 dp below the rect centre to
        // sit the 13 dp text roughly in the middle vertically.
        canvas.drawText(label, rect.centerX(), rect.centerY() + dp(5), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }
}
