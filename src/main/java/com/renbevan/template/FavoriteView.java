/*
 * Draws a full-screen favourites browser for remote-control use: a header, three tabs (live,
 * movie, series) and a five-column grid of the saved items of the selected tab, all painted by
 * hand in onDraw. Key presses move focus between the tab row and the grid, and each key that
 * changes state is followed by invalidate so the next draw shows it. refreshData reloads the list
 * from FavoriteManager for the selected tab and resets grid focus and the image cache. Poster
 * images are fetched lazily from onDraw through Glide and kept in bitmapCache, and each finished
 * load triggers a redraw. Choosing an item opens the matching player or detail screen.
 */
package com.renbevan.template;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteView extends View {

    /**
     * Shared paints reused for every shape and string; most drawing steps reset them first so
     * settings from the step before do not carry over.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private String[] tabs = {"KANALLAR", "FİLMLER", "DİZİLER"};
    /**
     * Index into tabs; 1 means the movie tab is shown on open. refreshData maps 0, 1 and 2 to the
     * types live, movie and series.
     */
    private int selectedTabIdx = 1;

    /**
     * Holds only the items of the selected tab and is replaced on each refreshData.
     */
    private List<FavoriteManager.FavItem> currentList = new ArrayList<>();
    /**
     * Keyed by the icon string exactly as stored in the item. A key mapped to null marks a load
     * already started, so later draws do not start a second request for it.
     */
    private final Map<String, Bitmap> bitmapCache = new HashMap<>();

    private int focusZone = 0; // 0: Tabs, 1: Items
    /**
     * Index into currentList, used only while focusZone is 1; set back to 0 on each refresh.
     */
    private int focusedItemIdx = 0;
    private final float density;

    public FavoriteView(Context context) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus is taken at once so D-pad keys reach onKeyDown without the user first selecting
        // the view.
        requestFocus();

        refreshData();
    }

    private float dp(float v) {
        return v * density;
    }

    /**
     * Runs from the constructor and after every tab change, so the grid always starts from the
     * first item of the newly chosen tab.
     */
    public void refreshData() {
        String type = (selectedTabIdx == 0) ? "live" : (selectedTabIdx == 1) ? "movie" : "series";
        currentList = FavoriteManager.getByType(getContext(), type);
        focusedItemIdx = 0;
        bitmapCache.clear(); // Clear cache on refresh to show new logos
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (focusZone == 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT from the last tab wraps back to index 0.
                selectedTabIdx = (selectedTabIdx + 1) % tabs.length;
                refreshData();
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Adding tabs.length keeps the remainder non-negative: LEFT from tab 0 gives (0 -
                // 1 + 3) % 3 = 2.
                selectedTabIdx = (selectedTabIdx - 1 + tabs.length) % tabs.length;
                refreshData();
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !currentList.isEmpty()) {
                focusZone = 1;
                handled = true;
            }
        } else {
            // Navigate List (Grid Layout)
            int cols = 5;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT walks the list in reading order, so at the end of a row it moves to the
                // first cell of the next row; on the last item the key is left unhandled and
                // passed on to super.
                if (focusedItemIdx < currentList.size() - 1) {
                    focusedItemIdx++;
                    handled = true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT from a first-column cell (index 0, 5, 10 and so on) leaves the grid for the
                // tabs instead of moving to the row above.
                if (focusedItemIdx % cols == 0) {
                    focusZone = 0; // Go back to tabs
                } else {
                    focusedItemIdx--;
                }
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // DOWN moves only when a cell exists directly below. With 8 items, index 2 goes to
                // 7, but index 4 stays because 9 is past the end, and the key passes to super.
                if (focusedItemIdx + cols < currentList.size()) {
                    focusedItemIdx += cols;
                    handled = true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // UP from the first row (indices 0 to 4) returns focus to the tab row.
                if (focusedItemIdx >= cols) {
                    focusedItemIdx -= cols;
                } else {
                    focusZone = 0;
                }
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                handleSelection();
                handled = true;
            }
        }

        // BACK is checked after the zone logic: from the grid it only returns to the tabs, from
        // the tabs it closes the hosting screen, which must be a FavoriteActivity for the cast to
        // succeed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (focusZone == 1) {
                focusZone = 0;
                invalidate();
                return true;
            }
            ((FavoriteActivity) getContext()).finish();
            return true;
        }

        // Only handled keys trigger a redraw; the rest go to View's default handling.
        if (handled)
            invalidate();
        return handled || super.onKeyDown(keyCode, event);
    }

    private void handleSelection() {
        if (currentList.isEmpty())
            return;
        // The moves onKeyDown allows keep focusedItemIdx between 0 and size - 1, and refreshData
        // resets it to 0.
        FavoriteManager.FavItem item = currentList.get(focusedItemIdx);
        Intent intent;

        // Any type other than live or movie goes to the series screen. Live items also pass their
        // category so LiveActivity can open on that category and channel.
        if (item.type.equals("live")) {
            intent = new Intent(getContext(), LiveActivity.class);
            intent.putExtra("start_stream_id", item.id);
            intent.putExtra("start_category_id", item.categoryId);
        } else if (item.type.equals("movie")) {
            intent = new Intent(getContext(), DetailActivity.class);
            intent.putExtra("stream_id", item.id);
            intent.putExtra("movie_name", item.name);
            intent.putExtra("movie_image", item.icon);
        } else { // series
            intent = new Intent(getContext(), SeriesDetailActivity.class);
            intent.putExtra("series_id", item.id);
            intent.putExtra("series_name", item.name);
        }

        getContext().startActivity(intent);
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until the view has been laid out with a width.
        if (w <= 0)
            return;

        c.drawColor(0xFF05070F);

        // HEADER
        t.reset();
        t.setAntiAlias(true);
        t.setColor(0xFF00D8FF);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(dp(22));
        t.setTextAlign(Paint.Align.LEFT);
        c.drawText("FAVORİLERİM", dp(50), dp(60), t);

        // TABS
        for (int i = 0; i < tabs.length; i++) {
            // Tabs sit at fixed 150dp steps from x = 50dp, so at 50, 200 and 350dp.
            float tx = dp(50 + i * 150);
            boolean isS = (selectedTabIdx == i);
            // A tab is cyan only when it is selected and the tab row has focus; selected but
            // unfocused is white, and the others are dimmed.
            boolean isF = (focusZone == 0 && isS);

            t.reset();
            t.setAntiAlias(true);
            t.setTextSize(dp(16));
            t.setColor(isF ? 0xFF00D8FF : (isS ? 0xFFFFFFFF : 0x66FFFFFF));
            c.drawText(tabs[i], tx, dp(110), t);

            if (isS) {
                p.reset();
                p.setAntiAlias(true);
                p.setColor(isF ? 0xFF00D8FF : 0xFFFFFFFF);
                // The underline width is measured with t while it still holds this tab's text
                // size, so it matches the drawn word; the bar spans 115 to 117dp, just under the
                // 110dp baseline.
                c.drawRect(tx, dp(115), tx + t.measureText(tabs[i]), dp(117), p);
            }
        }

        // CONTENT GRID
        if (currentList.isEmpty()) {
            t.reset();
            t.setAntiAlias(true);
            t.setColor(0x44FFFFFF);
            t.setTextSize(dp(16));
            t.setTextAlign(Paint.Align.CENTER);
            c.drawText("Burada henüz bir şey yok.", w / 2f, h / 2f, t);
            return;
        }

        float startY = dp(160);
        float itemW = dp(110);
        float itemH = dp(160);
        float gap = dp(25);
        int cols = 5;

        for (int i = 0; i < currentList.size(); i++) {
            int colIdx = i % cols;
            int rowIdx = i / cols;

            // Each cell is 110 by 160dp, with 25dp between columns and 40dp between rows to leave
            // room for the name. For index 7: column 2, row 1, so dx = 50 + 2 × 135 = 320dp and dy
            // = 160 + 1 × 200 = 360dp.
            float dx = dp(50) + colIdx * (itemW + gap);
            float dy = startY + rowIdx * (itemH + dp(40));

            RectF r = new RectF(dx, dy, dx + itemW, dy + itemH);

            // Draw Item
            p.reset();
            p.setAntiAlias(true);
            FavoriteManager.FavItem item = currentList.get(i);
            String url = item.icon;
            // A null icon skips the cache lookup; a pending load also gives null here because its
            // key maps to null.
            Bitmap b = (url != null) ? bitmapCache.get(url) : null;

            if (b != null) {
                c.drawBitmap(b, null, r, p);
            } else {
                p.setColor(0x22FFFFFF);
                c.drawRoundRect(r, dp(8), dp(8), p);
                // Items without an icon get the dimmed app logo; the others start a load, which
                // returns at once if one is already pending or done.
                if (url == null || url.isEmpty()) {
                    drawFallbackLogo(c, r);
                } else {
                    loadBitmap(url);
                }
            }

            // Focus
            if (focusZone == 1 && focusedItemIdx == i) {
                // The focus ring is stroked over the cell with a cyan glow, then the shadow and
                // fill style are restored on p.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(3.5f));
                p.setColor(0xFF00D8FF);
                p.setShadowLayer(dp(15), 0, 0, 0xFF00D8FF);
                c.drawRoundRect(r, dp(8), dp(8), p);
                p.clearShadowLayer();
                p.setStyle(Paint.Style.FILL);
            }

            // Name
            t.reset();
            t.setAntiAlias(true);
            t.setColor(0xFFFFFFFF);
            t.setTextSize(dp(10.5f));
            t.setTextAlign(Paint.Align.CENTER);
            String name = item.name;
            // Names over 20 characters are cut to 18 plus two dots, 20 in all; a name of exactly
            // 20 is drawn whole.
            if (name.length() > 20)
                name = name.substring(0, 18) + "..";
            // The name is centred under the cell, its baseline 20dp below the cell's bottom.
            c.drawText(name, r.centerX(), r.bottom + dp(20), t);
        }
    }

    private void drawFallbackLogo(Canvas c, RectF r) {
        Drawable logo = getContext().getDrawable(R.drawable.logo);
        if (logo != null) {
            // A 40dp square centred in the cell, drawn at alpha 100 of 255. mutate keeps the alpha
            // off the state the logo shares with other screens.
            logo = logo.mutate();
            int s = (int) dp(40);
            logo.setBounds((int) (r.centerX() - s / 2), (int) (r.centerY() - s / 2),
                    (int) (r.centerX() + s / 2), (int) (r.centerY() + s / 2));
            logo.setAlpha(100);
            logo.draw(c);
        }
    }

    private void loadBitmap(String url) {
        if (url == null || url.isEmpty() || bitmapCache.containsKey(url))
            return;
        // The null entry goes in before the request, so the containsKey test above stops further
        // requests from later draws while this one is in flight.
        bitmapCache.put(url, null);

        // Handle relative TMDB paths
        String finalUrl = url;
        // Icons starting with a slash are treated as paths on a fixed image host and given its URL
        // prefix; anything else is loaded as given. The cache key stays the raw value, which is
        // what onDraw looks up.
        if (url.startsWith("/")) {
            finalUrl = "https://image.tmdb.org/t/p/w500" + url;
        }

        Glide.with(getContext())
                .asBitmap()
                .load(finalUrl)
                .centerCrop()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource,
                            Transition<? super Bitmap> transition) {
                        // Stores the bitmap under the original key; postInvalidate can be called
                        // from any thread and schedules onDraw, which now finds it.
                        bitmapCache.put(url, resource);
                        postInvalidate();
                    }

                    // Nothing is removed from the cache here, so a loaded bitmap stays in the map
                    // until refreshData empties it.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }
}
