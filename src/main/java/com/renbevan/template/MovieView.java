/*
 * Draws a full-screen movie browser by hand: a scrolling category sidebar on the left and a
 * five-column poster grid on the right, with only D-pad and Enter keys to move between them.
 * MovieActivity supplies data through setCategories, setFocusedCategory and setMovies. Choosing a
 * category goes through checkParentalAndFetch, which calls back into the hosting MovieActivity to
 * load that category's movies. Choosing a movie opens DetailActivity. onKeyDown and onDraw share
 * the focus fields, the scroll offsets and the grid geometry, so a change to one must be matched
 * in the other.
 */
package com.renbevan.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MovieView extends View {

    /**
     * Both paints are shared by every draw call and reset in onDraw, because settings such as the
     * stroke style or shadow would otherwise carry over from one card to the next.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private List<MovieActivity.Category> categories = new ArrayList<>();
    private List<MovieActivity.Movie> movies = new ArrayList<>();
    /**
     * Keyed by poster URL; a key mapped to null means a load has started but no bitmap has arrived
     * yet.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * focusZone picks which list the arrow keys move through; focusedCategory stays at its value
     * while the grid has focus, so the sidebar keeps a white highlight on it.
     */
    private int focusZone = 0; // 0: Sidebar, 1: Grid
    private int focusedCategory = 0;
    private int focusedMovie = 0;

    private float scrollY = 0;
    private float sidebarScrollY = 0;

    private float density;

    public MovieView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        density = getResources().getDisplayMetrics().density;
    }

    private float dp(float val) {
        return val * density;
    }

    public void setCategories(List<MovieActivity.Category> cats) {
        this.categories = cats;
        invalidate();
    }

    public void setFocusedCategory(int idx) {
        this.focusedCategory = idx;
        updateSidebarScroll();
        invalidate();
    }

    /**
     * A new list puts focus on the first card, scrolls back to the top and empties the bitmap
     * cache, so posters from the previous category are dropped and reloaded on demand.
     */
    public void setMovies(List<MovieActivity.Movie> movs) {
        this.movies = movs;
        this.focusedMovie = 0;
        this.scrollY = 0;
        this.bitmapCache.clear();
        invalidate();
    }

    /**
     * Moves the sidebar only as far as needed to show the focused row, with rows 45dp apart to
     * match onDraw. Example at density 1 with a 720px view: visibleH is 620 and category 20 sits
     * at 900; with sidebarScrollY at 0, 900 is past 575, so the scroll becomes 900 - 620 + 45 =
     * 325. It reads getHeight(), so the result depends on the view having been laid out.
     */
    private void updateSidebarScroll() {
        float itemH = dp(45);
        float visibleH = getHeight() - dp(100);
        float currentPos = focusedCategory * itemH;

        if (currentPos < sidebarScrollY) {
            sidebarScrollY = currentPos;
        } else if (currentPos > sidebarScrollY + visibleH - itemH) {
            sidebarScrollY = currentPos - visibleH + itemH;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Must equal the column count in onDraw, or focus moves and drawn cards stop lining up.
        int cols = 5;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (focusZone == 0) {
                    if (focusedCategory > 0) {
                        focusedCategory--;
                        updateSidebarScroll();
                        handled = true;
                    }
                } else {
                    // In the top row Up leaves the grid for the sidebar; in any other row it moves
                    // one row up.
                    if (focusedMovie >= cols) {
                        focusedMovie -= cols;
                        handled = true;
                    } else {
                        focusZone = 0;
                        handled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focusZone == 0) {
                    if (focusedCategory < categories.size() - 1) {
                        focusedCategory++;
                        updateSidebarScroll();
                        handled = true;
                    }
                } else {
                    // When no full row lies below, Down stops on the last card. Example with 12
                    // movies: from card 8, 8 + 5 = 13 is past the end, so focus goes to card 11.
                    if (focusedMovie + cols < movies.size()) {
                        focusedMovie += cols;
                        handled = true;
                    } else if (focusedMovie < movies.size() - 1) {
                        focusedMovie = movies.size() - 1;
                        handled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusZone == 0) {
                    // With no movies loaded, Right asks for the focused category's list, through the
                    // keyword check, instead of entering an empty grid.
                    if (movies.isEmpty()) {
                        if (!categories.isEmpty()) checkParentalAndFetch(categories.get(focusedCategory));
                    } else {
                        focusZone = 1;
                    }
                    handled = true;
                } else {
                    // Right steps to the next index, so from the last card of a row it wraps to
                    // the first card of the next row.
                    if (focusZone == 1 && focusedMovie < movies.size() - 1) {
                        focusedMovie++;
                        handled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusZone == 1) {
                    // Left on the first column goes back to the sidebar instead of wrapping to the
                    // previous row.
                    if (focusedMovie % cols == 0) {
                        focusZone = 0;
                    } else {
                        focusedMovie--;
                    }
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (focusZone == 0) {
                    if (!categories.isEmpty()) {
                        MovieActivity.Category cat = categories.get(focusedCategory);
                        checkParentalAndFetch(cat);
                    }
                } else {
                    // The extras carry the focused movie's id, name, poster URL and category to
                    // the detail screen.
                    if (!movies.isEmpty()) {
                        MovieActivity.Movie m = movies.get(focusedMovie);
                        Intent intent = new Intent(getContext(), DetailActivity.class);
                        intent.putExtra("stream_id", m.stream_id);
                        intent.putExtra("movie_name", m.name);
                        intent.putExtra("movie_image", m.stream_icon);
                        intent.putExtra("category_id", m.category_id);
                        getContext().startActivity(intent);
                    }
                }
                // Enter counts as handled in both zones, even when the focused list is empty and
                // nothing happens.
                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back in the grid only returns focus to the sidebar and returns at once, skipping
                // the scroll update; from the sidebar it goes to the default handling.
                if (focusZone == 1) {
                    focusZone = 0;
                    invalidate();
                    return true;
                }
                break;
        }

        // Keeps one row above the focused one in view, with the row height drawn in onDraw (card
        // plus 30dp). Example: card 12 is in row 2, so scrollY becomes one row; rows 0 and 1 give 0.
        if (handled) {
            if (focusZone == 1 && !movies.isEmpty()) {
                int row = focusedMovie / cols;
                if (row > 0) {
                    // Uses the same width as onDraw: sidebar 220dp, 20dp on each side of the grid
                    // and four 12dp gaps.
                    float cardW = (getWidth() - dp(220) - dp(40) - (cols - 1) * dp(12)) / cols;
                    scrollY = Math.max(0, (row - 1) * (cardW * 1.5f + dp(30)));
                } else {
                    scrollY = 0;
                }
            }
            invalidate();
        }

        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * Casts the context to MovieActivity, so this view works only inside that activity.
     */
    private void checkParentalAndFetch(MovieActivity.Category category) {
        // Lowercased alike on every device; the dot that "İ" leaves is dropped, so "PINK" and
        // "YETİŞKİN" match under a Turkish locale too.
        String search = category.category_name.toLowerCase(Locale.ROOT).replace("\u0307", "");
        if (search.contains("adult") || search.contains("xxx") || search.contains("yetişkin") || search.contains("pink")
                || search.contains("porn")) {
            // A matching category is loaded only after a PIN typed into the dialog equals
            // ApiClient.PARENTAL_PIN; a wrong entry shows a toast and loads nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                    android.R.style.Theme_DeviceDefault_Dialog_Alert);
            builder.setTitle("Ebeveyn Kilidi");
            final EditText input = new EditText(getContext());
            // Numeric keypad with the typed digits hidden.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            builder.setView(input);
            builder.setPositiveButton("Onayla", (dialog, which) -> {
                if (input.getText().toString().equals(ApiClient.PARENTAL_PIN)) {
                    ((MovieActivity) getContext()).fetchMovies(category.category_id);
                } else {
                    Toast.makeText(getContext(), "Hatalı Şifre!", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("İptal", (dialog, which) -> dialog.dismiss());
            builder.show();
        } else {
            ((MovieActivity) getContext()).fetchMovies(category.category_id);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float sidebarW = dp(220);

        canvas.drawColor(0xFF05070F);

        // Both paints are reset at the start of each frame so no state from the last frame leaks
        // in.
        paint.reset();
        paint.setAntiAlias(true);
        textPaint.reset();
        textPaint.setAntiAlias(true);

        // 1. KATEGORİLER
        paint.setColor(0xFF0A0C1A);
        canvas.drawRect(0, 0, sidebarW, height, paint);

        textPaint.setTextSize(dp(14));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("KATEGORİLER", dp(25), dp(40), textPaint);

        // The clip starts at 50dp, so scrolled rows slide under the fixed header instead of over
        // it.
        canvas.save();
        canvas.clipRect(0, dp(50), sidebarW, height);
        canvas.translate(0, -sidebarScrollY);

        for (int i = 0; i < categories.size(); i++) {
            // Each row's text baseline is 45dp below the previous one, the same step that
            // updateSidebarScroll uses.
            float y = dp(80 + i * 45);
            boolean isSelected = focusedCategory == i;
            boolean isFocused = (focusZone == 0 && isSelected);

            if (isFocused) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setColor(0x4400D8FF);
                // The highlight runs from 28dp above to 8dp below the text baseline, and a 4dp bar
                // on its left edge marks the focused row.
                RectF selRect = new RectF(dp(12), y - dp(28), sidebarW - dp(12), y + dp(8));
                canvas.drawRoundRect(selRect, dp(6), dp(6), paint);
                paint.setColor(0xFF00D8FF);
                canvas.drawRoundRect(new RectF(dp(12), y - dp(28), dp(16), y + dp(8)), dp(2), dp(2), paint);
                textPaint.setColor(0xFF00D8FF);
            } else {
                if (isSelected)
                    textPaint.setColor(0xFFFFFFFF);
                else
                    textPaint.setColor(0x88FFFFFF);
            }

            textPaint.setTextSize(dp(13.5f));
            textPaint.setTextAlign(Paint.Align.LEFT);
            String name = cleanCategoryName(categories.get(i).category_name);
            String lowerName = name.toLowerCase();
            // This lock mark checks only three keywords, so it may not match every category that
            // checkParentalAndFetch asks a PIN for.
            if (lowerName.contains("adult") || lowerName.contains("xxx") || lowerName.contains("yetişkin")) {
                name = "🔒 " + name;
            }
            canvas.drawText(name, dp(25), y, textPaint);
        }
        canvas.restore();

        // 2. MOVIES GRID
        int cols = 5;
        float gap = dp(12);
        float hPadding = dp(20);
        float leftPadding = dp(20);
        // Example at density 1 and 1280px width: the grid is 1280 - 220 - 40 = 1020 wide, each
        // card is (1020 - 48) / 5 = 194.4 wide and 291.6 tall.
        float gridWidth = width - sidebarW - leftPadding - hPadding;
        float cardW = (gridWidth - (cols - 1) * gap) / cols;
        float cardH = cardW * 1.5f;

        canvas.save();
        canvas.clipRect(sidebarW, 0, width, height);
        canvas.translate(0, -scrollY);

        for (int i = 0; i < movies.size(); i++) {
            float x = sidebarW + leftPadding + (i % cols) * (cardW + gap);
            float y = dp(50) + (i / cols) * (cardH + dp(30));
            // Rows lying entirely above or below the visible area are skipped, so only visible
            // cards are drawn and only their posters are loaded.
            if (y + cardH + dp(30) < scrollY || y > height + scrollY)
                continue;

            RectF r = new RectF(x, y, x + cardW, y + cardH);
            Bitmap b = bitmapCache.get(movies.get(i).stream_icon);

            paint.reset();
            paint.setAntiAlias(true);
            // Until the poster arrives a faint rounded box is drawn and a load is started;
            // loadBitmap ignores URLs it has already started.
            if (b != null) {
                canvas.drawBitmap(b, null, r, paint);
            } else {
                paint.setColor(0x22FFFFFF);
                canvas.drawRoundRect(r, dp(8), dp(8), paint);
                loadBitmap(movies.get(i).stream_icon);
            }

            if (focusZone == 1 && focusedMovie == i) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3));
                paint.setColor(0xFF00D8FF);
                paint.setShadowLayer(dp(10), 0, 0, 0xFF00D8FF);
                canvas.drawRoundRect(r, dp(8), dp(8), paint);
                paint.clearShadowLayer();
                paint.setStyle(Paint.Style.FILL);
            }

            // A favorite always shows a full bar; otherwise the saved watch progress sets the
            // fill, where 1 fills the track and 0.5 fills half.
            float prog = FavoriteManager.isFavorite(getContext(), movies.get(i).stream_id) ? 1.0f
                    : WatchHistoryProvider.getProgress(getContext(), movies.get(i).stream_id);
            if (prog > 0) {
                float progH = dp(3);
                RectF barBg = new RectF(r.left + dp(5), r.bottom - dp(8), r.right - dp(5),
                        r.bottom - dp(8) + progH);
                paint.setColor(0x66FFFFFF);
                canvas.drawRoundRect(barBg, progH / 2, progH / 2, paint);
                RectF barFill = new RectF(barBg.left, barBg.top, barBg.left + (barBg.width() * prog), barBg.bottom);
                paint.setColor(Color.RED);
                canvas.drawRoundRect(barFill, progH / 2, progH / 2, paint);
            }

            textPaint.reset();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(dp(10.5f));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            String title = movies.get(i).name;
            // Titles longer than 20 characters are cut to 18 plus "..", which keeps them at 20.
            if (title.length() > 20)
                title = title.substring(0, 18) + "..";

            canvas.drawText(title, r.centerX(), r.bottom + dp(18), textPaint);
        }
        canvas.restore();
    }

    /**
     * Shortens the prefixes, lowercases the rest and then uppercases the first letter after a
     * space, slash or hyphen. Example: "TR-GUNLUK - AKSIYON" becomes "Tr/GUNLUK - AKSIYON", then
     * "Tr/AKSIYON", then "tr/aksiyon", and finally "Tr/Aksiyon".
     */
    private String cleanCategoryName(String name) {
        if (name == null || name.isEmpty())
            return "";
        String cleaned = name.replace("TR/", "Tr/").replace("TR |", "Tr/").replace("TR-", "Tr/");
        cleaned = cleaned.replace("GUNLUK - ", "").replace("GUNLUK-", "").replace("VOD - ", "").replace("SERIES - ",
                "");
        cleaned = cleaned.toLowerCase();
        StringBuilder capitalized = new StringBuilder();
        boolean nextUpper = true;
        for (char c : cleaned.toCharArray()) {
            if (Character.isSpaceChar(c) || c == '/' || c == '-') {
                nextUpper = true;
                capitalized.append(c);
            } else if (nextUpper) {
                capitalized.append(Character.toUpperCase(c));
                nextUpper = false;
            } else {
                capitalized.append(c);
            }
        }
        return capitalized.toString();
    }

    private void loadBitmap(String url) {
        if (url == null || url.isEmpty() || bitmapCache.containsKey(url))
            return;
        // The null entry marks the URL as in flight before Glide answers, so the next frames don't
        // start the same load again.
        bitmapCache.put(url, null);
        Glide.with(getContext())
                .asBitmap()
                .load(url)
                .centerCrop()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap r, @Nullable Transition<? super Bitmap> t) {
                        // Storing the bitmap and invalidating makes onDraw run again, and the
                        // cached poster is then drawn in place of the placeholder.
                        bitmapCache.put(url, r);
                        invalidate();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable p) {
                    }
                });
    }
}
