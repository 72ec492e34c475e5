/*
 * Draws a TV-style live channel browser on a single Canvas: a category sidebar, a scrolling
 * channel list and a programme-guide panel, plus a timed info bar for full-screen playback and a
 * timed notification box. It also turns remote-control keys into focus moves, delayed zapping,
 * favourite toggles and playback requests. The host pushes data in through the setters, and the
 * view calls back into LiveActivity (playChannel, fetchChannels, toggleFullScreen,
 * showFavoriteNotification) only when its context is one. The key handlers and onDraw share the
 * focus fields, playing index and scroll offsets. While a timed overlay is visible, the draw
 * methods invalidate each frame until it times out.
 */
package com.renbevan.template;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveView extends View {

    /**
     * Shared by every draw method; each one resets it or sets color and style before use, so a
     * STROKE style left behind would outline later fills.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These three lists are held by reference as the host passes them in; onDraw iterates them
     * directly.
     */
    private List<MovieActivity.Category> categories = new ArrayList<>();
    private List<LiveActivity.Channel> channels = new ArrayList<>();
    private List<LiveActivity.EpgItem> epgItems = new ArrayList<>();
    /**
     * Maps an icon URL to its bitmap; a null value means a load is already in flight, so
     * containsKey stops duplicate requests.
     */
    private final Map<String, Bitmap> logoCache = new HashMap<>();

    private int focusZone = 0; // 0: Categories, 1: Channels
    private int focusedCategory = 0;
    private int focusedChannel = 0;
    /**
     * Index in channels of the row drawn as playing; -1 means none, so no row and no full-screen
     * info bar qualify.
     */
    private int playingChannelIdx = -1;

    /**
     * Pixel offsets subtracted by canvas.translate in onDraw; the update*Scroll methods keep the
     * focused row inside the visible band.
     */
    private float sidebarScrollY = 0;
    private float channelScrollY = 0;

    private boolean isOverlayVisible = false;
    private long overlayStartTime = 0;
    
    /**
     * Set once a held OK key has toggled a favourite, so the rest of that hold and its release do
     * nothing more.
     */
    private boolean longPressPerformed = false;

    private boolean isNotificationVisible = false;
    private String notificationMsg = "";
    private long notificationStartTime = 0;

    private Runnable zappingRunnable;
    /**
     * Posts to the main looper, so the zapping runnable runs on the UI thread alongside the key
     * handlers.
     */
    private Handler zappingHandler = new Handler(Looper.getMainLooper());

    private final float density;

    /**
     * Takes focus at construction so remote key events reach onKeyDown and onKeyUp without a touch
     * first.
     */
    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    private float dp(float dp) {
        return dp * density;
    }

    /**
     * Focus is not reset here, so the caller must keep focusedCategory inside the new list.
     */
    public void setCategories(List<MovieActivity.Category> cats) {
        this.categories = cats;
        invalidate();
    }

    public void setFocusedCategory(int idx) {
        this.focusedCategory = idx;
        updateSidebarScroll();
        invalidate();
    }

    public void setChannels(List<LiveActivity.Channel> chans) {
        this.channels = chans;
        // A new list resets focus, scroll and the playing row, so old indices cannot point into it.
        this.focusedChannel = 0;
        this.channelScrollY = 0;
        this.playingChannelIdx = -1;
        invalidate();
    }

    public void setFocusedChannel(int idx) {
        this.focusedChannel = idx;
        updateChannelScroll();
        invalidate();
    }

    public void setEpg(List<LiveActivity.EpgItem> epg) {
        this.epgItems = epg;
        invalidate();
    }

    /**
     * The timestamp opens a 5000 ms window that drawFullScreenOverlay checks on each frame.
     */
    public void showOverlay() {
        this.isOverlayVisible = true;
        this.overlayStartTime = System.currentTimeMillis();
        invalidate();
    }

    /**
     * The timestamp opens a 3000 ms window that drawNotification checks on each frame.
     */
    public void showNotification(String msg) {
        this.notificationMsg = msg;
        this.isNotificationVisible = true;
        this.notificationStartTime = System.currentTimeMillis();
        invalidate();
    }

    /**
     * Scrolls only as far as needed. Example at density 1 with height 600: visibleH is 500 and row
     * 12 starts at 540, which is past 0 + 500 - 45 = 455, so the offset becomes 540 - 500 + 45 =
     * 85.
     */
    private void updateSidebarScroll() {
        float itemH = dp(45);
        float visibleH = getHeight() - dp(100);
        float cur = focusedCategory * itemH;
        if (cur < sidebarScrollY) sidebarScrollY = cur;
        else if (cur > sidebarScrollY + visibleH - itemH) sidebarScrollY = cur - visibleH + itemH;
    }

    /**
     * Works like updateSidebarScroll but with 60 dp rows, matching the channel spacing used in
     * onDraw.
     */
    private void updateChannelScroll() {
        float itemH = dp(60);
        float visibleH = getHeight() - dp(100);
        float cur = focusedChannel * itemH;
        if (cur < channelScrollY) channelScrollY = cur;
        else if (cur > channelScrollY + visibleH - itemH) channelScrollY = cur - visibleH + itemH;
    }

    /**
     * Wraps to the first channel after the last (size 5: 4 becomes 0) and plays it at once with
     * the flag set to true, skipping the zapping delay.
     */
    public void nextChannel() {
        if (channels == null || channels.isEmpty()) return;
        focusedChannel = (focusedChannel + 1) % channels.size();
        updateChannelScroll();
        playingChannelIdx = focusedChannel;
        if (getContext() instanceof LiveActivity) {
            ((LiveActivity) getContext()).playChannel(channels.get(focusedChannel), true);
        }
    }

    public void prevChannel() {
        if (channels == null || channels.isEmpty()) return;
        // Adding size before the modulo keeps the result non-negative: from 0 with 5 channels, (0
        // - 1 + 5) % 5 = 4.
        focusedChannel = (focusedChannel - 1 + channels.size()) % channels.size();
        updateChannelScroll();
        playingChannelIdx = focusedChannel;
        if (getContext() instanceof LiveActivity) {
            ((LiveActivity) getContext()).playChannel(channels.get(focusedChannel), true);
        }
    }

    /**
     * Debounces zapping: each call cancels the pending runnable, so only the last focus move in a
     * burst plays anything.
     */
    private void startZappingTimer() {
        if (zappingRunnable != null) zappingHandler.removeCallbacks(zappingRunnable);
        zappingRunnable = () -> {
            // Rechecks the zone and index when it fires, because the user may have gone back to
            // categories or the list may have changed during the wait.
            if (focusZone == 1 && focusedChannel >= 0 && focusedChannel < channels.size()) {
                playingChannelIdx = focusedChannel;
                if (getContext() instanceof LiveActivity) {
                    ((LiveActivity) getContext()).playChannel(channels.get(focusedChannel), false);
                }
            }
        };
        zappingHandler.postDelayed(zappingRunnable, 1500); // 1.5 saniye bekle
    }

    /**
     * In full screen, up and down zap and OK shows the info bar; otherwise keys move focus inside
     * the two lists. A short OK in the channel zone is finished in onKeyUp, and a held OK toggles
     * a favourite here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isFull = getContext() instanceof LiveActivity && ((LiveActivity) getContext()).isFullScreen();

        if (isFull) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { prevChannel(); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { nextChannel(); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { showOverlay(); return true; }
            return super.onKeyDown(keyCode, event);
        }

        // Uzun basımı tespit et
        if (event.getRepeatCount() == 0) {
            // A repeat count of 0 marks the first down event of a new press, so a fresh hold may
            // toggle a favourite again.
            longPressPerformed = false;
        }

        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (focusZone == 1) {
                    // Kanal listesinden kategori listesine dön
                    focusZone = 0;
                    if (zappingRunnable != null) zappingHandler.removeCallbacks(zappingRunnable);
                    invalidate();
                    return true; // Olayı yuttuk, uygulamadan çıkmasını engelledik
                }
                // In the category zone BACK is left to super, so the default back handling
                // applies.
                break; // Kategori listesindeysek normal davransın
            case KeyEvent.KEYCODE_DPAD_UP:
                if (focusZone == 0) {
                    // Clamps at the top instead of wrapping, unlike prevChannel used in full
                    // screen.
                    focusedCategory = Math.max(focusedCategory - 1, 0);
                    updateSidebarScroll();
                } else {
                    focusedChannel = Math.max(focusedChannel - 1, 0);
                    updateChannelScroll();
                    startZappingTimer();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focusZone == 0) {
                    // Clamps at the last row; with an empty list, size - 1 is -1, so the index
                    // becomes -1.
                    focusedCategory = Math.min(focusedCategory + 1, categories.size() - 1);
                    updateSidebarScroll();
                } else {
                    focusedChannel = Math.min(focusedChannel + 1, channels.size() - 1);
                    updateChannelScroll();
                    startZappingTimer();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Entering the channel zone also starts the zapping timer, so the focused channel
                // plays after the delay unless focus moves again.
                if (focusZone == 0 && !channels.isEmpty()) {
                    focusZone = 1;
                    startZappingTimer();
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusZone == 1) {
                    focusZone = 0;
                    // Cancelling the pending zap stops a channel from starting after focus has
                    // left the list.
                    if (zappingRunnable != null) zappingHandler.removeCallbacks(zappingRunnable);
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // In the category zone OK loads channels through the parental check; in the
                // channel zone nothing is handled here, so control reaches the long-press check
                // below.
                if (focusZone == 0 && focusedCategory >= 0 && focusedCategory < categories.size()) {
                    checkParentalAndFetch(categories.get(focusedCategory));
                    handled = true;
                } 
                // Kanal listesinde kısa basım tuş bırakıldığında işlenir (uzun bas kontrolü için)
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_PROG_YELLOW:
            case KeyEvent.KEYCODE_PROG_BLUE:
                if (focusZone == 1 && focusedChannel >= 0) {
                    toggleFav();
                }
                // Marked handled in either zone, so these keys never reach super even when nothing
                // is toggled.
                handled = true;
                break;
        }
        
        // Eğer Kısa bastıysak (Repeat count düşükse ama release geldiğinde yapacağız)
        // Repeat count yüksekse uzun basım var demektir
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && focusZone == 1) {
            // Key repeats keep arriving while OK is held; at 45 repeats the hold counts as long,
            // and the flag makes the toggle happen once per hold.
            if (event.getRepeatCount() >= 45) { // Uzun bas
                if (!longPressPerformed) {
                    toggleFav();
                    longPressPerformed = true;
                }
                return true;
            }
        }

        if (handled) invalidate();
        // Unhandled keys, including a short OK in the channel zone, go to the default View
        // handling.
        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * Completes a short OK in the channel zone: it turns on full screen if the focused row is
     * already playing, or else cancels any pending zap and plays it at once. The release is
     * consumed and the long-press flag cleared either way.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (focusZone == 1) {
                if (!longPressPerformed) {
                    // Kısa bastı, hemen oynat veya Tam Ekran yap
                    if (playingChannelIdx == focusedChannel) {
                        // Zaten oynuyorsa Tam Ekran yap
                        if (getContext() instanceof LiveActivity) {
                            ((LiveActivity) getContext()).toggleFullScreen(true);
                        }
                    } else {
                        // Değilse hemen oynat (OK tuşu basılı tutmadan direkt oynatır)
                        if (zappingRunnable != null) zappingHandler.removeCallbacks(zappingRunnable);
                        playingChannelIdx = focusedChannel;
                        if (getContext() instanceof LiveActivity) {
                            ((LiveActivity) getContext()).playChannel(channels.get(focusedChannel), false);
                        }
                    }
                }
                longPressPerformed = false;
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void toggleFav() {
        // Guards against a stale index, such as -1 after a DOWN press on an empty list.
        if (focusedChannel < 0 || focusedChannel >= channels.size()) return;
        
        LiveActivity.Channel chan = channels.get(focusedChannel);
        
        FavoriteManager.toggle(getContext(), chan.stream_id, chan.name, chan.stream_icon, "live", chan.category_id);
        
        // Reads the state back after the toggle, so the notification reports the stored result and
        // not a guess.
        boolean isNowFav = FavoriteManager.isFavorite(getContext(), chan.stream_id);
        
        // Bildirimi göster
        if (getContext() instanceof LiveActivity) {
            ((LiveActivity) getContext()).showFavoriteNotification(isNowFav);
        }
        
        invalidate();
    }

    /**
     * Decoded category names that contain an adult keyword need the PIN in a dialog before
     * channels are fetched; other categories fetch at once. A wrong PIN only shows a toast, so the
     * user must press OK again to retry.
     */
    private void checkParentalAndFetch(MovieActivity.Category category) {
        // Lowercased alike on every device, with the dot that "İ" leaves dropped, so "PINK" and
        // "YETİŞKİN" match under a Turkish locale too.
        String catName = decodeBase64(category.category_name).toLowerCase(Locale.ROOT).replace("\u0307", "");
        boolean isAdult = catName.contains("adult") || catName.contains("xxx") || catName.contains("yetişkin") || catName.contains("pink") || catName.contains("porn");

        if (!isAdult) {
            if (getContext() instanceof LiveActivity) {
                ((LiveActivity) getContext()).fetchChannels(category.category_id);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
            builder.setTitle("Ebeveyn Kilidi");
            final EditText input = new EditText(getContext());
            // The PIN is typed as masked digits.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            builder.setView(input);
            builder.setPositiveButton("Onayla", (dialog, which) -> {
                // The entered text must exactly equal ApiClient.PARENTAL_PIN; there is no
                // trimming.
                if (input.getText().toString().equals(ApiClient.PARENTAL_PIN)) {
                    if (getContext() instanceof LiveActivity) {
                        ((LiveActivity) getContext()).fetchChannels(category.category_id);
                    }
                } else {
                    Toast.makeText(getContext(), "Hatalı Şifre!", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("İptal", (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * In full screen only the info bar and notification are drawn. Otherwise the layout has two
     * 280 dp columns with the guide panel from 560 dp to the right edge.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(); int h = getHeight();
        boolean isFull = getContext() instanceof LiveActivity && ((LiveActivity) getContext()).isFullScreen();

        if (isFull) {
            drawFullScreenOverlay(canvas, w, h);
            if (isNotificationVisible) drawNotification(canvas, w, h);
            return;
        }

        float sideW = dp(280);
        float chanW = dp(280);
        float epgStartX = sideW + chanW;

        // 1. Sol Menü (Kategoriler)
        paint.reset(); paint.setAntiAlias(true);
        paint.setColor(0xFF0A0C1A); canvas.drawRect(0, 0, sideW, h, paint);
        textPaint.reset(); textPaint.setAntiAlias(true);
        textPaint.setTextSize(dp(14)); textPaint.setColor(Color.WHITE); textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("KATEGORİLER", dp(30), dp(40), textPaint);

        // Clips below the 50 dp header and shifts by the scroll offset, so rows slide under the
        // header and never cover it.
        canvas.save(); canvas.clipRect(0, dp(50), sideW, h); canvas.translate(0, -sidebarScrollY);
        for (int i = 0; i < categories.size(); i++) {
            // Baselines sit at 80 + 45·i dp, matching the 45 dp row height in updateSidebarScroll;
            // row 2 falls at 170 dp.
            float y = dp(80 + i * 45); boolean isFocused = (focusZone == 0 && focusedCategory == i);
            if (isFocused) {
                paint.setColor(0x4400D8FF); canvas.drawRoundRect(new RectF(dp(12), y - dp(28), sideW - dp(12), y + dp(10)), dp(8), dp(8), paint);
                paint.setColor(0xFF00D8FF); canvas.drawRect(dp(12), y - dp(28), dp(19), y + dp(12), paint);
                textPaint.setColor(0xFF00D8FF);
            } else textPaint.setColor(0x88FFFFFF);
            String cname = decodeBase64(categories.get(i).category_name);
            // Only names containing adult or xxx get the lock prefix in the list.
            if (cname.toLowerCase().contains("adult") || cname.toLowerCase().contains("xxx")) cname = "🔒 " + cname;
            canvas.drawText(cname, dp(30), y, textPaint);
        }
        canvas.restore();

        // 2. Orta Menü (Kanallar)
        paint.setColor(0xFF05070F); canvas.drawRect(sideW, 0, sideW + chanW, h, paint);
        canvas.save(); canvas.clipRect(sideW, dp(50), sideW + chanW, h); canvas.translate(0, -channelScrollY);
        for (int i = 0; i < channels.size(); i++) {
            // The 60 dp spacing matches updateChannelScroll, so scrolling lines up with the rows.
            float y = dp(80 + i * 60); float cx = dp(15) + sideW; 
            boolean isFocused = (focusZone == 1 && focusedChannel == i);
            boolean isPlaying = (playingChannelIdx == i);
            
            if (isFocused) {
                // Daha parlak çerçeve
                paint.setColor(0x6600D8FF);
                canvas.drawRoundRect(new RectF(dp(5) + sideW, y - dp(45), sideW + chanW - dp(5), y + dp(10)), dp(8), dp(8), paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                paint.setColor(0xFF00D8FF);
                canvas.drawRoundRect(new RectF(dp(5) + sideW, y - dp(45), sideW + chanW - dp(5), y + dp(10)), dp(8), dp(8), paint);
                // Restoring FILL keeps the logo placeholder and later rects filled instead of
                // outlined.
                paint.setStyle(Paint.Style.FILL);
            }
            RectF logoR = new RectF(cx, y - dp(38), cx + dp(40), y + dp(2));
            // A missing or in-flight logo draws a faint placeholder and asks loadLogo, which
            // ignores URLs already in the cache.
            Bitmap b = logoCache.get(channels.get(i).stream_icon);
            if (b != null) canvas.drawBitmap(b, null, logoR, paint);
            else { paint.setColor(0x11FFFFFF); canvas.drawRoundRect(logoR, dp(5), dp(5), paint); loadLogo(channels.get(i).stream_icon); }
            String cname2 = decodeBase64(channels.get(i).name);
            if (FavoriteManager.isFavorite(getContext(), channels.get(i).stream_id)) cname2 = "⭐ " + cname2;
            // The playing row is tinted cyan whether or not it has focus.
            textPaint.setColor(isPlaying ? 0xFF00D8FF : Color.WHITE); textPaint.setTextSize(dp(13));
            canvas.drawText(cname2, cx + dp(50), y - dp(10), textPaint);
        }
        canvas.restore();

        // 3. Sağ Panel (EPG & Detay)
        paint.setColor(0xFF05070F); canvas.drawRect(epgStartX, h * 0.38f + dp(60), w, h, paint);
        // The guide text starts 15 dp inside the panel's left edge.
        drawModernEpg(canvas, epgStartX + dp(15), h);

        if (isNotificationVisible) drawNotification(canvas, w, h);
    }

    /**
     * Shows at most three guide entries. The first gets a taller card with an outline, a progress
     * bar and up to three description lines; the others show only time and title.
     */
    private void drawModernEpg(Canvas canvas, float x, int h) {
        float startY = (h * 0.38f) + dp(85);
        float availW = getWidth() - x - dp(30);

        textPaint.reset(); textPaint.setAntiAlias(true);
        textPaint.setColor(0xFF00D8FF); textPaint.setTextSize(dp(15)); textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("YAYIN AKIŞI", x, startY, textPaint);

        if (epgItems.isEmpty()) {
            textPaint.setColor(0x66FFFFFF); textPaint.setTextSize(dp(13));
            canvas.drawText("EPG bilgisi bulunamadı.", x, startY + dp(35), textPaint);
            return;
        }

        float curY = startY + dp(45);
        for (int i = 0; i < Math.min(epgItems.size(), 3); i++) {
            LiveActivity.EpgItem item = epgItems.get(i);
            // Cards are 115 dp and then 55 dp tall, and curY moves by height + 10 dp, so at
            // density 1 the second entry starts 125 dp below the first.
            float itemH = (i == 0) ? dp(115) : dp(55);
            RectF r = new RectF(x, curY - dp(30), x + availW, curY + itemH - dp(30));
            paint.reset(); paint.setAntiAlias(true);
            paint.setColor(0x15FFFFFF); canvas.drawRoundRect(r, dp(8), dp(8), paint);
            if (i == 0) {
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1));
                paint.setColor(0x3300D8FF); canvas.drawRoundRect(r, dp(8), dp(8), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(dp(13.5f));
            String timeStr = decodeEpgTime(item.start) + " ";
            textPaint.setColor(0xBBFFFFFF);
            float tw = textPaint.measureText(timeStr);
            canvas.drawText(timeStr, x + dp(15), curY - dp(5), textPaint);
            textPaint.setColor(0xFF00D8FF);
            String title = decodeBase64(item.title);
            // When the title is wider than the room after the time, it is cut to 25 characters
            // plus an ellipsis.
            if (textPaint.measureText(title) > availW - tw - dp(30)) title = title.substring(0, Math.min(title.length(), 25)) + "...";
            canvas.drawText(title, x + dp(15) + tw, curY - dp(5), textPaint);
            if (i == 0) {
                float pbW = availW - dp(30); float pbH = dp(3);
                paint.setColor(0x33FFFFFF); canvas.drawRoundRect(new RectF(x + dp(15), curY + dp(10), x + dp(15) + pbW, curY + dp(10) + pbH), 2, 2, paint);
                // The red fill always covers 45% of the bar width.
                paint.setColor(0xFFFF0000); canvas.drawRoundRect(new RectF(x + dp(15), curY + dp(10), x + dp(15) + pbW * 0.45f, curY + dp(10) + pbH), 2, 2, paint);
                textPaint.setColor(0xBBFFFFFF); textPaint.setTextSize(dp(11)); textPaint.setTypeface(Typeface.DEFAULT);
                // The width is passed as an int and measured with the 11 dp text size set just
                // above.
                String[] lines = wrapText(decodeBase64(item.description), (int)pbW);
                for (int j = 0; j < Math.min(lines.length, 3); j++) canvas.drawText(lines[j], x + dp(15), curY + dp(28) + j * dp(16), textPaint);
            }
            curY += itemH + dp(10);
        }
    }

    /**
     * Returns without drawing once 5000 ms have passed and clears the flag. While visible, the
     * trailing invalidate keeps onDraw running each frame until that check ends it.
     */
    private void drawFullScreenOverlay(Canvas canvas, int w, int h) {
        if (!isOverlayVisible || System.currentTimeMillis() - overlayStartTime > 5000) { isOverlayVisible = false; return; }
        float bh = dp(75); float by = h - bh;
        paint.reset(); paint.setAntiAlias(true);
        paint.setColor(0xEE05070F); canvas.drawRect(0, by, w, h, paint);
        paint.setColor(0x5500D8FF); canvas.drawRect(0, by, w, by + dp(1), paint);
        Drawable d = getContext().getDrawable(R.drawable.logo);
        if (d != null) {
            // Centers the 40 dp logo in the 75 dp bar: 17.5 dp from the top.
            float ls = dp(40); float logoX = dp(30); float logoY = by + (bh - ls) / 2;
            d.setBounds((int)logoX, (int)logoY, (int)(logoX + ls), (int)(logoY + ls)); d.draw(canvas);
            paint.setColor(0x33FFFFFF); canvas.drawRect(logoX + ls + dp(15), by + dp(15), logoX + ls + dp(16), h - dp(15), paint);
        }
        float tx = dp(115);
        // The first guide entry is taken as the current programme, and the text block appears only
        // while some channel is playing.
        if (playingChannelIdx >= 0 && !epgItems.isEmpty()) {
            LiveActivity.EpgItem cur = epgItems.get(0);
            textPaint.reset(); textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(dp(18));
            textPaint.setColor(0xFF00D8FF); textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(decodeBase64(cur.title), tx, by + dp(30), textPaint);
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(dp(13.5f)); textPaint.setColor(0xFFFFFFFF);
            String time = decodeEpgTime(cur.start) + " - " + decodeEpgTime(cur.end);
            float tw = textPaint.measureText(time);
            canvas.drawText(time, tx, by + dp(54), textPaint);
            textPaint.setColor(0x88FFFFFF);
            String desc = " | " + decodeBase64(cur.description);
            // Keeps at most 120 characters: 117 plus the ellipsis.
            if (desc.length() > 120) desc = desc.substring(0, 117) + "...";
            canvas.drawText(desc, tx + tw, by + dp(54), textPaint);
            float pw = w - tx - dp(40);
            paint.setColor(0x33FFFFFF); canvas.drawRect(tx, h - dp(8), tx + pw, h - dp(5), paint);
            paint.setColor(0xFFFF0000); canvas.drawRect(tx, h - dp(8), tx + pw * 0.45f, h - dp(5), paint);
        }
        invalidate();
    }

    private void drawNotification(Canvas canvas, int w, int h) {
        // Like the info bar, the box hides itself after 3000 ms, and its own invalidate drives
        // redraws until then.
        if (System.currentTimeMillis() - notificationStartTime > 3000) { isNotificationVisible = false; return; }
        // Centered across the width and raised 100 dp; at density 1 on a 1920 px view, bx is (1920
        // - 240) / 2 = 840.
        float bw = dp(240); float boxH = dp(50); float bx = (w - bw) / 2; float by = h - boxH - dp(100);
        RectF r = new RectF(bx, by, bx + bw, by + boxH);
        paint.reset(); paint.setAntiAlias(true);
        paint.setColor(0xEE0A0C1A); canvas.drawRoundRect(r, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f)); paint.setColor(0xFF00D8FF);
        canvas.drawRoundRect(r, dp(12), dp(12), paint); paint.setStyle(Paint.Style.FILL);
        Drawable d = getContext().getDrawable(R.drawable.logo);
        if (d != null) {
            int ds = (int)dp(24); d.setBounds((int)(bx + dp(15)), (int)(by + (boxH - ds) / 2), (int)(bx + dp(15) + ds), (int)(by + (boxH + ds) / 2));
            d.draw(canvas);
        }
        textPaint.reset(); textPaint.setAntiAlias(true);
        textPaint.setTextSize(dp(13)); textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(notificationMsg, bx + dp(50), by + dp(31), textPaint);
        invalidate();
    }

    /** The provider's base64 rule for names and EPG text, the one ApiClient keeps. */
    private String decodeBase64(String s) {
        return ApiClient.decodeBase64(s);
    }

    /**
     * Decodes the value and, when it holds a space, keeps the first five characters of the second
     * field, so "A 20:30:00" gives "20:30". Any exception yields an empty string.
     */
    private String decodeEpgTime(String b) { 
        if (b == null || b.isEmpty()) return "";
        try { 
            // Önce direkt Base64 çözmeyi dene
            String dec = decodeBase64(b); 
            
            // Boşluk varsa tarih ve saat birlikte gelmiştir, saat kısmını al
            if (dec.contains(" ")) {
                // A decoded value ending in a space splits into a single field, so index 1 throws
                // and the catch returns "".
                String time = dec.split(" ")[1];
                return time.length() >= 5 ? time.substring(0, 5) : time;
            }
            return dec;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Wraps greedily by word using the current textPaint size, so callers set the size first. Each
     * line keeps a trailing space. If the first word is already too wide, an empty first line is
     * emitted and that word gets its own line.
     */
    private String[] wrapText(String text, int w) {
        if (text == null || text.isEmpty()) return new String[0];
        List<String> lines = new ArrayList<>(); String[] words = text.split(" "); StringBuilder sb = new StringBuilder();
        for (String word : words) { if (textPaint.measureText(sb.toString() + word) < w) sb.append(word).append(" "); else { lines.add(sb.toString()); sb = new StringBuilder(word + " "); } }
        lines.add(sb.toString());
        return lines.toArray(new String[0]);
    }

    private void loadLogo(String url) {
        if (url == null || url.isEmpty() || logoCache.containsKey(url)) return;
        // The null marker is stored before the request starts; a failed load leaves it in place,
        // so that URL is not requested again.
        logoCache.put(url, null);
        Glide.with(getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) { 
                logoCache.put(url, resource); 
                // The bitmap arrives later, so the view must redraw to swap out the placeholder.
                LiveView.this.invalidate(); // Doğrudan view üzerinden invalidate çağrılıyor
            }
            @Override public void onLoadCleared(Drawable placeholder) {}
        });
    }
}
