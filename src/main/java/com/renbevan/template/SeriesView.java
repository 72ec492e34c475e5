/*
 * Draws a TV-style browsing screen on one canvas: a scrolling category sidebar on the left and a
 * five-column grid of series cards on the right, driven by D-pad keys. onKeyDown moves a focus
 * that sits in one of two zones, updates the scroll offsets and invalidates. onDraw then repaints
 * everything from that shared state. Picking a category goes through a keyword check that may ask
 * for a PIN before the hosting SeriesActivity is asked to fetch series, which come back through
 * setSeries. Cover images load through Glide into a URL-keyed cache, and each finished load
 * triggers another draw.
 */
package com.renbevan.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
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

/**
 * The context passed in must be a SeriesActivity, since category picks cast it to reach
 * fetchSeries; any other context throws ClassCastException at that point.
 */
public class SeriesView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private List<MovieActivity.Category> categories = new ArrayList<>();
    private List<SeriesActivity.Series> seriesList = new ArrayList<>();
    /**
     * Keyed by cover URL. A null value marks a load already started, so containsKey stops repeat
     * requests while get still yields null and the placeholder is drawn.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * 0 means the sidebar has focus and 1 the grid; onDraw highlights only the item in the active
     * zone.
     */
    private int focusZone = 0;
    private int focusedCategory = 0;
    private int focusedSeries = 0;
    /**
     * Pixel offsets by which the grid and sidebar contents are shifted up when drawn.
     */
    private float scrollY = 0;
    private float sidebarScrollY = 0;

    private float density;

    public SeriesView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Taking focus at construction lets D-pad events reach onKeyDown without a touch first.
        requestFocus();
    }

    private float dp(float value) {
        return value * density;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void setCategories(List<MovieActivity.Category> cats) {
        this.categories = cats;
        invalidate();
    }

    public void setFocusedCategory(int position) {
        this.focusedCategory = position;
        updateSidebarScroll();
        invalidate();
    }

    /**
     * A new list resets grid focus and scroll to the top and empties the cover cache, so covers
     * are requested afresh as cards come into view.
     */
    public void setSeries(List<SeriesActivity.Series> seriesList) {
        this.seriesList = seriesList;
        this.focusedSeries = 0;
        this.scrollY = 0;
        this.bitmapCache.clear();
        invalidate();
    }

    /**
     * Scrolls the sidebar just enough to keep the focused row inside the visible band, using the
     * 45dp row step onDraw uses. At density 1 and height 600, visibleH is 500. Focusing category
     * 12 puts currentPos at 540, which is past 0+500-45, so sidebarScrollY becomes 540-500+45 =
     * 85.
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
        // Must equal the column count in onDraw, or the row arithmetic here will not match what is
        // drawn.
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
                    // In the top row, UP leaves the grid for the sidebar instead of moving.
                    if (focusedSeries >= cols) {
                        focusedSeries -= cols;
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
                    // With 12 series and focus on 8, 8+5 is not below 12, so focus jumps to the
                    // last card, 11, rather than staying put.
                    if (focusedSeries + cols < seriesList.size()) {
                        focusedSeries += cols;
                        handled = true;
                    } else if (focusedSeries < seriesList.size() - 1) {
                        focusedSeries = seriesList.size() - 1;
                        handled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusZone == 0) {
                    // With nothing loaded yet, RIGHT acts like ENTER and requests the focused
                    // category; otherwise the grid takes focus at its last index.
                    if (seriesList.isEmpty()) {
                        if (!categories.isEmpty()) checkParentalAndFetch(categories.get(focusedCategory));
                        handled = true;
                    } else {
                        focusZone = 1;
                        handled = true;
                    }
                } else if (focusZone == 1) {
                    if (focusedSeries < seriesList.size() - 1) {
                        focusedSeries++;
                        handled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusZone == 1) {
                    // LEFT from the first column returns to the sidebar: index 5 is column 0 and
                    // leaves, while 6 steps back to 5.
                    if (focusedSeries % cols == 0) {
                        focusZone = 0;
                    } else {
                        focusedSeries--;
                    }
                    handled = true;
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (focusZone == 0) {
                    if (!categories.isEmpty()) checkParentalAndFetch(categories.get(focusedCategory));
                } else if (!seriesList.isEmpty()) {
                    SeriesActivity.Series s = seriesList.get(focusedSeries);
                    Intent intent = new Intent(getContext(), SeriesDetailActivity.class);
                    intent.putExtra("series_id", s.series_id);
                    intent.putExtra("series_name", s.name);
                    intent.putExtra("category_id", s.category_id);
                    getContext().startActivity(intent);
                }
                // ENTER and CENTER are always consumed, even when a list is empty and nothing
                // happens.
                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // BACK is consumed only in the grid; in the sidebar it falls through to
                // super.onKeyDown and the rest of the key handling.
                if (focusZone == 1) {
                    focusZone = 0;
                    handled = true;
                }
                break;
        }
        // Grid scroll is recomputed only while the grid has focus; every handled key repaints.
        if (handled) {
            if (focusZone == 1 && !seriesList.isEmpty()) {
                // Keeps one row above the focused row visible, with the row height drawn in onDraw
                // (card plus 30dp): focusedSeries 12 is row 2, giving one row. Rows 0 and 1 give 0.
                float cardW = (getWidth() - dp(220) - dp(40) - (cols - 1) * dp(12)) / cols;
                scrollY = Math.max(0, (focusedSeries / cols - 1) * (cardW * 1.5f + dp(30)));
            }
            invalidate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Categories whose lowered name contains one of five keywords need the ApiClient PIN before
     * fetching; all others fetch at once.
     */
    private void checkParentalAndFetch(MovieActivity.Category category) {
        // Lowercased alike on every device; the dot that "İ" leaves is dropped, so "PINK" and
        // "YETİŞKİN" match under a Turkish locale too.
        String name = category.category_name.toLowerCase(Locale.ROOT).replace("\u0307", "");
        boolean isAdult = name.contains("adult") || name.contains("xxx") || name.contains("yetişkin") || name.contains("pink") || name.contains("porn");
        if (isAdult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
            builder.setTitle("Ebeveyn Kilidi");
            final EditText input = new EditText(getContext());
            input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            builder.setView(input);
            builder.setPositiveButton("Onayla", (dialog, which) -> {
                // Exact text comparison; a wrong entry only shows a toast, and the dialog closes
                // either way.
                if (input.getText().toString().equals(ApiClient.PARENTAL_PIN)) {
                    ((SeriesActivity)getContext()).fetchSeries(category.category_id);
                } else {
                    Toast.makeText(getContext(), "Hatalı Şifre!", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("İptal", (dialog, which) -> dialog.dismiss());
            builder.show();
        } else {
            ((SeriesActivity)getContext()).fetchSeries(category.category_id);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float sidebarW = dp(220);

        canvas.drawColor(0xFF05070F);

        // Sidebar
        paint.reset(); paint.setAntiAlias(true); textPaint.reset(); textPaint.setAntiAlias(true);
        // Both paints are shared across frames and items, so the resets just above drop any
        // stroke, shadow or alignment left from the last draw.
        paint.setColor(0xFF0A0C1A);
        canvas.drawRect(0, 0, sidebarW, height, paint);
        textPaint.setTextSize(dp(14));
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("KATEGORİLER", dp(25), dp(40), textPaint);

        // The clip starts at 50dp so scrolled rows never cover the heading; the translate applies
        // the offset set by updateSidebarScroll.
        canvas.save();
        canvas.clipRect(0, dp(50), sidebarW, height);
        canvas.translate(0, -sidebarScrollY);

        for (int i = 0; i < categories.size(); i++) {
            // Baselines sit 45dp apart from 80dp, the spacing updateSidebarScroll assumes; the
            // highlight spans 28dp above to 8dp below the baseline.
            float y = dp(80 + (i * 45));
            boolean isFocused = (focusZone == 0 && focusedCategory == i);
            if (isFocused) {
                paint.reset(); paint.setAntiAlias(true);
                paint.setColor(0x4400D8FF);
                RectF selRect = new RectF(dp(12), y - dp(28), sidebarW - dp(12), y + dp(8));
                canvas.drawRoundRect(selRect, dp(6), dp(6), paint);
                paint.setColor(0xFF00D8FF);
                canvas.drawRoundRect(new RectF(dp(12), y - dp(28), dp(16), y + dp(8)), dp(2), dp(2), paint);
                textPaint.setColor(0xFF00D8FF);
            } else {
                // The selected category stays white while the grid has focus; the rest are dimmed.
                textPaint.setColor(focusedCategory == i ? 0xFFFFFFFF : 0x88FFFFFF);
            }
            textPaint.setTextSize(dp(13.5f));
            textPaint.setTextAlign(Paint.Align.LEFT);
            String catName = cleanCategoryName(categories.get(i).category_name);
            String lowerName = catName.toLowerCase();
            // The padlock is added for three of the keywords, tested on the cleaned name lowered
            // with the device locale.
            if (lowerName.contains("adult") || lowerName.contains("xxx") || lowerName.contains("yetişkin")) catName = "🔒 " + catName;
            canvas.drawText(catName, dp(25), y, textPaint);
        }
        canvas.restore();

        // Series Grid (5 columns)
        int cols = 5;
        float gap = dp(12);
        float rPad = dp(20);
        float lPad = dp(20);
        float availableWidth = width - sidebarW - lPad - rPad;
        // At width 1280 and density 1, 1280-220-40 leaves 1020. Minus four 12dp gaps that is 972,
        // so each card is 194.4 wide and 291.6 tall.
        float itemW = (availableWidth - (gap * (cols - 1))) / cols;
        float itemH = itemW * 1.5f;

        canvas.save();
        canvas.clipRect(sidebarW, 0, width, height);
        // The clip keeps scrolled cards out of the sidebar.
        canvas.translate(0, -scrollY);

        for (int i = 0; i < seriesList.size(); i++) {
            float dx = sidebarW + lPad + (i % cols) * (itemW + gap);
            // Rows start 50dp down and step by card height plus 30dp for the title, the same step
            // onKeyDown uses for scrollY.
            float dy = dp(50) + (i / cols) * (itemH + dp(30));

            // Skips cards whose row, including the title space, lies wholly above or below the
            // visible window.
            if (dy + itemH + dp(30) < scrollY || dy > height + scrollY) continue;

            RectF r = new RectF(dx, dy, dx + itemW, dy + itemH);
            Bitmap b = bitmapCache.get(seriesList.get(i).cover);
            paint.reset();
            paint.setAntiAlias(true);
            // Without a cached bitmap, a translucent placeholder is drawn and a load is started;
            // loadBitmap ignores URLs already requested.
            if (b != null) { canvas.drawBitmap(b, null, r, paint); }
            else { paint.setColor(0x22FFFFFF); canvas.drawRoundRect(r, dp(8), dp(8), paint); loadBitmap(seriesList.get(i).cover); }

            if (focusZone == 1 && focusedSeries == i) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3));
                paint.setColor(0xFF00D8FF);
                paint.setShadowLayer(dp(10), 0, 0, 0xFF00D8FF);
                canvas.drawRoundRect(r, dp(8), dp(8), paint);
                paint.clearShadowLayer();
                // FILL is restored so the progress bar below is filled rather than outlined.
                paint.setStyle(Paint.Style.FILL);
            }

            float progress = 0f;
            // Favourites show a full bar; otherwise stored watch progress sets the fill width as a
            // fraction of the bar, and nothing is drawn at zero.
            if (FavoriteManager.isFavorite(getContext(), seriesList.get(i).series_id)) {
                progress = 1.0f;
            } else {
                progress = WatchHistoryProvider.getProgress(getContext(), seriesList.get(i).series_id);
            }

            if (progress > 0.0f) {
                float barH = dp(3);
                RectF barBg = new RectF(r.left + dp(5), r.bottom - dp(8), r.right - dp(5), r.bottom - dp(8) + barH);
                paint.setColor(0x66FFFFFF);
                canvas.drawRoundRect(barBg, barH / 2, barH / 2, paint);
                RectF barFill = new RectF(barBg.left, barBg.top, barBg.left + (barBg.width() * progress), barBg.bottom);
                paint.setColor(0xFFFF0000);
                canvas.drawRoundRect(barFill, barH / 2, barH / 2, paint);
            }
            
            textPaint.reset();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(dp(10.5f));
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextAlign(Paint.Align.CENTER);
            String title = cleanCategoryName(seriesList.get(i).name);
            // Titles over 20 chars become their first 18 plus two dots, 20 in all.
            if (title.length() > 20) title = title.substring(0, 18) + "..";
            canvas.drawText(title, r.centerX(), r.bottom + dp(18), textPaint);
        }
        canvas.restore();
    }

    /**
     * Used for series titles too. Known prefixes are rewritten or dropped, then each word is
     * title-cased after a space, slash or hyphen: "TR | DRAMA" becomes "Tr/ DRAMA", then "Tr/
     * Drama". Null or empty gives "".
     */
    private String cleanCategoryName(String name) {
        if (name == null || name.isEmpty()) return "";
        String n = name.replace("TR/", "Tr/").replace("TR |", "Tr/").replace("TR-", "Tr/")
                .replace("GUNLUK - ", "").replace("GUNLUK-", "")
                .replace("VOD - ", "").replace("SERIES - ", "");
        StringBuilder sb = new StringBuilder();
        boolean capitalizeNext = true;
        // Lowercasing here uses the device's default locale.
        for (char c : n.toLowerCase().toCharArray()) {
            if (Character.isSpaceChar(c) || c == '/' || c == '-') { capitalizeNext = true; sb.append(c); }
            else if (capitalizeNext) { sb.append(Character.toUpperCase(c)); capitalizeNext = false; }
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The null entry is placed before the request starts, so repeated draws of the same card
     * during loading do not start more requests.
     */
    private void loadBitmap(String url) {
        if (url == null || url.isEmpty() || bitmapCache.containsKey(url)) return;
        bitmapCache.put(url, null);
        Glide.with(getContext()).asBitmap().load(url).centerCrop().into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // Replaces the null marker with the loaded bitmap and repaints so the card shows
                // its cover.
                bitmapCache.put(url, resource);
                invalidate();
            }
            // Clearing leaves the cache entry in place.
            @Override
            public void onLoadCleared(Drawable placeholder) {}
        });
    }
}
