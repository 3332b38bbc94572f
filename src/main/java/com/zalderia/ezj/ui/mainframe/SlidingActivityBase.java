package com.zalderia.ezj.ui.mainframe;

import android.view.View;
import android.view.ViewGroup;

/**
 * SlidingMenu中使用到的基本Activity
 * 
 */
public interface SlidingActivityBase {

    /**
     * 设置BEHIND的View (菜单)
     *
     * @param v The desired content to display.
     * @param params Layout parameters for the view.
     */
    public void setBehindContentView(View v, ViewGroup.LayoutParams params);

    /**
     * 设置BEHIND的View (菜单)
     *
     * @param id The desired content to display.
     */
    public void setBehindContentView(int id);

    /**
     * 设置BEHIND的View (菜单)
     *
     * @param v The desired content to display.
     */
    public void setBehindContentView(View v);

    /**
     * Gets the SlidingMenu associated with this activity.
     *
     * @return the SlidingMenu associated with this activity.
     */
    public SlidingMenu getSlidingMenu();

    /**
     * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
     */
    public void toggle();

    /**
     * 打开左侧菜单
     */
    public void showMenu();

    /**
     * 打开右侧的次菜单(secondary menu)
     */
    public void showSecondaryMenu();

    /**
     * 关闭菜单，显示内容
     */
    public void showContent();

    /**
     * Takes one on/off flag. This interface fixes no default, so each implementer picks the
     * starting state.
     */
    public void setSlidingActionBarEnabled(boolean b);

}
