/*
 * Shows a popup of tappable icon-and-title items next to an anchor view, with an arrow pointing at
 * the anchor. The constructor inflates the frame and caches the track and both arrows. Each
 * addActionItem call appends one item view and fixes its click index. show measures the popup,
 * places it above or below the anchor, then positions the visible arrow and picks an animation
 * before displaying it. A click goes to the listener held by QuickActionBase, and the popup then
 * closes.
 */
package th.lanvifen.unliminet.util.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import th.lanvifen.unliminet.util.ResourceIds;

public class QuickAction extends QuickActionBase {
    private ViewGroup tracks;
    private ImageView arrowUp;
    private ImageView arrowDown;

    /**
     * Index of the next item in tracks. Each click handler keeps the value it had when its item
     * was added, so the first item reports 0 and the second reports 1.
     */
    private int insertIndex;
    private ArrayList<ActionItem> items = new ArrayList<>();

    public QuickAction(Context context) {
        super (context);
        setContentView(ResourceIds.LayoutIds.quick_action_layout);
    }

    /**
     * Overrides the base version so the track and arrow views are looked up in the new frame, then
     * hands the view to the base overload, which installs it in the popup. The constructor calls
     * this method, so tracks and both arrows are set before any item is added.
     */
    @Override
    public void setContentView(int layoutResID) {
        contentView = layoutInflater.inflate(layoutResID, null);
        tracks = (ViewGroup) contentView.findViewById(ResourceIds.ViewIds.tracks);

        arrowDown = (ImageView) contentView.findViewById(ResourceIds.ViewIds.arrow_down);
        arrowUp = (ImageView) contentView.findViewById(ResourceIds.ViewIds.arrow_up);

        setContentView(contentView);
    }

    /**
     * Add action item
     *
     * @param actionItem  {@link ActionItem}
     */
    public void addActionItem(final ActionItem actionItem) {
        String title = actionItem.getTitle();
        Drawable icon = actionItem.getIcon();

        final View container = layoutInflater.inflate(ResourceIds.LayoutIds.quick_item_layout, null);

	    debug("addActionItem " + container);

        if (icon != null) ((ImageView) container.findViewById(ResourceIds.ViewIds.icon)).setImageDrawable(icon);

        TextView text = (TextView) container.findViewById(ResourceIds.ViewIds.title);
        // A null title hides the text view, but an empty string still shows it.
        if (title == null) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(title);

            if (actionItem.isSelected()) text.setAlpha(0.5f);
        }

        // Selected items are drawn at half opacity, title and icon alike.
        if (actionItem.isSelected()) dimItem(container, true);

	    container.setOnClickListener(new View.OnClickListener() {
            int position = insertIndex;
            public void onClick(View v) {
	            if (listener != null) listener.onItemClick(position);

                dismiss();
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        // Inserting at insertIndex before incrementing it keeps the view order the same as the
        // order of addActionItem calls and of items.
        tracks.addView(container, insertIndex++);
        items.add(actionItem);
    }

    public void show (View anchor) {
        // preShow throws if no content view is set, and it configures the window before the popup
        // is measured.
        preShow();

        contentView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // anchor absolute rect
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getMeasuredWidth(),
                location[1] + anchor.getMeasuredHeight());

        int rootWidth = contentView.getMeasuredWidth();
        int rootHeight = contentView.getMeasuredHeight();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        // setting x position
        // Centers the popup on the anchor, kept inside the screen. For centerX 300 and rootWidth
        // 200, xPos is 200 and arrowPos is 100. Near an edge the arrow moves off the middle.
        int xPos = Math.max(0, Math.min(anchorRect.centerX() - (rootWidth / 2), screenWidth - rootWidth));
        int arrowPos = anchorRect.centerX() - xPos;

        // determine quick action can show up or not
        boolean onTop = true;
        // When placed above the anchor, the popup overlaps it by half the arrow height so that the
        // arrow tip reaches the anchor.
        int yPos = anchorRect.top - (rootHeight - (arrowUp.getMeasuredHeight() / 2));

        // When the popup is taller than the space above the anchor, it goes below instead. For an
        // anchor top of 100 and a rootHeight of 300, it opens at the anchor's bottom minus half
        // the arrow height.
        if (rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom - (arrowUp.getMeasuredHeight() / 2);
            onTop = false;
        }

	    debug("anchorRect " + anchorRect);
	    debug("rootWidth " + rootWidth);
	    debug("rootHeight " + rootHeight);
	    debug("screenWidth " + screenWidth);

	    debug("xPos " + xPos);
	    debug("yPos " + yPos);

	    debug("onTop " + onTop);

        int arrowId = onTop ? ResourceIds.ViewIds.arrow_down : ResourceIds.ViewIds.arrow_up;

        positionArrow(arrowId, arrowPos);
        updateAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Centers the chosen arrow on requestedX, measured from the popup's left edge: for a
     * requestedX of 100 and an arrow 20 wide, the left margin is 90. The other arrow is made
     * invisible rather than gone, so it keeps its space in the layout.
     */
    private void positionArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == ResourceIds.ViewIds.arrow_up)
                ? arrowUp : arrowDown;
        final View hideArrow = (whichArrow == ResourceIds.ViewIds.arrow_up)
                ? arrowDown : arrowUp;

        final int arrowWidth = arrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        param.leftMargin = requestedX - arrowWidth / 2;
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Set animation style
     *
     * @param screenWidth screen width
     * @param requestedX distance from left edge
     * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
     */
    private void updateAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // Receives the anchor's centerX in screen space, so the offset here is measured from the
        // screen edge rather than the popup's edge.
        final int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;

        // Splits the screen into a left quarter, a middle half and a right quarter. On a
        // 1080-pixel screen, offsets up to 270 get the left style and offsets from 810 up get the
        // right style.
        if (arrowPos <= screenWidth / 4) {
            popupWindow.setAnimationStyle(onTop ? ResourceIds.AnimationIds.Animations_PopUpMenu_Left : ResourceIds.AnimationIds.Animations_PopDownMenu_Left);
        } else if (arrowPos > screenWidth / 4 && arrowPos < screenWidth / 4 * 3) {
            popupWindow.setAnimationStyle(onTop ? ResourceIds.AnimationIds.Animations_PopUpMenu_Center : ResourceIds.AnimationIds.Animations_PopDownMenu_Center);
        } else {
            popupWindow.setAnimationStyle(onTop ? ResourceIds.AnimationIds.Animations_PopUpMenu_Right : ResourceIds.AnimationIds.Animations_PopDownMenu_Right);
        }
    }

    /**
     * Sets the title's alpha as a float and the icon's alpha on the 0 to 255 scale, where 127 is
     * about half. Views that are not found are skipped.
     */
    private void dimItem (View container, boolean selected) {
		TextView title = (TextView) container.findViewById(ResourceIds.ViewIds.title);
        if (title != null) {
			title.setAlpha(selected ? 0.5f : 1f);
        }

        ImageView icon = (ImageView) container.findViewById(ResourceIds.ViewIds.icon);
        if (icon != null) {
			icon.setAlpha(selected ? 127 : 255);
        }
    }

	private void debug (String msg) {
	}
}
