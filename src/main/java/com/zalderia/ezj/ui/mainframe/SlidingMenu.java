/*
 * Left menu, right secondary menu and content are three FrameLayout children, added in that order
 * so the content draws on top. mShowing is the only state: show() sets it, and visibility, layout,
 * shadows and touch handling are all derived from it and mBehindOffset. Gestures go through
 * swipe() from both onInterceptTouchEvent and onTouchEvent; a DOWN decides whether the gesture is
 * tracked, and the first move beyond the touch slop switches state at most once.
 */
package com.zalderia.ezj.ui.mainframe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 左右滑动菜单：左侧菜单、右侧次菜单和上层内容。
 * 打开菜单时内容平移 (宽度 - behindOffset)，不做动画；只有打开的菜单可见并接收点击。
 * 从左边缘(宽度的1/10内)横向滑动打开左菜单，从右边缘打开右菜单，反向滑动或点击内容关闭。
 */
public class SlidingMenu extends ViewGroup {
    /**
     * The three values of mShowing; a menu shows only while mShowing names it.
     */
    private static final int SHOW_CONTENT = 0;
    private static final int SHOW_MENU = 1;
    private static final int SHOW_SECONDARY = 2;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;
    private int mShowing = SHOW_CONTENT;
    /** 0 左, 1 右, 2 左右 */
    private int mMode = 0;
    /**
     * Width of content left visible when a menu is open; each menu is the view's width minus this,
     * never below 0.
     */
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private final int mTouchSlop;
    private float mDownX;
    /**
     * Whether the current gesture began where it may switch state: an edge zone while content
     * shows, or anywhere while a menu is open.
     */
    private boolean mTracking;

    public SlidingMenu(Context context) {
        super(context);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        addView(mMenu);
        addView(mSecondaryMenu);
        // Content is added last, so it is drawn above both menus and gets touches first where it
        // overlaps them.
        addView(mContent);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        // Starts with both menus INVISIBLE, matching SHOW_CONTENT.
        updateMenus();
    }

    public void setContent(View v) {
        mContent.removeAllViews();
        mContent.addView(v);
    }

    public void setMenu(View v) {
        mMenu.removeAllViews();
        mMenu.addView(v);
    }

    /**
     * swipe() opens the right menu only when this frame has a child, so a right-edge swipe does
     * nothing until this has been called.
     */
    public void setSecondaryMenu(int res) {
        mSecondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mSecondaryMenu, true);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        // Menu widths and the content's shift both depend on the offset, so the children must be
        // measured and laid out again.
        requestLayout();
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    // This menu opens without animation or fade and takes swipes only from the edges, so the
    // fade, scroll-scale and touch-mode settings have nothing to act on.
    public void setFadeDegree(float degree) {
    }

    public void setFadeEnabled(boolean b) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void showMenu() {
        show(SHOW_MENU);
    }

    public void showMenu(boolean animate) {
        show(SHOW_MENU);
    }

    public void showSecondaryMenu() {
        show(SHOW_SECONDARY);
    }

    public void showContent() {
        show(SHOW_CONTENT);
    }

    public void toggle() {
        // Only the left menu is toggled; from the secondary menu this returns to content.
        show(mShowing == SHOW_CONTENT ? SHOW_MENU : SHOW_CONTENT);
    }

    public boolean isMenuShowing() {
        return mShowing != SHOW_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOW_SECONDARY;
    }

    private void show(int showing) {
        // The switch is instant: the new state is applied in the next layout and draw, with no
        // animation.
        mShowing = showing;
        updateMenus();
        requestLayout();
        invalidate();
    }

    private void updateMenus() {
        // INVISIBLE keeps the hidden menus measured and laid out but stops them drawing or getting
        // touches, so only the open menu takes clicks.
        mMenu.setVisibility(mShowing == SHOW_MENU ? VISIBLE : INVISIBLE);
        mSecondaryMenu.setVisibility(mShowing == SHOW_SECONDARY ? VISIBLE : INVISIBLE);
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    /**
     * With width 1080 and offset 200, the menu is 880 wide: content moves to x 880 for the left
     * menu, to -880 for the secondary menu, and stays at 0 otherwise.
     */
    private int contentLeft() {
        return mShowing == SHOW_MENU ? menuWidth()
                : mShowing == SHOW_SECONDARY ? -menuWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a minimum of 0, this takes the spec's size for AT_MOST or EXACTLY and 0 for
        // UNSPECIFIED.
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        int menuSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset),
                MeasureSpec.EXACTLY);
        int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        mMenu.measure(menuSpec, hSpec);
        mSecondaryMenu.measure(menuSpec, hSpec);
        mContent.measure(wSpec, hSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int menuW = menuWidth();
        mMenu.layout(0, 0, menuW, h);
        // The secondary menu is pinned to the right edge, so it lies under the gap the content
        // leaves when shifted left.
        mSecondaryMenu.layout(w - menuW, 0, w, h);
        int left = contentLeft();
        mContent.layout(left, 0, left + w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int left = contentLeft();
        if (mShadowDrawable != null) {
            // The shadow sits just left of the content's left edge; with content at 0 it lies
            // wholly off screen.
            mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadowDrawable.draw(canvas);
        }
        if (mSecondaryShadowDrawable != null) {
            int right = left + getWidth();
            // The secondary shadow sits just right of the content's right edge, showing only while
            // the content is shifted left.
            mSecondaryShadowDrawable.setBounds(right, 0, right + mShadowWidth, getHeight());
            mSecondaryShadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        swipe(ev);
        // Everything but an untracked DOWN is claimed, so once this view handles a gesture it gets
        // the following moves and UP; an untracked DOWN returns false so the event goes back to
        // the parent.
        return mTracking || ev.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    /** 返回true表示由本View接管触摸 (菜单打开时按在内容上，或滑动切换了菜单)。 */
    private boolean swipe(MotionEvent ev) {
        int w = getWidth();
        float x = ev.getX();
        // Tells whether x is on the visible part of the content: with width 1080 and offset 200,
        // that is x >= 880 for the left menu and x < 200 for the secondary menu.
        boolean onContent = mShowing == SHOW_MENU ? x >= menuWidth()
                : x < w - menuWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                if (mShowing != SHOW_CONTENT) {
                    mTracking = true;
                    // With a menu open, a DOWN on the visible content is intercepted, so the
                    // content's children never see the tap that closes the menu; a DOWN on the
                    // menu goes through to it.
                    return onContent;
                }
                // Edge zones are a tenth of the width: at 1080 wide, x < 108 may open the left
                // menu unless mode is 1, and x > 972 may open the right one only when mode is not
                // 0 and the secondary menu has content.
                mTracking = (x < w / 10 && mMode != 1)
                        || (x > w - w / 10 && mMode != 0 && mSecondaryMenu.getChildCount() > 0);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mDownX;
                // Ignores untracked gestures and any move still within the touch slop, so a small
                // jitter is not taken as a swipe.
                if (!mTracking || Math.abs(dx) <= mTouchSlop) {
                    return false;
                }
                // Cleared at the first decisive move, so one gesture switches state at most once,
                // and the UP that follows does not close the menu again.
                mTracking = false;
                if (mShowing == SHOW_MENU && dx < 0 || mShowing == SHOW_SECONDARY && dx > 0) {
                    showContent();
                } else if (mShowing == SHOW_CONTENT && mDownX < w / 2 && dx > 0) {
                    showMenu();
                } else if (mShowing == SHOW_CONTENT && mDownX >= w / 2 && dx < 0) {
                    showSecondaryMenu();
                } else {
                    // A move in the wrong direction, such as rightward from the right edge,
                    // changes nothing, and since tracking is already cleared the rest of the
                    // gesture is ignored.
                    return false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Tracking is still set only when no move got past the slop, so a plain tap on the
                // visible content closes the open menu.
                if (mTracking && mShowing != SHOW_CONTENT && onContent) {
                    showContent();
                }
                mTracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        return false;
    }
}
