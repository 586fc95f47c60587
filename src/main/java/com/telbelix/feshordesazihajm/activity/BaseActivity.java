/*
 * Installs a layout's toolbar as the action bar each time a subclass sets its layout by resource
 * id, and routes menu creation through an overridable hook. The final onCreateOptionsMenu also
 * keeps the menu it was given.
 */
package com.telbelix.feshordesazihajm.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.compressor.videoeditorapps.R;

public class BaseActivity extends AppCompatActivity {
    Toolbar toolbar;
    private Menu menu;

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
    }

    public void setToolbarTitle(String title) {
        if (this.toolbar != null) {
            this.toolbar.setTitle(title);
        }
    }

    /**
     * Subclasses override this to fill the menu; returning false, as this default does, tells
     * Android not to show the menu.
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
        // The lookup has to follow super.setContentView, because the toolbar view exists only once
        // the layout is inflated.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
    }
}
