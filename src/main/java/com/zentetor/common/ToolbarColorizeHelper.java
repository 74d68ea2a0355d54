/*
 * Tints a support Toolbar by setting its background resource and applying one SRC_ATOP color
 * filter, built from the resolved icon color, to its icons and text. The public method resolves
 * the color resource and hands the value to the private overload, which walks the toolbar's direct
 * children. Navigation ImageButton drawables are tinted at once. Action item drawables are tinted
 * by Runnables posted to each item view. A decor-view layout listener tints the item matched by
 * content description, then removes itself.
 */
package com.zentetor.common;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import java.util.ArrayList;

public class ToolbarColorizeHelper {

    /**
     * toolbarBg goes straight to setBackgroundResource. toolbarIconsColor is a color resource id
     * that ContextCompat resolves to an ARGB value, so passing an already resolved color here
     * would be read as a resource id.
     */
    public static void colorizeToolbar(AppCompatActivity activity, Toolbar toolbarView, int toolbarBg, int toolbarIconsColor) {
        toolbarView.setBackgroundResource(toolbarBg);

        final int color = ContextCompat.getColor(activity, toolbarIconsColor);

        // More Info Button
        colorizeToolbar(activity, toolbarView, color, "");
    }

    /**
     * Here toolbarIconsColor is already an ARGB value. moreInfoButtonDescription is the
     * content-description text used to find one more menu item to tint.
     */
    private static void colorizeToolbar(AppCompatActivity activity, Toolbar toolbarView, final int toolbarIconsColor, String moreInfoButtonDescription) {
        // SRC_ATOP keeps each drawable's alpha shape and paints its visible pixels in the given
        // color, so icons keep their outline but become one color. The same filter instance is
        // shared by every drawable tinted below.
        final PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.SRC_ATOP);

        for(int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);

            // Step 1 : Changing the color of back button (or open drawer button).
            if(v instanceof ImageButton) {
                //Action Bar back button
                ((ImageButton)v).getDrawable().setColorFilter(colorFilter);
            }

            // Only ActionMenuItemView children of the ActionMenuView are tinted. Any other child
            // type is passed over.
            if(v instanceof ActionMenuView) {
                for(int j = 0; j < ((ActionMenuView)v).getChildCount(); j++) {

                    //Step 2: Changing the color of any ActionMenuViews - icons that
                    //are not back button, nor text, nor overflow menu icon.
                    final View innerView = ((ActionMenuView)v).getChildAt(j);

                    if(innerView instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView)innerView).getCompoundDrawables().length;
                        for (int k = 0; k < drawablesCount; k++) {
                            // The compound drawable array holds left, top, right and bottom slots,
                            // and empty slots are null, so only slots holding a drawable get a
                            // posted task.
                            if (((ActionMenuItemView)innerView).getCompoundDrawables()[k] != null) {
                                // k is copied into a final local because the anonymous Runnable
                                // can only capture final variables.
                                final int finalK = k;

                                //Set the color filter later by posting it
                                //to the view's message queue.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The drawables are read again when the task runs, since
                                        // the item may have changed them after the post. The null
                                        // checks keep the task from failing if the slot was
                                        // cleared meanwhile.
                                        Drawable[] drawables
                                                = ((ActionMenuItemView) innerView).getCompoundDrawables();
                                        if (drawables != null
                                                && drawables[finalK] != null) {
                                            drawables[finalK].setColorFilter(colorFilter);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }

            //Step 3: Changing the color of title and subtitle.
            toolbarView.setTitleTextColor(toolbarIconsColor);
            toolbarView.setSubtitleTextColor(toolbarIconsColor);

            //Step 4: Changing the color of the Overflow Menu icon.
            colorizeToolBarItem(activity, colorFilter, moreInfoButtonDescription);
        }
    }

    private static void colorizeToolBarItem(AppCompatActivity activity, final PorterDuffColorFilter colorFilter, final String buttonDescription) {
        // The decor view is the window's root, so the text search below covers the whole window,
        // not just the toolbar.
        final View decorView = activity.getWindow().getDecorView();
        // 레이아웃이 끝난 뒤 설명이 일치하는 메뉴 아이템을 찾아 색을 적용
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, buttonDescription,

                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                // With no match the listener stays registered, so the search repeats on every
                // later global layout until a matching view appears.
                if (outViews.isEmpty()) {
                    return;
                } else {
                    ((ActionMenuItemView) outViews.get(0)).getCompoundDrawables()[0].setColorFilter(colorFilter);
                    // Only the first matching view's first compound drawable is tinted. Removing
                    // the listener from inside its own callback stops further searches once that
                    // has happened.
                    removeOnGlobalLayoutListener(decorView, this);
                    }
                }
            }
        );
    }

    private static void removeOnGlobalLayoutListener(View v,ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeGlobalOnLayoutListener is the older name of the method that API 16 (JELLY_BEAN)
        // renamed to removeOnGlobalLayoutListener, so the branch calls whichever name fits the
        // running platform.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
