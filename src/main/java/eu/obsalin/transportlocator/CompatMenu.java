/*
 * Menu backed by a list of Item objects that is kept sorted by order. Adding, finding, removing
 * and group changes all work on that list, and items are matched by itemId or groupId. Submenus,
 * intent options, click listeners, action views, action providers and expand listeners throw
 * UnsupportedOperationException. Shortcuts and qwerty mode do nothing.
 */
package eu.obsalin.transportlocator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A plain menu that ActionBarCompat has the activity fill, so its items can be shown as buttons.
 */
final class CompatMenu implements Menu {

	private final Context context;
	private final ArrayList<Item> items = new ArrayList<Item>();

	CompatMenu(Context context) {
		this.context = context;
	}

	public MenuItem add(CharSequence title) {
		return add(Menu.NONE, Menu.NONE, Menu.NONE, title);
	}

	public MenuItem add(int titleRes) {
		return add(Menu.NONE, Menu.NONE, Menu.NONE, titleRes);
	}

	/**
	 * The string resource is resolved at add time through the menu's context; the short add forms
	 * use Menu.NONE for group, id and order.
	 */
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		Item item = new Item(context, groupId, itemId, order, title);
		// Items stay sorted by order; equal orders keep the order they were added in.
		int i = items.size();
		// Walks back from the end past items with a larger order. With orders [0, 0, 2], adding
		// order 1 stops at index 2 and gives [0, 0, 1, 2]; another 0 also lands at index 2, after
		// the existing zeros.
		while (i > 0 && items.get(i - 1).order > order) {
			i--;
		}
		items.add(i, item);
		return item;
	}

	public SubMenu addSubMenu(CharSequence title) {
		throw new UnsupportedOperationException();
	}

	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException();
	}

	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException();
	}

	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException();
	}

	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		throw new UnsupportedOperationException();
	}

	public void removeItem(int id) {
		// An unknown id makes findItem return null, and removing null leaves the list unchanged;
		// with duplicate ids only the first match is removed.
		items.remove(findItem(id));
	}

	public void removeGroup(int groupId) {
		// Walks backwards so that removing an item does not shift the ones still to be checked.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).groupId == groupId) {
				items.remove(i);
			}
		}
	}

	public void clear() {
		items.clear();
	}

	/**
	 * exclusive is ignored; each item of the group only gets its checkable flag.
	 */
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		for (Item item : items) {
			if (item.groupId == group) {
				item.setCheckable(checkable);
			}
		}
	}

	public void setGroupVisible(int group, boolean visible) {
		for (Item item : items) {
			if (item.groupId == group) {
				item.setVisible(visible);
			}
		}
	}

	public void setGroupEnabled(int group, boolean enabled) {
		for (Item item : items) {
			if (item.groupId == group) {
				item.setEnabled(enabled);
			}
		}
	}

	public boolean hasVisibleItems() {
		// An empty menu, or one whose items are all hidden, reports no visible items.
		for (Item item : items) {
			if (item.visible) {
				return true;
			}
		}
		return false;
	}

	public MenuItem findItem(int id) {
		for (Item item : items) {
			if (item.itemId == id) {
				return item;
			}
		}
		return null;
	}

	public int size() {
		return items.size();
	}

	public MenuItem getItem(int index) {
		// index is a position in the order-sorted list, not an item id, and an index out of range
		// throws.
		return items.get(index);
	}

	/**
	 * close, the shortcut methods, performIdentifierAction and setQwertyMode are no-ops, and those
	 * that return a value report nothing handled.
	 */
	public void close() {
	}

	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	public void setQwertyMode(boolean isQwerty) {
	}

	/**
	 * Holder for the state the MenuItem setters write; each setter returns the item so calls can
	 * be chained. CompatMenu reads groupId, itemId, order and visible directly.
	 */
	private static final class Item implements MenuItem {

		private final Context context;
		final int groupId;
		final int itemId;
		final int order;
		private CharSequence title;
		private CharSequence titleCondensed;
		private Drawable icon;
		private Intent intent;
		private char numericShortcut;
		private char alphabeticShortcut;
		private boolean checkable;
		private boolean checked;
		boolean visible = true;
		private boolean enabled = true;

		Item(Context context, int groupId, int itemId, int order, CharSequence title) {
			this.context = context;
			this.groupId = groupId;
			this.itemId = itemId;
			this.order = order;
			this.title = title;
		}

		public int getItemId() {
			return itemId;
		}

		public int getGroupId() {
			return groupId;
		}

		public int getOrder() {
			return order;
		}

		public MenuItem setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public MenuItem setTitle(int title) {
			return setTitle(context.getString(title));
		}

		public CharSequence getTitle() {
			return title;
		}

		public MenuItem setTitleCondensed(CharSequence title) {
			titleCondensed = title;
			return this;
		}

		public CharSequence getTitleCondensed() {
			// With no condensed title set, the full title stands in.
			return titleCondensed != null ? titleCondensed : title;
		}

		public MenuItem setIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		public MenuItem setIcon(int iconRes) {
			// Resource 0 clears the icon instead of being looked up.
			return setIcon(iconRes == 0 ? null : context.getResources().getDrawable(iconRes));
		}

		public Drawable getIcon() {
			return icon;
		}

		public MenuItem setIntent(Intent intent) {
			this.intent = intent;
			return this;
		}

		public Intent getIntent() {
			return intent;
		}

		public MenuItem setShortcut(char numericChar, char alphaChar) {
			numericShortcut = numericChar;
			alphabeticShortcut = alphaChar;
			return this;
		}

		public MenuItem setNumericShortcut(char numericChar) {
			numericShortcut = numericChar;
			return this;
		}

		public char getNumericShortcut() {
			return numericShortcut;
		}

		public MenuItem setAlphabeticShortcut(char alphaChar) {
			alphabeticShortcut = alphaChar;
			return this;
		}

		public char getAlphabeticShortcut() {
			return alphabeticShortcut;
		}

		public MenuItem setCheckable(boolean checkable) {
			this.checkable = checkable;
			return this;
		}

		public boolean isCheckable() {
			return checkable;
		}

		public MenuItem setChecked(boolean checked) {
			this.checked = checked;
			return this;
		}

		public boolean isChecked() {
			return checked;
		}

		public MenuItem setVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		public boolean isVisible() {
			return visible;
		}

		public MenuItem setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * No item ever has a submenu, in line with addSubMenu throwing.
		 */
		public boolean hasSubMenu() {
			return false;
		}

		public SubMenu getSubMenu() {
			return null;
		}

		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			throw new UnsupportedOperationException();
		}

		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		public void setShowAsAction(int actionEnum) {
			// The bar is drawn by ActionBarCompat from its hiddenItemIds.
		}

		/**
		 * The flags are accepted but not stored, the same as with setShowAsAction.
		 */
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return this;
		}

		public MenuItem setActionView(View view) {
			throw new UnsupportedOperationException();
		}

		public MenuItem setActionView(int resId) {
			throw new UnsupportedOperationException();
		}

		public View getActionView() {
			return null;
		}

		public MenuItem setActionProvider(ActionProvider actionProvider) {
			throw new UnsupportedOperationException();
		}

		public ActionProvider getActionProvider() {
			return null;
		}

		public boolean expandActionView() {
			return false;
		}

		public boolean collapseActionView() {
			return false;
		}

		public boolean isActionViewExpanded() {
			return false;
		}

		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			throw new UnsupportedOperationException();
		}
	}
}
