/*
 * Draws a full-screen series detail page by hand on a Canvas and drives it with D-pad keys.
 * Callers pass in the title, the series and the details (text, backdrop path, seasons and
 * per-season episode lists); each setter stores its state and requests a redraw. The backdrop and
 * episode poster bitmaps arrive later through Glide and trigger another draw. Keys move focus
 * between three zones (season chips, the episode row and a favourite button), and onDraw reads
 * focusZone, selectedSeasonIdx and focusedEpisodeIdx to highlight and scroll. Confirming an
 * episode starts PlayerActivity, offering to resume first when watch history has a saved position;
 * confirming the favourite button toggles it and shows a three-second notification.
 */
package com.renbevan.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeriesDetailView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density read once in the constructor; dp() multiplies by it, so dp(32) is 64 px at
     * density 2.
     */
    private final float density;
    
    private Bitmap backdropBitmap;
    private String seriesTitle = "";
    private String seriesPlot = "";
    private String rating = "";
    private String genre = "";
    private String seriesId = "";
    private SeriesActivity.Series currentSeries;
    private List<SeriesDetailActivity.Season> seasons = new ArrayList<>();
    private List<List<SeriesDetailActivity.Episode>> episodesBySeason = new ArrayList<>();
    /**
     * Poster bitmaps keyed by the episode's raw image path, before any URL prefix is added; a key
     * mapped to null means a load has been requested but no bitmap has arrived.
     */
    private final Map<String, Bitmap> epPosterCache = new HashMap<>();
    
    private int focusZone = 0; // 0: Seasons, 1: Episodes, 2: Fav Button
    private int selectedSeasonIdx = 0;
    /**
     * Index into the selected season's episode list; it is reset to 0 each time focus enters the
     * episode row, so changing season never leaves it pointing past a shorter list.
     */
    private int focusedEpisodeIdx = 0;

    private boolean isNotificationVisible = false;
    private String notificationMsg = "";
    private long notificationStartTime = 0;

    public SeriesDetailView(Context context) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        // The view must be focusable and hold focus, or D-pad key events would not reach
        // onKeyDown.
        setFocusable(true);
        requestFocus();
    }

    private float dp(float value) { return value * density; }

    public void setTitle(String title) { 
        // The title is decoded once here, while the plot is stored raw and decoded on every draw
        // in onDraw.
        this.seriesTitle = decodeBase64(title);
        invalidate();
    }

    public void setCurrentSeries(SeriesActivity.Series series) {
        this.currentSeries = series;
        this.seriesId = series.series_id;
        invalidate();
    }
    
    /**
     * Only keys with a value in info overwrite the current text; backdrop_path may be a string or
     * an array whose first element is used. The lists are kept by reference, not copied.
     */
    public void setDetails(JsonObject info, List<SeriesDetailActivity.Season> seasons, List<List<SeriesDetailActivity.Episode>> episodes) {
        if (ApiClient.hasValue(info, "plot")) seriesPlot = info.get("plot").getAsString();
        if (ApiClient.hasValue(info, "rating")) rating = info.get("rating").getAsString();
        if (ApiClient.hasValue(info, "genre")) genre = info.get("genre").getAsString();
        if (info.has("backdrop_path")) {
            com.google.gson.JsonElement bp = info.get("backdrop_path");
            String path = "";
            if (bp.isJsonArray() && !bp.getAsJsonArray().isEmpty()) path = bp.getAsJsonArray().get(0).getAsString();
            else if (bp.isJsonPrimitive()) path = bp.getAsString();
            if (!path.isEmpty()) loadBackdrop(path);
        }
        this.seasons = seasons;
        this.episodesBySeason = episodes;
        invalidate();
    }
    
    public void showNotification(String msg) {
        this.notificationMsg = msg;
        this.isNotificationVisible = true;
        this.notificationStartTime = System.currentTimeMillis();
        invalidate();
    }

    private void loadBackdrop(String path) {
        // A path starting with "/" is joined to a fixed image base URL at its original size; any
        // other value is used as a full URL.
        String url = path.startsWith("/") ? "https://image.tmdb.org/t/p/original" + path : path;
        Glide.with(getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            // The bitmap is drawn on the next onDraw; until it arrives the page shows only the
            // plain dark background.
            @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) { backdropBitmap = resource; invalidate(); }
            @Override public void onLoadCleared(Drawable placeholder) {}
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Entering the episode row from seasons or the favourite button always starts at the
            // first episode, and only when the selected season has one.
            if ((focusZone == 0 || focusZone == 2) && selectedSeasonIdx < episodesBySeason.size()
                    && !episodesBySeason.get(selectedSeasonIdx).isEmpty()) { focusZone = 1; focusedEpisodeIdx = 0; handled = true; }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up only leaves the episode row; from the favourite button or the season chips it is
            // not handled and falls through to the superclass.
            if (focusZone == 1) { focusZone = 0; handled = true; }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (focusZone == 0) { 
                // On the last season, or when there are no seasons (0 < -1 is false), Right moves
                // focus to the favourite button, and Left from there returns to the seasons.
                if (selectedSeasonIdx < seasons.size() - 1) {
                    selectedSeasonIdx++;
                    handled = true;
                } else {
                    focusZone = 2; handled = true; 
                }
            } else if (focusZone == 1) { 
                // This get is safe because zone 1 can only be entered through Down, which checks
                // that the selected season index has episodes.
                if (focusedEpisodeIdx < episodesBySeason.get(selectedSeasonIdx).size() - 1) { 
                    focusedEpisodeIdx++; handled = true; 
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (focusZone == 0) { 
                if (selectedSeasonIdx > 0) { selectedSeasonIdx--; handled = true; }
            } else if (focusZone == 1) { 
                if (focusedEpisodeIdx > 0) { focusedEpisodeIdx--; handled = true; }
            } else if (focusZone == 2) { focusZone = 0; handled = true; }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (focusZone == 1) {
                SeriesDetailActivity.Episode ep = episodesBySeason.get(selectedSeasonIdx).get(focusedEpisodeIdx);
                // A saved position above zero opens the resume dialog; otherwise playback starts
                // at 0.
                long savedPos = WatchHistoryProvider.getPosition(getContext(), ep.id);
                if (savedPos > 0) showResumeDialog(ep, savedPos);
                else startPlayer(ep, 0);
            } else if (focusZone == 2) {
                if (currentSeries != null) {
                    // Reads the state after toggling, so the message reports whether the series
                    // was just added or removed.
                    FavoriteManager.toggle(getContext(), currentSeries.series_id, currentSeries.name, currentSeries.cover, "series", "0");
                    boolean isFav = FavoriteManager.isFavorite(getContext(), seriesId);
                    showNotification(isFav ? "Favorilere eklendi" : "Favorilerden çıkarıldı");
                }
            }
            // Center and Enter are always consumed, even when the focused zone does nothing with
            // them.
            handled = true;
        }
        if (handled) { invalidate(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    private void showResumeDialog(SeriesDetailActivity.Episode ep, long savedPos) {
        new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("İzlemeye Devam Et").setIcon(R.drawable.logo)
                .setMessage("Kaldığınız yerden devam etmek ister misiniz?")
                .setPositiveButton("Evet", (d, w) -> startPlayer(ep, savedPos))
                .setNegativeButton("Baştan", (d, w) -> startPlayer(ep, 0)).show();
    }

    /**
     * The player gets the stream URL built from the episode id and container extension, plus the
     * start position in the same units as the saved watch-history position.
     */
    private void startPlayer(SeriesDetailActivity.Episode ep, long startPos) {
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("stream_url", ApiClient.getSeriesStreamUrl(ep.id, ep.container_extension));
        intent.putExtra("movie_name", ep.title);
        intent.putExtra("stream_id", ep.id);
        intent.putExtra("start_pos", startPos);
        getContext().startActivity(intent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(); int h = getHeight();
        // Below 500 x 300 px nothing is drawn and another draw pass is requested, so the page is
        // painted once the view is laid out larger.
        if (w < 500 || h < 300) { invalidate(); return; }
        canvas.drawColor(0xFF05070F);
        textPaint.reset(); textPaint.setAntiAlias(true); textPaint.setTextAlign(Paint.Align.LEFT);

        if (backdropBitmap != null) {
            float bmpW = backdropBitmap.getWidth(); float bmpH = backdropBitmap.getHeight();
            // Cover scaling: the larger ratio fills both axes and the overflow is centred off
            // screen. For example, a 1000x1000 bitmap in a 1920x1080 view scales by 1.92 to
            // 1920x1920, so its top sits at -420 and the image is cropped top and bottom.
            float scale = Math.max(w / bmpW, h / bmpH);
            float dW = bmpW * scale; float dH = bmpH * scale;
            RectF dRect = new RectF((w - dW) / 2f, (h - dH) / 2f, (w + dW) / 2f, (h + dH) / 2f);
            canvas.drawBitmap(backdropBitmap, null, dRect, paint);
            // The left-to-right gradient darkens the text side and fades out at 65% of the width;
            // the second gradient darkens the bottom 30% behind the episode row.
            LinearGradient hGrad = new LinearGradient(0, 0, w * 0.65f, 0, 0xEE05070F, 0x00000000, Shader.TileMode.CLAMP);
            paint.setShader(hGrad); canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
            LinearGradient vGrad = new LinearGradient(0, h * 0.7f, 0, h, 0x00000000, 0xFF05070F, Shader.TileMode.CLAMP);
            paint.setShader(vGrad); canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
        }

        // The text column starts 8% in from the left and 20% down from the top, and the plot wraps
        // at 45% of the width.
        float padX = w * 0.08f; float padY = h * 0.20f;
        float maxTextW = w * 0.45f;
        
        textPaint.setColor(Color.WHITE); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(dp(32));
        canvas.drawText(seriesTitle, padX, padY, textPaint);
        
        textPaint.setTextSize(dp(16)); textPaint.setColor(0xFFFFD400);
        canvas.drawText(genre + "  |  ★ " + rating, padX, padY + dp(35), textPaint);
        
        textPaint.reset(); textPaint.setAntiAlias(true);
        textPaint.setColor(0xCCFFFFFF); textPaint.setTextSize(dp(14));
        float plotY = padY + dp(70);
        String[] lines = wrapText(decodeBase64(seriesPlot), (int)maxTextW);
        // At most six plot lines are drawn, 22 dp apart; the seasons block starts 30 dp below the
        // last line, so its height follows the plot length.
        for (int i = 0; i < Math.min(lines.length, 6); i++) { canvas.drawText(lines[i], padX, plotY, textPaint); plotY += dp(22); }
        
        drawSeasons(canvas, padX, plotY + dp(30));
        // The favourite button is centred at 75% of the width with its top edge at half the
        // height.
        drawFavButton(canvas, w * 0.75f, h * 0.5f);
        drawEpisodes(canvas, w, h);
        
        if (isNotificationVisible) {
            drawNotification(canvas, w, h);
        }
    }

    private void drawFavButton(Canvas canvas, float cx, float y) {
        float btnW = dp(180); float btnH = dp(45);
        RectF rect = new RectF(cx - btnW/2, y, cx + btnW/2, y + btnH);
        boolean isFocused = (focusZone == 2);
        boolean isFav = FavoriteManager.isFavorite(getContext(), seriesId);
        
        paint.reset(); paint.setAntiAlias(true);
        // When not focused, a darker grey fill marks a series that is not a favourite and a
        // lighter grey one marks a favourite.
        paint.setColor(isFocused ? 0xFF00D8FF : (isFav ? 0xFF555555 : 0xFF222222));
        canvas.drawRoundRect(rect, dp(10), dp(10), paint);
        
        if (isFocused) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.5f)); paint.setColor(Color.WHITE);
            paint.setShadowLayer(dp(15), 0, 0, 0xFF00D8FF);
            canvas.drawRoundRect(rect, dp(10), dp(10), paint);
            paint.clearShadowLayer(); paint.setStyle(Paint.Style.FILL);
        }
        textPaint.reset(); textPaint.setAntiAlias(true);
        textPaint.setColor(isFocused ? Color.BLACK : Color.WHITE);
        textPaint.setTextSize(dp(14)); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(isFav ? "⭐ FAVORİLERİMDE" : "☆ FAVORİYE EKLE", rect.centerX(), rect.centerY() + dp(6), textPaint);
    }

    /**
     * Chips sit in one row that does not wrap; each is the name width plus 25 dp, and the next
     * starts after a 10 dp gap (width plus 35 dp).
     */
    private void drawSeasons(Canvas canvas, float x, float y) {
        textPaint.reset(); textPaint.setAntiAlias(true); textPaint.setColor(0xFF00D8FF); textPaint.setTextSize(dp(15)); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("SEZONLAR", x, y, textPaint);
        float curX = x;
        for (int i = 0; i < seasons.size(); i++) {
            // Names are measured with the bold 15 dp paint set above, the same paint the chip
            // labels are drawn with.
            String name = seasons.get(i).name; float tw = textPaint.measureText(name);
            RectF rect = new RectF(curX, y + dp(10), curX + tw + dp(25), y + dp(45));
            boolean isSelected = selectedSeasonIdx == i;
            boolean isFocused = (focusZone == 0 && isSelected);
            paint.reset(); paint.setAntiAlias(true);
            paint.setColor(isFocused ? 0xFF00D8FF : (isSelected ? 0x6600D8FF : 0x22FFFFFF));
            canvas.drawRoundRect(rect, dp(8), dp(8), paint);
            textPaint.setColor(isFocused ? Color.BLACK : Color.WHITE); textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(name, rect.centerX(), rect.centerY() + dp(6), textPaint);
            curX += tw + dp(35);
        }
    }

    private void drawEpisodes(Canvas canvas, int w, int h) {
        // Nothing is drawn when the episode lists are empty or fewer than the season index, for
        // example when details arrived with fewer episode lists than seasons.
        if (episodesBySeason.isEmpty() || selectedSeasonIdx >= episodesBySeason.size()) return;
        List<SeriesDetailActivity.Episode> list = episodesBySeason.get(selectedSeasonIdx);
        float y = h - dp(190); float padX = w * 0.08f;
        textPaint.reset(); textPaint.setAntiAlias(true); textPaint.setColor(0xFF00D8FF); textPaint.setTextSize(dp(15)); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("BÖLÜMLER", padX, y - dp(15), textPaint);
        float itemW = dp(100); float itemH = dp(150); float gap = dp(15);
        // The row scrolls left just far enough that the focused card ends padX from the right edge.
        float shiftX = focusZone == 1 ? Math.max(0, padX + focusedEpisodeIdx * (itemW + gap) + itemW - (w - padX)) : 0;
        for (int i = 0; i < list.size(); i++) {
            float curX = padX + i * (itemW + gap) - shiftX;
            // Episodes are laid out in one row; the loop stops once a card would start within 20 dp
            // of the right edge.
            if (curX > w - dp(20)) break;
            RectF rect = new RectF(curX, y, curX + itemW, y + itemH);
            SeriesDetailActivity.Episode ep = list.get(i);
            // The still image is preferred, and movie_image is used when still_path is null or
            // empty.
            String posterUrl = (ep.still_path != null && !ep.still_path.isEmpty()) ? ep.still_path : ep.movie_image;
            paint.reset(); paint.setAntiAlias(true);
            Bitmap poster = epPosterCache.get(posterUrl);
            if (poster != null) canvas.drawBitmap(poster, null, rect, paint);
            else {
                paint.setColor(0x22FFFFFF); canvas.drawRoundRect(rect, dp(8), dp(8), paint);
                // This runs on every draw while the bitmap is missing; loadEpPoster's cache check
                // keeps it to one request per path.
                if (posterUrl != null && !posterUrl.isEmpty()) loadEpPoster(posterUrl);
            }
            // The focus outline is drawn over the poster with a glow of the same colour.
            if (focusZone == 1 && focusedEpisodeIdx == i) {
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3.5f)); paint.setColor(0xFF00D8FF);
                paint.setShadowLayer(dp(15), 0, 0, 0xFF00D8FF); canvas.drawRoundRect(rect, dp(8), dp(8), paint);
                paint.clearShadowLayer(); paint.setStyle(Paint.Style.FILL);
            }
            // The red fill is that fraction of a track inset 5 dp from each side; with progress
            // 0.5 on a 100 dp card the track is 90 dp and the fill 45 dp.
            float progress = WatchHistoryProvider.getProgress(getContext(), ep.id);
            if (progress > 0) {
                float barH = dp(3); RectF progBg = new RectF(rect.left + dp(5), rect.bottom - dp(8), rect.right - dp(5), rect.bottom - dp(8) + barH);
                paint.setColor(0x66FFFFFF); canvas.drawRoundRect(progBg, barH/2, barH/2, paint);
                RectF progFill = new RectF(progBg.left, progBg.top, progBg.left + progBg.width() * progress, progBg.bottom);
                paint.setColor(Color.RED); canvas.drawRoundRect(progFill, barH/2, barH/2, paint);
            }
            textPaint.reset(); textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE); textPaint.setTextSize(dp(10.5f)); textPaint.setTextAlign(Paint.Align.CENTER);
            // Labels come from list position (1-based), not from any episode number in the data.
            canvas.drawText((i+1) + ". Bölüm", rect.centerX(), rect.bottom + dp(18), textPaint);
        }
    }

    private void drawNotification(Canvas canvas, int w, int h) {
        long current = System.currentTimeMillis();
        // After 3000 ms the flag is cleared and nothing is drawn; the frame that clears it is
        // drawn without the box, so it disappears then.
        if (current - notificationStartTime > 3000) {
            isNotificationVisible = false;
            return;
        }

        float boxW = dp(240); float boxH = dp(50);
        float left = (w - boxW) / 2;
        float top = h - boxH - dp(100);
        RectF rect = new RectF(left, top, left + boxW, top + boxH);
        
        paint.reset(); paint.setAntiAlias(true);
        paint.setColor(0xEE0A0C1A);
        canvas.drawRoundRect(rect, dp(12), dp(12), paint);
        
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f)); paint.setColor(0xFF00D8FF);
        canvas.drawRoundRect(rect, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.FILL);
        
        Drawable logo = getContext().getDrawable(R.drawable.logo);
        if (logo != null) {
            int logoSize = (int)dp(24);
            // A 24 dp logo square sits 15 dp in from the box's left edge and is centred
            // vertically; the message text starts at 50 dp, to the right of it.
            logo.setBounds((int)(left + dp(15)), (int)(top + (boxH - logoSize)/2), (int)(left + dp(15) + logoSize), (int)(top + (boxH + logoSize)/2));
            logo.draw(canvas);
        }
        
        textPaint.reset(); textPaint.setAntiAlias(true);
        textPaint.setTextSize(dp(13)); textPaint.setColor(Color.WHITE); textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(notificationMsg, left + dp(50), top + dp(31), textPaint);
        
        // Requesting another frame keeps onDraw running while the notification is visible, so the
        // timeout above is checked again.
        invalidate();
    }

    /** The provider's base64 rule for names and EPG text, the one ApiClient keeps. */
    private String decodeBase64(String s) {
        return ApiClient.decodeBase64(s);
    }

    private String[] wrapText(String text, int width) {
        if (text == null || text.isEmpty()) return new String[0];
        List<String> lines = new ArrayList<>(); String[] words = text.split(" "); StringBuilder line = new StringBuilder();
        for (String word : words) {
            // A word joins the current line only while the measured line plus word stays under the
            // width; otherwise the line is pushed and a new one starts with that word. Each line
            // keeps a trailing space.
            if (textPaint.measureText(line.toString() + word) < width) line.append(word).append(" ");
            else { lines.add(line.toString()); line = new StringBuilder(word + " "); }
        }
        // The last line being built is always appended, so any non-empty text gives at least one
        // line.
        lines.add(line.toString()); return lines.toArray(new String[0]);
    }

    private void loadEpPoster(String url) {
        if (url == null || url.isEmpty() || epPosterCache.containsKey(url)) return;
        // The null entry marks the path as pending before the asynchronous load, so repeated draws
        // do not start more requests.
        epPosterCache.put(url, null);
        // A slash-prefixed path gets the same image base as the backdrop but a different size
        // segment; the cache entry is still keyed by the raw path.
        String fUrl = url.startsWith("/") ? "https://image.tmdb.org/t/p/w500" + url : url;
        Glide.with(getContext()).asBitmap().load(fUrl).centerCrop().into(new CustomTarget<Bitmap>() {
            @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // The result is stored under the unprefixed path, which is what drawEpisodes looks
                // up.
                epPosterCache.put(url, resource); invalidate();
            }
            @Override public void onLoadCleared(Drawable placeholder) {}
        });
    }
}
