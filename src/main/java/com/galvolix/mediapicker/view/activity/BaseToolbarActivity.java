/*
 * Activity base that, each time a layout is set by resource id, finds the toolbar view, gives it
 * the picker title and installs it as the support action bar; options menus are built through the
 * overridable populateMenu.
 */
package com.galvolix.mediapicker.view.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.galvolix.mediapicker.R;

public class BaseToolbarActivity extends AppCompatActivity {
    Toolbar toolbar;
    private Menu menu;

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.mpick_title));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
    }

    /**
     * Returns false by default, so no options menu is shown unless a subclass overrides this and
     * returns true.
     */
    public boolean populateMenu(Menu menu) {
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean result = populateMenu(menu);
        this.menu = menu;
        return result;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Has to follow super.setContentView, because the toolbar view only exists once the layout
        // is inflated.
        toolbar = (Toolbar) findViewById(com.galvolix.mediapicker.R.id.toolbar);
        setupToolbar();
    }
}
