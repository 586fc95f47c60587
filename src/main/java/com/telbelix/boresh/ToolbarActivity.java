/*
 * Base activity that wires the layout's view with id toolbar in as the support action bar and
 * gives the title a default string. Subclasses build menus through buildOptionsMenu, while the
 * final onCreateOptionsMenu keeps a reference to the menu it was given.
 */
package com.telbelix.boresh;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

public class ToolbarActivity extends AppCompatActivity {

    Toolbar toolbar;
    private Menu menu;

    /**
     * Assumes toolbar was already found by setContentView, since a null toolbar would throw here.
     */
    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.vtrim_title));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
    }

    /**
     * A null check lets callers set the title before any layout has been set.
     */
    public void updateTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Hook for subclasses; returning false, the default, means no options menu is shown.
     */
    public boolean buildOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean result = buildOptionsMenu(menu);
        this.menu = menu;
        return result;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
    }
}
