/*
 * Base activity that installs the layout's toolbar as the support action bar, titled with the app
 * name, each time a layout is set. It routes options-menu creation to buildOptionsMenu and keeps
 * the menu it built.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.galvolix.fmpegmediaconverter.AppResources;

public class BaseActivity extends AppCompatActivity {

    private Menu menu;
    Toolbar toolbar;

    private void setupToolbar() {

            toolbar.setTitle(getString(AppResources.ResString.fmc_title));

            toolbar.setContentInsetStartWithNavigation(0);
            setSupportActionBar(toolbar);

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout must contain a Toolbar with this id; otherwise toolbar is null and
        // setupToolbar fails.
        toolbar = (Toolbar) findViewById(AppResources.ResId.toolbar);
        setupToolbar();

    }


    /**
     * Subclasses override this to fill the menu; the default false means no menu is shown.
     */
    public boolean buildOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean res = buildOptionsMenu(menu);
        this.menu = menu;
        return res;
    }
}
