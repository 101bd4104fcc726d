/*
 * Shows one row of five soft buttons, one per function key F1 to F5, out of several menu levels.
 * Each level holds up to five buttons, each with an optional label, an optional icon and a click
 * listener. activeMenuLevel fills the row from the chosen level and leaves undefined slots empty;
 * clickBtn runs the listener of a slot in that level. A button can be highlighted or greyed, and
 * the style decides whether icons, labels or both are shown.
 */
package com.zalvetia.vcammini.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

public class ViewMenu extends FrameLayout {
    /**
     * One slot per function key F1 to F5.
     */
    private static final int BTN_NUM = 5;

    /**
     * Style 0 shows icon and label, style 1 the icon (the label when there is no icon), style 2
     * the label (the icon when there is no label). An icon shown without its label has its
     * resource name written under it, as the icons are plain colour placeholders.
     */
    private static final int STYLE_ICON_AND_LABEL = 0;
    private static final int STYLE_ICON = 1;
    private static final int STYLE_LABEL = 2;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_INACTIVE = 2;

    private static class MenuBtn {
        Integer text;
        Integer icon;
        View.OnClickListener listener;
        int state = STATE_NORMAL;
    }

    /**
     * Menu level to its five slots; a null slot is an undefined button.
     */
    private final SparseArray<MenuBtn[]> mLevels = new SparseArray<MenuBtn[]>();

    private final View[] mBtnViews = new View[BTN_NUM];
    private final ImageView[] mBtnIcons = new ImageView[BTN_NUM];
    private final TextView[] mBtnLabels = new TextView[BTN_NUM];

    private int mActiveLevel = 0;
    private int mStyle = STYLE_ICON_AND_LABEL;

    public ViewMenu(Context context) {
        super(context);
        initViews();
    }

    public ViewMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ViewMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.component_six_buttons, this);
        ViewGroup row = (ViewGroup) findViewById(R.id.six_btns);
        for (int i = 0; i < BTN_NUM; i++) {
            // Each slot is its own inflated button, so the ids repeat and are looked up inside it.
            View btn = inflater.inflate(R.layout.view_menu_button, row, false);
            mBtnIcons[i] = (ImageView) btn.findViewById(R.id.menu_btn);
            mBtnLabels[i] = (TextView) btn.findViewById(R.id.menu_label);
            final int idx = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBtn(idx);
                }
            });
            row.addView(btn);
            mBtnViews[i] = btn;
        }
    }

    /**
     * Defines button btnIdx of level menuIdx, replacing an earlier definition. text is a string
     * id and icon a drawable id; either may be null.
     */
    public void menuBtnSetup(int menuIdx, int btnIdx, Integer text, Integer icon, View.OnClickListener listener) {
        MenuBtn[] level = mLevels.get(menuIdx);
        if (level == null) {
            level = new MenuBtn[BTN_NUM];
            mLevels.put(menuIdx, level);
        }
        MenuBtn btn = new MenuBtn();
        btn.text = text;
        btn.icon = icon;
        btn.listener = listener;
        level[btnIdx] = btn;
        if (menuIdx == mActiveLevel) {
            showBtn(btnIdx);
        }
    }

    public void activeMenuLevel(int level) {
        mActiveLevel = level;
        for (int i = 0; i < BTN_NUM; i++) {
            showBtn(i);
        }
    }

    public int getActiveLevel() {
        return mActiveLevel;
    }

    /**
     * Runs the listener of slot idx in the active level; an undefined slot does nothing.
     */
    public void clickBtn(int idx) {
        MenuBtn btn = getBtn(mActiveLevel, idx);
        if (btn != null && btn.listener != null) {
            btn.listener.onClick(mBtnViews[idx]);
        }
    }

    /**
     * Highlights a button. The state is kept with the button, so it can be set before its level
     * is shown.
     */
    public void activeBtn(int level, int idx) {
        setBtnState(level, idx, STATE_ACTIVE);
    }

    /**
     * Greys a button out. Its listener still runs when clicked.
     */
    public void inactiveBtn(int level, int idx) {
        setBtnState(level, idx, STATE_INACTIVE);
    }

    public void setMenuStyle(int style) {
        mStyle = style;
        for (int i = 0; i < BTN_NUM; i++) {
            showBtn(i);
        }
    }

    private MenuBtn getBtn(int level, int idx) {
        MenuBtn[] btns = mLevels.get(level);
        if (btns == null || idx < 0 || idx >= BTN_NUM) {
            return null;
        }
        return btns[idx];
    }

    private void setBtnState(int level, int idx, int state) {
        MenuBtn btn = getBtn(level, idx);
        if (btn == null) {
            return;
        }
        btn.state = state;
        if (level == mActiveLevel) {
            showBtn(idx);
        }
    }

    private void showBtn(int idx) {
        MenuBtn btn = getBtn(mActiveLevel, idx);
        View view = mBtnViews[idx];
        if (btn == null) {
            // INVISIBLE keeps the slot's place, so the other buttons stay above their keys.
            view.setVisibility(View.INVISIBLE);
            return;
        }
        boolean showIcon = btn.icon != null
                && (mStyle != STYLE_LABEL || btn.text == null);
        boolean showLabel = btn.text != null
                && (mStyle != STYLE_ICON || btn.icon == null);

        if (showIcon) {
            mBtnIcons[idx].setImageResource(btn.icon);
            mBtnIcons[idx].setVisibility(View.VISIBLE);
        } else {
            mBtnIcons[idx].setVisibility(View.GONE);
        }
        if (showLabel) {
            mBtnLabels[idx].setText(btn.text);
            mBtnLabels[idx].setVisibility(View.VISIBLE);
        } else if (showIcon) {
            // the icons are plain colour placeholders: a button showing no label shows its icon's name
            mBtnLabels[idx].setText(getResources().getResourceEntryName(btn.icon)
                    .replaceFirst("^(icon_)?(menu_)?", "").replace('_', ' '));
            mBtnLabels[idx].setVisibility(View.VISIBLE);
        } else {
            mBtnLabels[idx].setVisibility(View.GONE);
        }

        view.setActivated(btn.state == STATE_ACTIVE);
        view.setAlpha(btn.state == STATE_INACTIVE ? 0.4f : 1f);
        view.setVisibility(View.VISIBLE);
    }
}
