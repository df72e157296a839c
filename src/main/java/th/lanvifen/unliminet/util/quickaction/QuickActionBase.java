/*
 * Wraps a PopupWindow together with the inflater, window manager and listener that QuickAction
 * builds on. Subclasses set the content view, call preShow to configure the window, then show it.
 * onPreShow is a hook that runs first inside preShow. A touch outside the popup closes it and
 * reports onDismiss to the listener.
 */
package th.lanvifen.unliminet.util.quickaction;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class QuickActionBase {
	protected final PopupWindow popupWindow;
	protected final LayoutInflater layoutInflater;
    protected final WindowManager windowManager;
	private final Context context;

	protected View contentView;

    protected Drawable backgroundDrawable;
    protected OnActionItemClickListener listener;

	public QuickActionBase(Context context) {
        this.context = context;
		popupWindow = new PopupWindow(context);   
		// Returning true consumes outside touches, while other events return false so the popup's
		// own views still receive them. Only this path calls onDismiss; dismiss() does not.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();

                    if (listener != null) listener.onDismiss();

					return true;
				}

				return false;
			}
		});

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Dismiss quick action pop
     *
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

	/**
	 * Set content view
	 * 
	 * @param layoutResID Resource id
	 */
	public void setContentView(int layoutResID) {
		setContentView(layoutInflater.inflate(layoutResID, null));
	}
	
	/**
	 * Set content view
	 * 
	 * @param view Actual view
	 */
	public void setContentView(View view) {
		contentView = view;
				
		popupWindow.setContentView(contentView);
	}	

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

    /**
	 * On pre show
	 */
	protected void preShow() {
		// Content must exist before showing; QuickAction sets it in its constructor.
		if(contentView == null)
			throw new IllegalStateException("setContentView was not called");		
		
		onPreShow();
		
		// A background is always set, an empty BitmapDrawable when backgroundDrawable is null.
		if(backgroundDrawable == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else
            popupWindow.setBackgroundDrawable(backgroundDrawable);

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

		popupWindow.setContentView(contentView);
	}
	
	/**
	 * On pre show
	 */
	protected void onPreShow() {}

    /**
     * onItemClick receives the item's position, counted from 0 in the order the items were added.
     */
    public interface OnActionItemClickListener {
		void onItemClick(int position);

        void onDismiss();
	}
}
