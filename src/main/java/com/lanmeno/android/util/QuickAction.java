package com.lanmeno.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmeno.android.R;

/**
 * A tooltip popup next to an anchor view: the action items' titles in a box, with the item's icon
 * as the arrow pointing at the anchor's centre. It opens above the anchor when there is more room
 * there, below it otherwise, and closes on a tap on it or anywhere outside.
 */
public class QuickAction {

    protected final PopupWindow window;

    private final Context context;
    private final View root;
    private final LinearLayout tracks;
    private final ImageView arrowUp;
    private final ImageView arrowDown;
    private Drawable arrowIcon;

    /**
     * @param orientation how the items are stacked: LinearLayout.HORIZONTAL (0) or VERTICAL (1)
     */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        root = LayoutInflater.from(context).inflate(R.layout.quickaction_popup, null);
        tracks = (LinearLayout) root.findViewById(R.id.quickaction_tracks);
        tracks.setOrientation(orientation);
        arrowUp = (ImageView) root.findViewById(R.id.quickaction_arrow_up);
        arrowDown = (ImageView) root.findViewById(R.id.quickaction_arrow_down);

        window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for outside touches to reach the window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
    }

    public void addActionItem(ActionItem item) {
        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());
        title.setTextColor(Color.WHITE);
        tracks.addView(title);
        if (item.getIcon() != null) {
            arrowIcon = item.getIcon();
        }
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
        ImageView arrow = onTop ? arrowDown : arrowUp;
        (onTop ? arrowUp : arrowDown).setVisibility(View.GONE);
        arrow.setImageDrawable(arrowIcon);
        arrow.setVisibility(arrowIcon == null ? View.GONE : View.VISIBLE);

        root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = root.getMeasuredWidth();
        int height = root.getMeasuredHeight();

        // Centred on the anchor, but kept on screen.
        int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, screenWidth - width));
        int y = onTop ? anchorRect.top - height : anchorRect.bottom;

        LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        int arrowWidth = arrow.getMeasuredWidth();
        arrowParams.leftMargin = Math.max(0, Math.min(anchorRect.centerX() - x - arrowWidth / 2, width - arrowWidth));

        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
