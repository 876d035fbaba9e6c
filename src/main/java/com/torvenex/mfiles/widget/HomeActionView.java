/*
 * Card-style vertical LinearLayout for a home-screen action. It shows a 28dp icon at the top, then
 * a flexible gap, then a one-line title and a smaller one-line subtitle at the bottom. The icon,
 * title and subtitle are read from XML attributes, and the icon and subtitle can be replaced
 * later. The accessibility description is rebuilt from both texts whenever the subtitle changes.
 */
package com.torvenex.mfiles.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenex.mfiles.R;

public final class HomeActionView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;

    public HomeActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.START);
        setClickable(true);
        setFocusable(true);
        // The card can take focus for keyboard or D-pad navigation, but a touch does not give it
        // focus, so one tap is enough to click it.
        setFocusableInTouchMode(false);
        setBackgroundResource(R.drawable.bg_home_card);
        int padding = dpToPx(12);
        int sidePadding = dpToPx(15);
        // The padding is 15dp on the sides and 12dp at the top and bottom, converted with the
        // rounding in dpToPx.
        setPadding(sidePadding, padding, sidePadding, padding);

        // The indices 0, 1 and 2 must match the attribute order in R.styleable.HomeActionView, not
        // the order used here.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HomeActionView);
        // A resource id of 0 means the attribute is absent, so the icon is left empty rather than
        // set.
        int iconRes = array.getResourceId(0, 0);
        String title = array.getString(2);
        String subtitle = array.getString(1);
        array.recycle();

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(iconView, new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)));
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
        }

        View gap = new View(context);
        // Zero height with weight 1 lets the gap take all spare height, which pushes the title and
        // subtitle to the bottom of the card.
        addView(gap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));

        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.black_333));
        // The plain setTextSize call uses sp units, so this size follows the user's font scale.
        titleView.setTextSize(15);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        subtitleView = new TextView(context);
        subtitleView.setTextColor(getResources().getColor(R.color.home_muted));
        subtitleView.setTextSize(10.5f);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dpToPx(3);
        addView(subtitleView, subtitleParams);

        // The texts are set only after both TextViews exist, because updateContentDescription
        // reads from both.
        titleView.setText(title);
        subtitleView.setText(subtitle);
        updateContentDescription();
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
        updateContentDescription();
    }

    private void updateContentDescription() {
        // A missing title or subtitle reads back as an empty string, so the result is only
        // "，subtitle" or "title，" rather than containing "null".
        setContentDescription(titleView.getText() + "，" + subtitleView.getText());
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, at density 2.75,
        // 12dp gives 33.5 cast to 33, and 15dp gives 41.75 cast to 41.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
