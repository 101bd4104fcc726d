/*
 * Adds a ViewMenu of leveled buttons on top of the status-bar activity. initViews first lets the
 * parent find its views, then finds the menu, calls the subclass's setupSixButtons and activates
 * level 0. Every helper forwards to the menu and does nothing when the layout has no
 * R.id.view_menu. onKeyDown turns function keys into menu button clicks unless the menu is
 * disabled, and swallows every key while an update is in progress.
 */
package com.zalvetia.vcammini.activity;

import android.view.KeyEvent;
import android.view.View;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.view.menu.ViewMenu;

public abstract class MenuActivity extends StatusBarActivity {

    private ViewMenu mViewMenu;

    private boolean menuDisabled = false;

    // layout related

    @Override
    public void initViews() {
        super.initViews();
        // The view with this id must be a ViewMenu or the cast fails. A missing view leaves the
        // field null, which turns every helper into a no-op.
        mViewMenu = (ViewMenu) findViewById(R.id.view_menu);
        if(mViewMenu != null){
            setupSixButtons();
            mViewMenu.activeMenuLevel(0);
        }
    }

    /**
     * Applies the same button index, label, color and listener to each listed menu.
     */
    public void menuBtnSetup(int[] menuIdxs, int btnIdx, Integer text, Integer bkColor, View.OnClickListener listener){
        for(int idx : menuIdxs){
            menuBtnSetup(idx, btnIdx, text, bkColor, listener);
        }
    }

    /**
     * Pairs menuIdxs[i] with btnIdxs[i]. For example, {0,1} and {2,3} set button 2 of menu 0 and
     * button 3 of menu 1. btnIdxs must be at least as long as menuIdxs, or indexing throws.
     */
    public void menuBtnSetup(int[] menuIdxs, int[] btnIdxs, Integer text, Integer bkColor, View.OnClickListener listener){
        for(int i = 0; i < menuIdxs.length; i++){
            menuBtnSetup(menuIdxs[i], btnIdxs[i], text, bkColor, listener);
        }

    }

    public void menuBtnSetup(int menuIdx, int btnIdx, Integer text, Integer bkColor, View.OnClickListener listener){
        if(mViewMenu != null){
            mViewMenu.menuBtnSetup(menuIdx, btnIdx, text, bkColor, listener);
        }
    }

    public void menuActiveBtn(int menuIdx, int btnIdx) {
        if(mViewMenu != null){
            mViewMenu.activeBtn(menuIdx, btnIdx);
        }
    }

    public void menuInactiveBtn(int menuIdx, int btnIdx){
        if(mViewMenu != null){
            mViewMenu.inactiveBtn(menuIdx, btnIdx);
        }
    }

    public void activeMenuLevel(int menuLevel){
        if(mViewMenu != null) {
            mViewMenu.activeMenuLevel(menuLevel);
        }
    }

    /**
     * Returns 0 when there is no menu, the same value as the initial level.
     */
    public int getMenuActiveLevel(){
        if(mViewMenu != null) {
            return mViewMenu.getActiveLevel();
        }

        //UI is not present
        return 0;
    }

    public void setMenuStyle(int style){
        if(mViewMenu != null){
            mViewMenu.setMenuStyle(style);
        }
    }

    @Override
    // Over write this method to supply six buttons related procedure
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Any non-negative update progress consumes every key, so neither the menu nor the default
        // handling sees it.
        if(MachineState.getInstance().getUpdateProgress() >= 0) {
            return true;
        }

        if(mViewMenu != null && !menuDisabled) {
            // Android's F-key codes are consecutive, so F1 to F5 map to buttons 0 to 4. For
            // example, F3 gives 2 and clicks button 2.
            int keynumber = keyCode - KeyEvent.KEYCODE_F1;
            if (keynumber >= 0 &&
                    keynumber <= 4) {

                mViewMenu.clickBtn(keynumber);
                return true;

            }
        }
        // Other keys, and all keys when the menu is missing or disabled, fall through to the
        // default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called only when the menu view exists, before level 0 is activated.
     */
    protected abstract void setupSixButtons();


    /**
     * The flag only blocks function-key clicks. The setup and activation helpers keep working.
     */
    public void menuDisable(boolean bDisabled) {
        menuDisabled = bDisabled;
    }

    public boolean isMenuDisabled() {
        return menuDisabled;
    }

}
