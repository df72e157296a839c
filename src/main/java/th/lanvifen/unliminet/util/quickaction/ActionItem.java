/*
 * Holds the icon and title that QuickAction shows for one entry, along with a selected flag that
 * QuickAction uses to dim it. toString falls back to the default form when the title is null or
 * empty.
 */
package th.lanvifen.unliminet.util.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {
	private Drawable icon;
	private String title;

	private boolean selected = false;

	public ActionItem() {}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public String toString() {
		return (this.title == null || this.title.length() < 1)
					? super.toString()
					: "ActionItem ( " + this.title + " )";
	}
}
