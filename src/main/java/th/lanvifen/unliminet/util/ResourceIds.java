/*
 * Copies resource ids from R into nested holder classes grouped by kind: popup animation styles,
 * layouts and view ids. QuickAction reads these constants to inflate its popup and its items, to
 * find the track, arrow, icon and title views, and to choose an animation style.
 */
package th.lanvifen.unliminet.util;

/**
 * Resource Ids exposed for the library to hook into
 */
public final class ResourceIds {

	/**
	 * Left, right and center variants exist both for popping up above an anchor and for dropping
	 * down below it; QuickAction picks one from the anchor's horizontal position.
	 */
	public static final class AnimationIds {
		public static final int Animations = R.style.Animations;
		public static final int Animations_PopUpMenu = R.style.Animations_PopUpMenu;
		public static final int Animations_PopUpMenu_Left = R.style.Animations_PopUpMenu_Left;
		public static final int Animations_PopUpMenu_Right = R.style.Animations_PopUpMenu_Right;
		public static final int Animations_PopUpMenu_Center = R.style.Animations_PopUpMenu_Center;
		public static final int Animations_PopDownMenu = R.style.Animations_PopDownMenu;
		public static final int Animations_PopDownMenu_Left = R.style.Animations_PopDownMenu_Left;
		public static final int Animations_PopDownMenu_Right = R.style.Animations_PopDownMenu_Right;
		public static final int Animations_PopDownMenu_Center = R.style.Animations_PopDownMenu_Center;
	}

	/**
	 * quick_action_layout is the popup frame, and quick_item_layout is inflated once for each
	 * added action item.
	 */
	public static final class LayoutIds {
		public static final int message_checkbox_layout = R.layout.message_checkbox_layout;
		public static final int quick_action_layout = R.layout.quick_action_layout;
		public static final int quick_item_layout = R.layout.quick_item_layout;
		public static final int splash_layout = R.layout.splash_layout;
	}

	/**
	 * tracks holds the item views, arrow_up and arrow_down are the two pointer arrows, and icon
	 * and title sit inside each item view.
	 */
	public static final class ViewIds {
		public static final int do_not_ask = R.id.do_not_ask;
		public static final int icon = R.id.icon;
		public static final int imageView = R.id.imageView;
		public static final int arrow_down = R.id.arrow_down;
		public static final int arrow_up = R.id.arrow_up;
		public static final int message = R.id.message;
		public static final int tracks = R.id.tracks;
		public static final int scroll = R.id.scroll;
		public static final int title = R.id.title;
	}
}
