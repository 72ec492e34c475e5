/*
 * Renders a full-screen movie detail page entirely on a Canvas and drives it with D-pad keys.
 * Setters and the JSON parser fill text fields, and Glide loads the backdrop, logo, cast photos
 * and similar-title posters in the background; each finished load stores its bitmap and calls
 * invalidate. onDraw paints the page from back to front: backdrop, title or logo, meta line, plot,
 * cast, the three-button column, the similar row and the timed notification. Focus lives in two
 * zones, the buttons and the similar row, and onKeyDown moves it or fires the listeners and
 * FavoriteManager. The two shared paints are reused by every draw helper, so each helper resets
 * them first.
 */
package com.renbevan.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailView extends View {
    /**
     * Shared by all draw helpers. Settings such as a shader or stroke style must be cleared before
     * the next section draws, which is why the backdrop code sets the shader back to null.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private MovieActivity.Movie currentMovie;
    /**
     * These start as empty strings rather than null so onDraw can concatenate and measure them
     * without checks. movieIcon is only overwritten by non-empty values, so the last good icon is
     * kept.
     */
    private String title = "", plot = "", rating = "", genre = "", castStr = "", year = "", streamId = "", movieIcon = "";
    private String logoUrl = "";
    /**
     * Minutes. 0 means unknown and hides the duration segment of the meta line.
     */
    private int runtime = 0;

    private Bitmap backdropBitmap;
    private Bitmap logoBitmap;
    private List<MovieActivity.Movie> similarMovies = new ArrayList<>();
    /**
     * Keyed by poster URL. A null value marks a request already in flight, so drawSimilar does not
     * start a second load for that URL on every frame.
     */
    private final Map<String, Bitmap> similarCache = new HashMap<>();
    /**
     * Each member's bitmap field is filled asynchronously by setCast. Members without a bitmap are
     * not drawn.
     */
    private List<MainActivity.EproXHomeView.CastMember> castMembers = new ArrayList<>();

    /**
     * Zone 0 is the button column, where focusedButtonIdx is 0..2 for play, trailer and favorite.
     * Zone 1 is the similar row, where focusedSimilarIdx indexes similarMovies.
     */
    private int focusZone = 0;
    private int focusedButtonIdx = 0;
    private int focusedSimilarIdx = 0;

    /**
     * drawNotification clears the visible flag once 3000 ms have passed since
     * notificationStartTime.
     */
    private boolean isNotificationVisible = false;
    private String notificationMsg = "";
    private long notificationStartTime = 0;

    public interface OnPlayClickListener { void onPlayClick(); }
    public interface OnTrailerClickListener { void onTrailerClick(); }
    public interface OnMovieClickListener { void onMovieClick(MovieActivity.Movie movie); }

    private OnPlayClickListener playClickListener;
    private OnTrailerClickListener trailerClickListener;
    private OnMovieClickListener movieClickListener;

    /**
     * dp() multiplies by this value. For example, dp(25) at density 2.0 gives 50 px.
     */
    private final float density = getResources().getDisplayMetrics().density;

    /**
     * The view must be focusable and take focus, or D-pad events never reach onKeyDown.
     */
    public DetailView(Context context) {
        super(context);
        setFocusable(true);
        requestFocus();
    }

    public void setOnPlayClickListener(OnPlayClickListener l) { this.playClickListener = l; }
    public void setOnTrailerClickListener(OnTrailerClickListener l) { this.trailerClickListener = l; }
    public void setOnMovieClickListener(OnMovieClickListener l) { this.movieClickListener = l; }

    private float dp(float v) { return v * density; }

    /**
     * An empty or null cover leaves the earlier movieIcon in place.
     */
    public void setBasicInfo(String t, String cover, String sid) {
        this.title = t;
        if (cover != null && !cover.isEmpty()) this.movieIcon = cover;
        this.streamId = sid;
        invalidate();
    }

    /**
     * Starts one image request per member, built from a fixed w200 base plus profilePath. Each
     * completion stores the bitmap on that member and redraws, so avatars appear in whatever order
     * their loads finish.
     */
    public void setCast(List<MainActivity.EproXHomeView.CastMember> cast) {
        this.castMembers = cast;
        for (MainActivity.EproXHomeView.CastMember cm : castMembers) {
            Glide.with(getContext()).asBitmap().load("https://image.tmdb.org/t/p/w200" + cm.profilePath).into(new CustomTarget<Bitmap>() {
                @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    cm.bitmap = resource; invalidate();
                }
                @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
            });
        }
        invalidate();
    }

    /**
     * A null movie only clears currentMovie. The earlier streamId and icon stay in place.
     */
    public void setCurrentMovie(MovieActivity.Movie movie) {
        this.currentMovie = movie;
        if (movie != null) {
            this.streamId = movie.stream_id;
            if (movie.stream_icon != null && !movie.stream_icon.isEmpty()) this.movieIcon = movie.stream_icon;
        }
        invalidate();
    }

    /**
     * When "info" is absent, nothing changes except a redraw. The tmdb block is read only inside
     * the info branch.
     */
    public void setFullDetails(JsonObject details) {
        if (ApiClient.hasValue(details, "info")) {
            JsonObject info = details.getAsJsonObject("info");
            // The plot comes from info.plot, or else info.description. The tmdb overview further
            // down replaces it when non-empty.
            if (ApiClient.hasValue(info, "plot") && !info.get("plot").getAsString().isEmpty()) this.plot = info.get("plot").getAsString();
            else if (ApiClient.hasValue(info, "description") && !info.get("description").getAsString().isEmpty()) this.plot = info.get("description").getAsString();

            if (ApiClient.hasValue(info, "rating")) this.rating = info.get("rating").getAsString();
            if (ApiClient.hasValue(info, "genre")) this.genre = info.get("genre").getAsString();
            if (ApiClient.hasValue(info, "cast")) this.castStr = info.get("cast").getAsString();
            if (ApiClient.hasValue(info, "releasedate")) this.year = info.get("releasedate").getAsString();

            // The backdrop source is the first element when backdrop_path is an array, or the
            // string when it is a primitive. It falls back to movie_image only when both give
            // nothing.
            String bPath = "";
            if (info.has("backdrop_path")) {
                JsonElement bp = info.get("backdrop_path");
                if (bp.isJsonArray() && !bp.getAsJsonArray().isEmpty()) bPath = bp.getAsJsonArray().get(0).getAsString();
                else if (bp.isJsonPrimitive()) bPath = bp.getAsString();
            }
            if (bPath.isEmpty() && ApiClient.hasValue(info, "movie_image")) bPath = info.get("movie_image").getAsString();
            if (!bPath.isEmpty()) loadBackdrop(bPath);

            if (details.has("tmdb")) {
                JsonObject tmdb = details.getAsJsonObject("tmdb");
                // getAsInt expects a numeric runtime. The value feeds the "DK" segment drawn in
                // onDraw.
                if (tmdb.has("runtime")) this.runtime = tmdb.get("runtime").getAsInt();
                if (tmdb.has("overview") && !tmdb.get("overview").getAsString().isEmpty()) this.plot = tmdb.get("overview").getAsString();
                if (tmdb.has("images") && tmdb.getAsJsonObject("images").has("logos")) {
                    JsonArray logos = tmdb.getAsJsonObject("images").getAsJsonArray("logos");
                    if (logos.size() > 0) {
                        // Only the first logo's file_path is used, appended to a fixed w500 image
                        // base.
                        logoUrl = "https://image.tmdb.org/t/p/w500" + logos.get(0).getAsJsonObject().get("file_path").getAsString();
                        loadLogo(logoUrl);
                    }
                }
            }
        }
        invalidate();
    }

    public void setSimilarMovies(List<MovieActivity.Movie> movies) {
        this.similarMovies = movies;
        invalidate();
    }

    /**
     * Starts the 3-second display window. drawNotification keeps invalidating until that window
     * ends.
     */
    public void showNotification(String msg) {
        this.notificationMsg = msg;
        this.isNotificationVisible = true;
        this.notificationStartTime = System.currentTimeMillis();
        invalidate();
    }

    private void loadLogo(String url) {
        Glide.with(getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                logoBitmap = resource; invalidate();
            }
            @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
        });
    }

    private void loadBackdrop(String path) {
        // A path beginning with "/" is treated as relative to the fixed original-size image base.
        // Anything else is used as a full URL, so "/abc.jpg" becomes base + "/abc.jpg".
        String url = path.startsWith("/") ? "https://image.tmdb.org/t/p/original" + path : path;
        Glide.with(getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                backdropBitmap = resource; invalidate();
            }
            @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
        });
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only DOWN from the buttons, when similar titles are shown, and UP from the row change
        // zones. Other presses at an edge fall through to super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { if (focusZone == 0 && !similarMovies.isEmpty()) { focusZone = 1; handled = true; } }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { if (focusZone == 1) { focusZone = 0; handled = true; } }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // RIGHT stops at button 2 and at the last similar index. Presses past either end stay
            // unhandled and go to super.
            if (focusZone == 0 && focusedButtonIdx < 2) { focusedButtonIdx++; handled = true; }
            else if (focusZone == 1 && focusedSimilarIdx < similarMovies.size() - 1) { focusedSimilarIdx++; handled = true; }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (focusZone == 0 && focusedButtonIdx > 0) { focusedButtonIdx--; handled = true; }
            else if (focusZone == 1 && focusedSimilarIdx > 0) { focusedSimilarIdx--; handled = true; }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Center and Enter are always consumed, even when the focused target has no listener.
            if (focusZone == 0) {
                if (focusedButtonIdx == 0 && playClickListener != null) playClickListener.onPlayClick();
                else if (focusedButtonIdx == 1 && trailerClickListener != null) trailerClickListener.onTrailerClick();
                else if (focusedButtonIdx == 2) {
                    // The favorite state is read back after the toggle, so the message matches
                    // what is now stored.
                    FavoriteManager.toggle(getContext(), streamId, title, movieIcon, "movie", "0");
                    showNotification(FavoriteManager.isFavorite(getContext(), streamId) ? "Favorilere eklendi" : "Favorilerden çıkarıldı");
                }
            } else if (focusZone == 1 && movieClickListener != null && focusedSimilarIdx < similarMovies.size()) movieClickListener.onMovieClick(similarMovies.get(focusedSimilarIdx));
            handled = true;
        }
        // A handled key redraws to show the new focus and consumes the event.
        if (handled) { invalidate(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The layout assumes at least 500x300 px. Smaller sizes draw nothing and request another
        // pass.
        if (w < 500 || h < 300) { invalidate(); return; }
        canvas.drawColor(0xFF05070F);

        if (backdropBitmap != null) {
            // Center-crop scale. A 1920x1080 view with a 1000x1000 bitmap gives max(1.92, 1.08) =
            // 1.92, so the image is drawn 1920x1920 with its top at -420 and the overflow cropped.
            float scale = Math.max((float) w / backdropBitmap.getWidth(), (float) h / backdropBitmap.getHeight());
            float dW = backdropBitmap.getWidth() * scale, dH = backdropBitmap.getHeight() * scale;
            canvas.drawBitmap(backdropBitmap, null, new RectF((w - dW) / 2, (h - dH) / 2, (w + dW) / 2, (h + dH) / 2), paint);
            // The first gradient darkens the left 65% behind the text. The second fades the bottom
            // 30% into the background color for the similar row.
            paint.setShader(new LinearGradient(0, 0, w * 0.65f, 0, 0xEE05070F, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(new LinearGradient(0, h * 0.7f, 0, h, 0x00000000, 0xFF05070F, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            // The paint is reused for later bitmaps, which would otherwise be drawn through the
            // last gradient.
            paint.setShader(null);
        }

        // The text column starts 6% from the left and 18% down, and text wraps at 45% of the
        // width.
        float startX = w * 0.06f, startY = h * 0.18f, maxW = w * 0.45f;
        textPaint.reset(); textPaint.setAntiAlias(true); textPaint.setTextAlign(Paint.Align.LEFT);

        // The logo goes in a 200x80 dp box whose top sits 60 dp above the title baseline. Without
        // a logo, the title is drawn as bold text at that baseline.
        if (logoBitmap != null) {
            float lW = dp(200), lH = dp(80);
            canvas.drawBitmap(logoBitmap, null, new RectF(startX, startY - dp(60), startX + lW, startY - dp(60) + lH), paint);
        } else {
            textPaint.setColor(Color.WHITE); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(dp(34));
            canvas.drawText(title, startX, startY, textPaint);
        }

        textPaint.setTextSize(dp(16)); textPaint.setColor(0xFFFFD400);
        // With genre "Drama", runtime 120, rating "7.5" and year empty, the line reads "Drama |
        // 120 DK  |  ★ 7.5  |  ".
        String durStr = runtime > 0 ? " | " + runtime + " DK" : "";
        canvas.drawText(genre + durStr + "  |  ★ " + rating + "  |  " + year, startX, startY + dp(35), textPaint);

        textPaint.setColor(0xCCFFFFFF); textPaint.setTextSize(dp(14)); textPaint.setTypeface(Typeface.DEFAULT);
        float plotY = startY + dp(70);
        // A placeholder is shown while the plot is empty. At most 4 wrapped lines are drawn, 20 dp
        // apart, and plotY ends below the last one for the cast block.
        String[] lines = wrapText(plot.isEmpty() ? "Özet yükleniyor..." : plot, (int) maxW);
        for (int i = 0; i < Math.min(lines.length, 4); i++) { canvas.drawText(lines[i], startX, plotY, textPaint); plotY += dp(20); }

        // OYUNCULAR (profil fotoğrafları)
        float castY = plotY + dp(15);
        if (!castMembers.isEmpty()) {
            for (int i = 0; i < castMembers.size(); i++) {
                MainActivity.EproXHomeView.CastMember cm = castMembers.get(i);
                // Slots are 65 dp apart and counted by list index, so a member whose photo has not
                // loaded leaves an empty slot. At density 2 and a 1920 px width, maxW is 864 and
                // slots run for i = 0..6.
                float cx = startX + (i * dp(65));
                if (cx > startX + maxW) break;
                if (cm.bitmap != null) {
                    canvas.save();
                    // A circle of radius 25 dp inside the 50 dp square clips the photo round. save
                    // and restore keep the clip from affecting the drawing after it.
                    Path p = new Path(); p.addCircle(cx + dp(25), castY + dp(25), dp(25), Path.Direction.CCW);
                    canvas.clipPath(p);
                    canvas.drawBitmap(cm.bitmap, null, new RectF(cx, castY, cx + dp(50), castY + dp(50)), paint);
                    canvas.restore();
                    textPaint.setTextSize(dp(8)); textPaint.setColor(0x88FFFFFF); textPaint.setTextAlign(Paint.Align.CENTER);
                    // Names longer than 10 characters are cut to 8 plus "..". Alignment is set
                    // back to LEFT afterwards because later text assumes it.
                    String n = cm.name; if (n.length() > 10) n = n.substring(0, 8) + "..";
                    canvas.drawText(n, cx + dp(25), castY + dp(62), textPaint);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                }
            }
        } else {
            // This fallback is used when no cast list was set. The line is capped at 80
            // characters: 77 plus "...".
            textPaint.setColor(0x88FFFFFF); textPaint.setTextSize(dp(12.5f));
            String castTxt = "Oyuncular: " + (castStr.isEmpty() ? "..." : castStr);
            if (castTxt.length() > 80) castTxt = castTxt.substring(0, 77) + "...";
            canvas.drawText(castTxt, startX, castY, textPaint);
        }

        // The button column is centered at 75% of the width and starts at 40% of the height.
        drawButtons(canvas, w * 0.75f, h * 0.40f);
        drawSimilar(canvas, w, h);
        if (isNotificationVisible) drawNotification(canvas, w, h);
    }

    /**
     * Draws three 160x40 dp buttons stacked with 15 dp gaps, so button i's top is startY + i*55
     * dp. The third label re-reads the stored favorite state on every draw.
     */
    private void drawButtons(Canvas canvas, float centerX, float startY) {
        float bW = dp(160), bH = dp(40), gap = dp(15);
        String[] txts = {"▶ HEMEN İZLE", "🎬 FRAGMAN", "⭐ FAVORİLERİME EKLE"};
        if (FavoriteManager.isFavorite(getContext(), streamId)) {
            txts[2] = "⭐ FAVORİLERİMDE";
        }
        for (int i = 0; i < 3; i++) {
            RectF r = new RectF(centerX - bW/2, startY + i*(bH+gap), centerX + bW/2, startY + i*(bH+gap) + bH);
            boolean isF = (focusZone == 0 && focusedButtonIdx == i);
            paint.reset(); paint.setAntiAlias(true);
            if (i==0) paint.setColor(isF ? 0xFFFF4444 : 0xFFFF0000);
            else if (i==1) paint.setColor(isF ? 0xFF555555 : 0xFF333333);
            else paint.setColor(isF ? 0xFF00D8FF : 0xFF222222);
            canvas.drawRoundRect(r, dp(8), dp(8), paint);
            // The focused button gets a lighter fill plus a white 2.5 dp outline. The style is set
            // back to FILL for the next button.
            if (isF) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.5f)); paint.setColor(Color.WHITE); canvas.drawRoundRect(r, dp(8), dp(8), paint); paint.setStyle(Paint.Style.FILL); }
            textPaint.reset(); textPaint.setAntiAlias(true); textPaint.setColor(Color.WHITE); textPaint.setTextSize(dp(13)); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextAlign(Paint.Align.CENTER);
            // The +5 dp baseline offset roughly centers the 13 dp text vertically in the button.
            canvas.drawText(txts[i], r.centerX(), r.centerY() + dp(5), textPaint);
        }
    }

    /**
     * The row sits 170 dp above the bottom with 90x130 dp cards on a 105 dp step. It stops once a
     * card's left edge passes w - 20 dp.
     */
    private void drawSimilar(Canvas canvas, int w, int h) {
        if (similarMovies.isEmpty()) return;
        float startX = w * 0.06f, startY = h - dp(170);
        textPaint.reset(); textPaint.setAntiAlias(true); textPaint.setColor(0xFF00D8FF); textPaint.setTextSize(dp(15)); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("BENZER İÇERİKLER", startX, startY - dp(15), textPaint);
        float itemW = dp(90), itemH = dp(130), gap = dp(15);
        for (int i = 0; i < similarMovies.size(); i++) {
            float dx = startX + (i * (itemW + gap));
            if (dx > w - dp(20)) break;
            RectF r = new RectF(dx, startY, dx + itemW, startY + itemH);
            Bitmap b = similarCache.get(similarMovies.get(i).stream_icon);
            paint.reset();
            if (b != null) canvas.drawBitmap(b, null, r, paint);
            else { paint.setColor(0x22FFFFFF); canvas.drawRoundRect(r, dp(8), dp(8), paint); loadSimilarPoster(similarMovies.get(i).stream_icon); }
            if (focusZone == 1 && focusedSimilarIdx == i) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(0xFF00D8FF); canvas.drawRoundRect(r, dp(8), dp(8), paint); paint.setStyle(Paint.Style.FILL); }
        }
    }

    private void drawNotification(Canvas canvas, int w, int h) {
        // Once 3000 ms have passed, the flag is cleared and nothing is drawn. Before that, the
        // invalidate at the end keeps frames coming so this check is reached.
        if (System.currentTimeMillis() - notificationStartTime > 3000) { isNotificationVisible = false; return; }
        float boxW = dp(240), boxH = dp(50), startX = (w - boxW)/2, startY = h - boxH - dp(100);
        RectF box = new RectF(startX, startY, startX + boxW, startY + boxH);
        paint.reset(); paint.setAntiAlias(true); paint.setColor(0xEE0A0C1A);
        canvas.drawRoundRect(box, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f)); paint.setColor(0xFF00D8FF);
        canvas.drawRoundRect(box, dp(12), dp(12), paint); paint.setStyle(Paint.Style.FILL);
        Drawable logo = getContext().getDrawable(R.drawable.logo);
        // The app logo is drawn 24 dp square, 15 dp in from the box edge and vertically centered.
        // The message text starts at 50 dp, to its right.
        if (logo != null) { int s = (int) dp(24); logo.setBounds((int)(startX + dp(15)), (int)(startY + (boxH - s)/2), (int)(startX + dp(15) + s), (int)(startY + (boxH + s)/2)); logo.draw(canvas); }
        textPaint.reset(); textPaint.setAntiAlias(true); textPaint.setTextSize(dp(13)); textPaint.setColor(Color.WHITE); textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(notificationMsg, startX + dp(50), startY + dp(31), textPaint);
        invalidate();
    }

    /**
     * Greedy word wrap at maxWidth px. Every line keeps a trailing space, and a word wider than
     * maxWidth still gets a line of its own. Null or empty input gives no lines.
     */
    private String[] wrapText(String text, int maxWidth) {
        if (text == null || text.isEmpty()) return new String[0];
        List<String> lines = new ArrayList<>(); String[] words = text.split(" ");
        StringBuilder sb = new StringBuilder();
        // A word is appended only while the measured line plus that word stays strictly below
        // maxWidth. Otherwise the current line is closed and the word starts a new one.
        for (String word : words) { if (textPaint.measureText(sb.toString() + word) < maxWidth) sb.append(word).append(" "); else { lines.add(sb.toString()); sb = new StringBuilder(word + " "); } }
        lines.add(sb.toString()); return lines.toArray(new String[0]);
    }

    /**
     * The null entry is written before the request, so repeated frames skip this URL. If the load
     * never completes, the null stays and the URL is not retried. override(90, 130) is in pixels,
     * not dp.
     */
    private void loadSimilarPoster(String url) {
        if (url == null || url.isEmpty() || similarCache.containsKey(url)) return;
        similarCache.put(url, null);
        Glide.with(getContext()).asBitmap().load(url).centerCrop().override(90, 130).into(new CustomTarget<Bitmap>() {
            @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) { similarCache.put(url, resource); invalidate(); }
            @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
        });
    }
}
