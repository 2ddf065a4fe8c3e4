/*
 * A popup window that lists PlayerProfile entries vertically in a scroller, placed above or below
 * an anchor view. addActionItem adds a profile to items, inflates one row showing its icon and
 * name, and wires a click handler. That handler reports the row index and the profile's getId to
 * the ItemClickListener and then dismisses the popup unless the profile isBot. show measures the
 * content and picks an x that keeps the popup within the screen width. It places the popup on
 * whichever side of the anchor has more room, shortening the scroller when the content does not
 * fit, then sets the animation and shows the window.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class VerticalActionPopup extends BasePopupWindow implements
		PopupWindow.OnDismissListener {

	/**
	 * A row's click index points into this list; it stays aligned because items and nextItemIndex
	 * both grow by exactly one per addActionItem.
	 */
	private final List<PlayerProfile> items = new ArrayList<PlayerProfile>();

	private View popupView;

	private ViewGroup tracksContainer;

	private ScrollView scroller;

	private LayoutInflater inflater;

	private ItemClickListener itemClickListener;

	private DismissListener dismissListener;

	/**
	 * Stays 5, which setAnimationStyle maps to the Right pop-up and pop-down styles.
	 */
	private int animationStyle = 5;

	/**
	 * The child position in tracksContainer for the next row, so rows appear in the order they
	 * were added.
	 */
	private int trackIndex;

	/**
	 * Set when an item click closes the popup and reset by show, so onDismiss can tell those
	 * dismissals from any other.
	 */
	private boolean dismissed;

	private int nextItemIndex = 0;

	/**
	 * Measured on the first show and kept until an item is added, which widens the popup.
	 */
	private int popupWidth = 0;

	public VerticalActionPopup(final Context context) {
		super(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Set the popupView and its parts.
		popupView = inflater.inflate(R.layout.np__popup_vertical,
				null);
		tracksContainer = (ViewGroup) popupView
				.findViewById(R.id.np__popup_vertical_tracks);
		scroller = (ScrollView) popupView
				.findViewById(R.id.np__popup_vertical_scroller);

		// WRAP_CONTENT lets show measure the popup at its content size.
		popupView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(popupView);
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside 0 to items.size() - 1.
	 */
	public final PlayerProfile getItem(final int position) {
		return items.get(position);
	}

	public final void setOnItemClickListener(final ItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Add action item
	 */
	public final void addActionItem(final PlayerProfile action) {
		items.add(action);
		// Zero marks the width as not yet measured, so the next show measures it again with the
		// new row included.
		popupWidth = 0;

		final String title = action.getName();

		final Drawable icon = action.getIcon();

		final View container = inflater.inflate(
				R.layout.np__action_item_vertical, null);

		final ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		final TextView text = (TextView) container.findViewById(R.id.tv_title);

		// Equal to items.size() - 1 at this point, so getItem(index) in the click handler returns
		// this same action.
		final int index = nextItemIndex++;
		final int actionId = action.getId();

		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(index, actionId);
				}

				// Clicking a bot entry leaves the popup open, so several bots can be picked in one
				// showing.
				if (!getItem(index).isBot()) {
					dismissed = true;
					dismiss();
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// The row copies tracksContainer's own layout params and gets 10 px margins above and
		// below.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				tracksContainer.getLayoutParams());
		params.setMargins(0, 10, 0, 10);
		tracksContainer.addView(container, trackIndex, params);
		trackIndex++;
	}

	/**
	 * Add all given action items
	 */
	public final void addActionItems(final List<PlayerProfile> actions) {
		for (final PlayerProfile action : actions) {
			addActionItem(action);
		}
	}

	/**
	 * Show popup window
	 * 
	 * @param anchor
	 *            Anchor view
	 */
	@SuppressLint("NewApi")
	public final void show(final View anchor) {
		preShow();
		// Reset here so a dismissal caused by an item click in an earlier showing does not carry
		// over.
		dismissed = false;
		int xPos, yPos;
		boolean onTop;

		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		final Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// Auto size the contents of the window
		popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		final int rootHeight = popupView.getMeasuredHeight();
		// Only the first measurement after a reset is kept; later shows reuse it until
		// addActionItem sets it back to 0.
		if (popupWidth == 0) {
			popupWidth = popupView.getMeasuredWidth();
		}

		final Display display = windowManager.getDefaultDisplay();
		int screenWidth, screenHeight;
		// Display.getSize is only available from API level 13
		if (ClientType.sdkVersion >= 13) {
			final Point screenSize = new Point();
			display.getSize(screenSize);
			screenWidth = screenSize.x;
			screenHeight = screenSize.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		// automatically get X coord of popup (top left)
		if (anchorRect.left + popupWidth > screenWidth) {
			xPos = anchorRect.left - (popupWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;
		} else {
			// A popup narrower than the anchor is centred on it. For example, an anchor spanning
			// 100 to 500 and a popup width of 200 give x = 300 - 100 = 200.
			if (anchor.getWidth() > popupWidth) {
				xPos = anchorRect.centerX() - (popupWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		final int dyTop = anchorRect.top;
		final int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes above only when there is strictly more room above; a tie places it below.
		onTop = (dyTop > dyBottom);

		if (onTop) {
			// When the content is taller than the room above, the popup is pinned at y 15 and the
			// scroller is shortened. For example, anchor top 400, height 80 and root height 600
			// give a scroller height of 320.
			if (rootHeight > dyTop) {
				yPos = 15;
				final ViewGroup.LayoutParams layoutParams = scroller.getLayoutParams();
				layoutParams.height = dyTop - anchor.getHeight();
			} else {
				// The popup's bottom edge meets the anchor's top edge.
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {
				final ViewGroup.LayoutParams layoutParams = scroller.getLayoutParams();
				// The scroller is limited to the space between the anchor's bottom and the
				// screen's bottom.
				layoutParams.height = dyBottom;
			}
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set
	 *            TRUE if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(final int screenWidth,
			final int requestedX, final boolean onTop) {
		// Style 5 selects the same styles as 2, and any other value leaves the window's current
		// animation unchanged.
		switch (animationStyle) {
		case 1:
			popupWindow.setAnimationStyle((onTop) ? R.style.NP___QuickActionPopup_PopUpMenu_Left
					: R.style.NP___QuickActionPopup_PopDownMenu_Left);
			break;

		case 2:
			popupWindow.setAnimationStyle((onTop) ? R.style.NP___QuickActionPopup_PopUpMenu_Right
					: R.style.NP___QuickActionPopup_PopDownMenu_Right);
			break;

		case 3:
			popupWindow.setAnimationStyle((onTop) ? R.style.NP___QuickActionPopup_PopUpMenu_Center
					: R.style.NP___QuickActionPopup_PopDownMenu_Center);
			break;

		case 4:
			popupWindow.setAnimationStyle((onTop) ? R.style.NP___QuickActionPopup_PopUpMenu_Reflect
					: R.style.NP___QuickActionPopup_PopDownMenu_Reflect);
			break;

		case 5:
			popupWindow.setAnimationStyle((onTop) ? R.style.NP___QuickActionPopup_PopUpMenu_Right
					: R.style.NP___QuickActionPopup_PopDownMenu_Right);
			break;

		default:
			break;
		}
	}

	/**
	 * Listener for item click
	 * 
	 */
	public interface ItemClickListener {
		/**
		 * pos is the row's index in the popup; actionId is the profile's getId value.
		 */
		public abstract void onItemClick(int pos, int actionId);
	}

	@Override
	public final void onDismiss() {
		// Only dismissals that did not come from an item click pass this check.
		if (!dismissed && dismissListener != null) {
			// DismissListener declares no callback to invoke
		}
	}

	public interface DismissListener {

	}

}
