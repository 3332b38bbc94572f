/*
 * Wraps the window content in a SlidingMenu. onCreate makes the menu the real content view, and
 * every setContentView overload after that puts the given view into the menu's content frame,
 * while setBehindContentView fills the left menu frame. Subclasses must call super.onCreate before
 * either, since mSlidingMenu is null until then. toggle and the show methods forward to the menu.
 */
package com.zalderia.ezj.ui.mainframe;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

/**
 * 带左右滑动菜单的FragmentActivity。SlidingMenu在onCreate中成为窗口的内容根，
 * 菜单和setContentView放入的内容都在窗口内，findViewById和Fragment容器都能找到。
 */
public class BaseSlidingFragmentActivity extends FragmentActivity implements
        SlidingActivityBase {
    private SlidingMenu mSlidingMenu;
    private boolean mSlidingActionBarEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        // Calls the superclass version directly, because this class's own overrides would hand the
        // menu to mSlidingMenu.setContent.
        super.setContentView(mSlidingMenu, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(int id) {
        // Inflated with a null parent, so the layout root's own layout_ attributes are dropped;
        // the overload below gives it MATCH_PARENT.
        setContentView(getLayoutInflater().inflate(id, null));
    }

    @Override
    public void setContentView(View v) {
        setContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View v, LayoutParams params) {
        v.setLayoutParams(params);
        mSlidingMenu.setContent(v);
    }

    @Override
    public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
        v.setLayoutParams(params);
        mSlidingMenu.setMenu(v);
    }

    @Override
    public void setBehindContentView(int id) {
        // Same inflation as setContentView(int), but the view becomes the left menu.
        setBehindContentView(getLayoutInflater().inflate(id, null));
    }

    @Override
    public void setBehindContentView(View v) {
        setBehindContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void toggle() {
        mSlidingMenu.toggle();
    }

    @Override
    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    @Override
    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    @Override
    public void showContent() {
        mSlidingMenu.showContent();
    }

    @Override
    public void setSlidingActionBarEnabled(boolean b) {
        mSlidingActionBarEnabled = b;
    }
}
