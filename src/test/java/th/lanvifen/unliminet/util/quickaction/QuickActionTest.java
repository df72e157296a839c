/*
 * Places a 20 by 20 anchor at chosen spots in a plain activity, opens a one-item QuickAction on
 * it, and checks how the popup placed itself. Each check reads the popup's layout directly: which
 * arrow shows, whether the window fits the screen width, and whether the arrow's left margin
 * centres it on the anchor. It also checks the animation style chosen for where the anchor sits on
 * screen.
 */
package th.lanvifen.unliminet.util.quickaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import th.lanvifen.unliminet.topup.R;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Kept in a field because assertPlaced measures the anchor that the latest showAt created.
     */
    private View anchor;

    /** Shows a popup at a 20 by 20 anchor placed at left, top of the activity's content. */
    private QuickAction showAt(int left, int top) {
        FrameLayout root = new FrameLayout(activity);
        anchor = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(20, 20);
        params.leftMargin = left;
        params.topMargin = top;
        root.addView(anchor, params);
        activity.setContentView(root);
        // Runs the pending layout so the anchor has a real screen position before show() measures
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        QuickAction quickAction = new QuickAction(activity);
        ActionItem item = new ActionItem();
        item.setTitle("item");
        item.setIcon(activity.getDrawable(android.R.drawable.ic_menu_share));
        quickAction.addActionItem(item);
        quickAction.show(anchor);
        return quickAction;
    }

    private void assertPlaced(QuickAction quickAction, boolean onTop, int style) {
        // A popup opened above the anchor shows its down arrow, and one opened below shows its up
        // arrow; the other arrow stays INVISIBLE.
        View shown = quickAction.contentView.findViewById(onTop ? R.id.arrow_down : R.id.arrow_up);
        View hidden = quickAction.contentView.findViewById(onTop ? R.id.arrow_up : R.id.arrow_down);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.INVISIBLE, hidden.getVisibility());
        // The popup stays on screen and its arrow points at the anchor's centre.
        int x = ((WindowManager.LayoutParams) quickAction.contentView.getRootView().getLayoutParams()).x;
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(x >= 0 && x + quickAction.contentView.getMeasuredWidth() <= screenWidth);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The anchor's centre is its left edge plus 10, half its width; subtracting the popup's x
        // and half the arrow width gives the margin that centres the arrow there.
        assertEquals(location[0] + 10 - x - shown.getMeasuredWidth() / 2,
                ((ViewGroup.MarginLayoutParams) shown.getLayoutParams()).leftMargin);
        assertEquals(style, quickAction.popupWindow.getAnimationStyle());
    }

    @Test public void opensAboveWhenThereIsRoomAndAnimatesByScreenQuarter() {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Anchors 100 pixels from the bottom leave room above, so the popup opens upward; the one
        // at the top-left opens downward.
        int bottom = screen.heightPixels - 100;
        assertPlaced(showAt(0, 0), false, R.style.Animations_PopDownMenu_Left);
        assertPlaced(showAt(screen.widthPixels / 2 - 10, bottom), true, R.style.Animations_PopUpMenu_Center);
        // Along the bottom, a centred anchor gets the Center upward style and an anchor at the
        // right edge gets the Right upward style.
        assertPlaced(showAt(screen.widthPixels - 20, bottom), true, R.style.Animations_PopUpMenu_Right);
    }
}
