/*
 * Gives subclasses a toolbar installed as the support action bar. Overriding setContentView finds
 * R.id.toolbar, sets its default title and inset and installs it, so setToolbarTitle only works
 * after setContentView. Menu creation runs through the overridable createBaseOptionsMenu, and the
 * menu is kept in optionsMenu.
 */
package com.galvolix.audiovideoconfig;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

public class ToolbarActivity extends android.support.v7.app.AppCompatActivity {

    Toolbar toolbar;
    private Menu optionsMenu;

    private void setupToolbar() {

        toolbar.setTitle(getString(R.string.avc_title));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);

    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }


    public boolean createBaseOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = createBaseOptionsMenu(menu);
        optionsMenu = menu;
        return ret;
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
    }

}
