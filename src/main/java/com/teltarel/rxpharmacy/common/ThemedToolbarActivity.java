/*
 * Abstract base activity that installs a Toolbar from the subclass layout as the action bar and
 * colors it from ThemeManager. onCreate calls onPreToolbarSetup before setSupportActionBar and
 * applies colors at once. It then starts a ColorLoader with id 5 and applies the colors again when
 * the loader finishes. Hooks report the chosen title and status-bar colors to subclasses, and the
 * options menu icons get the foreground color.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.loader.ColorLoader;

public abstract class ThemedToolbarActivity extends AppCompatActivity {
    protected Context context;
    protected Toolbar toolbar;

    protected abstract int getLayoutRes();
    protected void onPreToolbarSetup() {}
    protected void onStatusBarColorChanged(int color) {}
    protected boolean hasCustomMenu(Menu menu) {
        return false;
    }
    protected void onTitleColorChanged(int color) {}

    protected void applyThemeColors() {
        final Integer backColor = ThemeManager.getInstance().getPrimaryColor();
        final Integer foreColor = ThemeManager.getInstance().getForegroundColor();
        final Integer statusColor = ThemeManager.getInstance().getStatusBarColor();

        // Without a primary color nothing is changed, not even the status bar, even if a status
        // color exists.
        if (backColor == null) {
            return;
        }

        // Title text falls back to white when no foreground color is set.
        final int textColor = foreColor != null ? foreColor : Color.WHITE;

        toolbar.setBackgroundColor(backColor);
        toolbar.setTitleTextColor(textColor);
        onTitleColorChanged(textColor);

        if (statusColor != null) {
            final Window window = getWindow();
            window.setStatusBarColor(statusColor);
            onStatusBarColorChanged(statusColor);
        }
    }

    protected void setActionBarTitle(int title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(getLayoutRes());

        // Debug builds leave orientation unspecified; other builds keep what the manifest or
        // layout requests.
        if (BuildInfo.isDebugBuild(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        toolbar = findViewById(R.id.toolbar);
        onPreToolbarSetup();
        setSupportActionBar(toolbar);
        applyThemeColors();

        getSupportLoaderManager().initLoader(5, null, new LoaderManager.LoaderCallbacks<Void>() {
            @Override
            public Loader<Void> onCreateLoader(int id, Bundle args) {
                return new ColorLoader(context);
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {

            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void data) {
                applyThemeColors();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Non-short-circuit so the custom menu is always created.
        boolean hasMenu = super.onCreateOptionsMenu(menu) | hasCustomMenu(menu);

        // Same white fallback as the title, so the icons match the toolbar text.
        final Integer tint = ThemeManager.getInstance().getForegroundColor();
        final int iconColor = tint != null ? tint : Color.WHITE;

        for (int index = 0; index < menu.size(); index++) {
            final MenuItem item = menu.getItem(index);
            // Wrapping lets DrawableCompat apply the tint on all API levels before the tinted
            // drawable is set back.
            Drawable drawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(drawable, iconColor);
            item.setIcon(drawable);
        }

        return hasMenu;
    }
}
