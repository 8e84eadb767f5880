/*
 * Keeps up to 96 items in parallel arrays of value, text, enabled flag and vertical offset. It
 * lays them out inside areas of a bound Sprite overlay and draws them, measuring and painting each
 * item through GameMidlet.instance. In mode 1 it is a selection list: moveUp, moveDown and
 * selectValue move a cursor over enabled items, and updateScroll keeps that cursor in view. In
 * other modes item 0 holds a text block that scrolls by scrollStep. Most changes call layout,
 * which computes offsets, picks the normal area or, when the items overflow, the scrolling
 * alternate area, and places the viewport; optional grouping splits enabled items into pages shown
 * one at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollList
{

	/**
	 * 1 makes a cursor list; any other value treats item 0 as scrolled text with no cursor.
	 */
	private byte								mode;

	public String[]							altLabels									= new String[96];
	/**
	 * Per-item alternative code and label, where -1 and null mean none; getAltCode uses them for
	 * negative item values.
	 */
	public short[]							altCodes									= new short[96];

	public int									values[];
	public String								texts[];
	public boolean							enabled[];
	/**
	 * offsets[i] is the top of item i below the content top. A disabled item adds no height, so it
	 * shares the next item's offset.
	 */
	public int									offsets[];
	/**
	 * Height of the enabled items plus the spacing between them; with none enabled it equals
	 * -itemSpacing.
	 */
	public int									totalHeight;

	public int									count;
	public int									selected;
	/**
	 * firstVisible and lastVisible are the first and last enabled indices found by layout;
	 * moveSelection and updateScroll keep the cursor within them.
	 */
	public int									firstVisible;
	public int									lastVisible;

	public String								title											= "";
	public String								caption;

	public int									itemSpacing;
	/**
	 * -1 means none; outside mode 1, getSelected returns this value.
	 */
	public int									pendingSelection;

	public int									padding;
	public int									pageSize;
	public int									minHeight;

	public byte									columns;
	public boolean							wrap;
	public BitmapFont						itemFont;
	public int									scrollOffset;
	/**
	 * Both hold x, y, width and height; selectionBounds is scratch space for area lookups, and
	 * contentBounds is the item area kept after layout.
	 */
	public short[]							selectionBounds						= new short[4];
	public short[]							contentBounds							= new short[4];
	public int									viewX;
	public int									viewY;
	public int									viewWidth;
	public int									viewHeight;
	public int									originX;
	public int									originY;
	public int									boundsWidth;
	public int									boundsHeight;
	public int									scrollStep;
	public boolean							centerContent;
	public int									centerOffset;
	/**
	 * -1 turns off snapping the scrolling height to whole steps.
	 */
	public short								stepSize											= -1;
	public int									inset;
	protected int								marginX;
	protected int								marginY;
	protected boolean						altLayout;
	public boolean							hasMoreBelow;
	public boolean							hasMoreAbove;
	protected boolean						drawBackground								= true;
	public boolean							grouped;
	public boolean							updating;
	public int									currentGroup;
	public int									groupCount;
	/**
	 * Page number of each item, or -1 for items that were disabled when the pages were cut; null
	 * until regroup runs with grouping on.
	 */
	short[]											groupIds;
	public Sprite								viewport;
	public int									headerIndex;
	protected int								currentArea;
	protected int								altArea;
	protected int								normalArea;
	public int									moreAboveIndex;
	public int									moreBelowIndex;
	/**
	 * While blinkTime is positive, paint hides the selected item whenever blinkTime / blinkPeriod
	 * is even, so blinkPeriod must then be nonzero.
	 */
	protected int								blinkTime											= 0;
	protected int								blinkPeriod										= 0;

	public ScrollList()
	{
		pendingSelection = -1;
		enabled = new boolean[96];
		texts = new String[96];
		values = new int[96];
		offsets = new int[97];
		// mode is set before resetItems so the list starts empty; layout returns at once because
		// no viewport is bound yet.
		mode = 1;
		resetItems();
		scrollStep = 1;
		wrap = true;
	}

	public final void setup(byte nMode, BitmapFont nFont, String nTitle, int nColumns, int nX,
			int nY, int nW, int nH, int spacing)
	{
		// The mode must change first because resetItems reads it; a mode 1 list keeps its items.
		setMode(nMode);
		if (nMode != 1)
			resetItems();
		itemSpacing = spacing;
		title = nTitle;
		columns = (byte) nColumns;
		itemFont = nFont;
		setBounds(nX, nY, nW, nH);
	}

	public final void setStepSize(int nStepSize)
	{
		stepSize = (short) nStepSize;
	}

	/**
	 * The area arguments are indices into the overlay; -1 for the header or for an arrow turns it
	 * off.
	 */
	public final void bindViewport(Sprite overlay, short nHeaderArea, short nNormalArea,
			short nAltArea, short nArrowUpIndex, short nArrowDownIndex)
	{
		viewport = overlay;
		headerIndex = nHeaderArea;
		normalArea = nNormalArea;
		altArea = nAltArea;
		moreAboveIndex = nArrowUpIndex;
		moreBelowIndex = nArrowDownIndex;
	}

	/**
	 * layout calls this with a null Graphics and uses the returned value as the title's height.
	 */
	public int drawTitle(Graphics g, int x, int y, int w, int h)
	{
		return cs.game.GameMidlet.instance.drawText(g, this, title, x, y, w, h);
	}

	/**
	 * Re-enables hidden items before the pages are cut, so regroup measures offsets with every
	 * item in place.
	 */
	public void rebuild()
	{
		restoreChecks();
		regroup();
	}

	/**
	 * Undoes page hiding by re-enabling each item that has a page number; items disabled before
	 * grouping have -1 and stay hidden.
	 */
	public void restoreChecks()
	{
		if (groupIds != null)
			for (int i = 0; i < count; i++)
				if (groupIds[i] >= 0)
					setChecked(getItemValue(i), true);
	}

	/**
	 * Starts a new page when an enabled item would reach the current page's end. With content
	 * height 100, item heights 40 and spacing 10, the offsets are 0, 50, 100 and 150. Items 0 and
	 * 1 end at 40 and 90 and stay on page 1; item 2 ends at 140, so the split moves to 200 and
	 * items 2 and 3 form page 2.
	 */
	public void regroup()
	{
		if (grouped)
		{
			groupIds = new short[96];
			groupCount = 1;
			int split = contentBounds[3];
			for (int i = 0; i < count; i++)
				if (isEnabled(i))
				{
					if (offsets[i]
							+ measureHeight(getValue(i), contentBounds[2]) >= split)
					{
						split = offsets[i] + contentBounds[3];
						groupCount++;
					}
					groupIds[i] = (short) groupCount;
				}
				else
					groupIds[i] = -1;
			selectGroup(1);
		}
	}

	public void setGrouped(boolean f)
	{
		if (!f)
			restoreChecks();
		grouped = f;
	}

	/**
	 * Page numbers wrap, so 0 goes to the last page and one past the last goes to page 1. updating
	 * makes each setChecked skip layout, and a single layout follows; the cursor then moves to the
	 * page's first item.
	 */
	public void selectGroup(int g)
	{
		if (g < 1)
			g = groupCount;
		else if (g > groupCount)
			g = 1;
		currentGroup = g;
		updating = true;
		for (int i = 0; i < count; i++)
			if (currentGroup == groupIds[i])
				setChecked(getItemValue(i), true);
			else
				setChecked(getItemValue(i), false);
		updating = false;
		layout();
		selectValue(getItemValue(firstVisible));
	}

	public void nextGroup()
	{
		selectGroup(currentGroup + 1);
	}

	public void previousGroup()
	{
		selectGroup(currentGroup - 1);
	}

	public final int getValue(int i)
	{
		return values[i];
	}

	public final String getText(int i)
	{
		return texts[i];
	}

	public final boolean isEnabled(int i)
	{
		return enabled[i];
	}

	public final void setValue(int i, int v)
	{
		values[i] = v;
	}

	public final void setText(int i, String s)
	{
		texts[i] = s;
	}

	public final void setEnabled(int i, boolean f)
	{
		enabled[i] = f;
	}

	public final Sprite getViewport()
	{
		return viewport;
	}

	public final void resetItems()
	{
		if (mode == 1)
		{
			count = 0;
			layout();
		}
		else
		{
			count = 1;
			values[0] = -1;
			texts[0] = "";
			enabled[0] = true;
		}
	}

	public final void restoreSelection()
	{
		if (pendingSelection != -1)
			selectValue(pendingSelection);
	}

	public final void setMargins(int margin, int spacing)
	{
		marginX = margin;
		marginY = spacing;
	}

	public final void setInset(int n)
	{
		inset = n;
	}

	public final void setDrawBackground(boolean f)
	{
		drawBackground = f;
	}

	public final int getItemValue(int i)
	{
		return getValue(i);
	}

	public final int indexOfValue(int v)
	{
		for (int i = 0; i < count; i++)
			if (getValue(i) == v)
				return i;
		return -1;
	}

	/**
	 * Walks from start by the given number of enabled items. Past either end it stops at
	 * firstVisible or lastVisible, or with isWrap jumps to the other end. From 1 with +1 and item
	 * 2 disabled, it returns 3; a zero step returns start.
	 */
	public final int moveSelection(int start, int steps, boolean isWrap)
	{
		int i = start;
		int dir;
		if (steps > 0)
			dir = 1;
		else if (steps < 0)
			dir = -1;
		else
			return start;
		// only enabled items count as a step
		while (steps != 0)
		{
			i += dir;
			if (i < firstVisible)
				if (!isWrap)
					return firstVisible;
				else
					i = lastVisible;
			else if (i > lastVisible)
				if (!isWrap)
					return lastVisible;
				else
					i = firstVisible;
			if (isEnabled(i))
				steps -= dir;
		}
		return i;
	}

	/**
	 * In mode 1 this returns the item's value, not its index.
	 */
	public final int getSelected()
	{
		if (mode == 1)
			return getValue(selected);
		return pendingSelection;
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		originX = x;
		originY = y;
		boundsWidth = w;
		boundsHeight = h;
	}

	/**
	 * Fills offsets by measuring each item at maxWidth and returns totalHeight.
	 */
	public final int layoutItems(int maxWidth)
	{
		int offset = 0;
		for (int i = 0; i < count; i++)
		{
			int wd = measureHeight(getValue(i), maxWidth);
			offsets[i] = offset;
			if (isEnabled(i))
				offset += wd + itemSpacing;
		}
		totalHeight = offset - itemSpacing;
		return totalHeight;
	}

	/**
	 * Returns at once when no viewport is bound or while a batch of changes is in progress.
	 */
	public final void layout()
	{
		if (viewport == null || updating)
			return;
		int found = 0;
		firstVisible = 0;
		lastVisible = count - 1;
		int i = 0;
		for (; i < count; i++)
			if (isEnabled(i))
			{
				if (found == 0)
				{
					firstVisible = i;
					found = 1;
				}
				lastVisible = i;
			}
		// With nothing enabled, nothing is placed and the range stays 0 to count - 1.
		if (found == 0)
			return;
		Sprite v = viewport;
		v.height = boundsHeight;
		v.width = boundsWidth;
		int titleBottom = -1;
		// A title taller than the header area sets titleBottom below it; -1 means the title fits.
		if (headerIndex != -1)
		{
			v.computeBounds(headerIndex, selectionBounds);
			i = drawTitle(null, 0, 0, selectionBounds[2], 0);
			if (i > selectionBounds[3])
				titleBottom = selectionBounds[1] + i;
		}
		v.computeBounds(normalArea, selectionBounds);
		selectionBounds[0] += inset;
		selectionBounds[2] -= inset;
		i = layoutItems(selectionBounds[2]);
		currentArea = normalArea;
		altLayout = false;
		int contentTop = selectionBounds[1];
		int contentHeight = selectionBounds[3];
		int titleOverlap = 0;
		// keep the items below a title that overflows its header area
		if (titleBottom >= contentTop)
		{
			titleOverlap = titleBottom - contentTop + 1;
			contentTop += titleOverlap;
			contentHeight -= titleOverlap;
		}
		// Items taller than the space switch to the alternate area, where updateScroll scrolls
		// them.
		if (i > contentHeight)
		{
			currentArea = altArea;
			altLayout = true;
			v.computeBounds(currentArea, selectionBounds);
			selectionBounds[0] += inset;
			selectionBounds[2] -= inset;
			contentTop = selectionBounds[1];
			contentHeight = selectionBounds[3];
			if (titleBottom >= contentTop)
			{
				titleOverlap = titleBottom - contentTop + 1;
				contentTop += titleOverlap;
				contentHeight -= titleOverlap;
			}
			// shrink the visible height to a whole number of steps
			if (stepSize != -1)
			{
				// With step 20 and spacing 4, the heights tried are 20, 44, 68, and so on. The
				// largest one below contentHeight is kept, so no partial row shows.
				int ssMax = stepSize;
				int ssStep = (stepSize + itemSpacing);
				while (ssMax + ssStep < contentHeight)
					ssMax += ssStep;
				contentHeight = Math.min(contentHeight, ssMax);
			}
		}
		viewWidth = v.width;
		viewHeight = v.height;
		// Centres the view in the bounds: bounds width 240, view width 200 and originX 0 give
		// viewX 20.
		viewX = (boundsWidth - viewWidth) / 2 + originX;
		viewY = (boundsHeight - viewHeight) / 2 + originY;
		viewport.setRect(viewX, viewY, viewWidth, viewHeight);
		viewport.computeBounds(currentArea, contentBounds);
		contentBounds[0] += inset;
		contentBounds[1] = (short) contentTop;
		contentBounds[2] -= inset;
		contentBounds[3] = (short) contentHeight;
		// Without scrolling, centerContent lowers the items by half the spare height: a height of
		// 100 with items totalling 60 gives 20.
		centerOffset = 0;
		if (!altLayout && centerContent)
			centerOffset = (contentBounds[3] - i) / 2;
		// Clamps the cursor into the new enabled range and rechecks scrolling; other modes refresh
		// the arrow flags instead.
		updateScroll(false);
		if (mode != 1)
			refreshFlags();
	}

	/**
	 * Empties item 0 and scrolls back to the top.
	 */
	public final void clearPrefix()
	{
		scrollOffset = 0;
		setText(0, "");
		layout();
	}

	/**
	 * Appends s to item 0's text and scrolls to the top.
	 */
	public final void setPrefix(String s)
	{
		scrollOffset = 0;
		setText(0, getText(0) + s);
		values[0] = -1;
		layout();
	}

	public final void setItemFont(BitmapFont m)
	{
		itemFont = m;
		layout();
	}

	public final void setTitle(String t)
	{
		title = t;
		layout();
	}

	/**
	 * The arrays hold 96 items, so callers must stay below that count. Always returns true.
	 */
	public boolean addItem(int v, String s)
	{
		int i = count;
		altCodes[count] = -1;
		altLabels[count] = null;
		count++;
		setValue(i, v);
		setText(i, s);
		setEnabled(i, true);
		layout();
		return true;
	}

	/**
	 * Enables or hides the item with value v; an unknown value does nothing. In mode 1,
	 * reselecting the current value after hiding moves the cursor on if it sat on the hidden item.
	 */
	public final void setChecked(int v, boolean f)
	{
		int i = indexOfValue(v);
		if (i == -1)
			return;
		setEnabled(i, f);
		layout();
		if (!f)
			selectValue(getSelected());
	}

	public final void removeValue(int v)
	{
		removeAt(indexOfValue(v));
	}

	/**
	 * Shifts every parallel array down over index i. An index of -1 is ignored, so removeValue of
	 * a missing value does nothing. A cursor left past the end is moved back through moveUp.
	 */
	public final void removeAt(int i)
	{
		if (i == -1)
			return;
		for (int j = i; j < count - 1; j++)
		{
			values[j] = values[j + 1];
			texts[j] = texts[j + 1];
			enabled[j] = enabled[j + 1];
			if (groupIds != null)
				groupIds[j] = groupIds[j + 1];
			altCodes[j] = altCodes[j + 1];
			altLabels[j] = altLabels[j + 1];
		}
		count--;
		if (selected >= count)
			moveUp();
		layout();
	}

	public final void setCaption(String s)
	{
		if (mode == 1)
		{
			caption = s;
			layout();
		}
		else
		{
			clearPrefix();
			setPrefix(s);
		}
	}

	/**
	 * Measures by drawing with a null Graphics and taking the returned height.
	 */
	public int measureHeight(int v, int maxWidth)
	{
		return drawItem(null, v, 0, 0, maxWidth, false);
	}

	public void paint(Graphics g)
	{
		updateArrows();
		viewport.setRect(viewX, viewY, viewWidth, viewHeight);
		if (drawBackground)
			viewport.paint(g);
		if (headerIndex != -1)
		{
			viewport.computeBounds(headerIndex, selectionBounds);
			drawTitle(g, selectionBounds[0], selectionBounds[1],
					selectionBounds[2], selectionBounds[3]);
		}
		int cx = contentBounds[0];
		int cy = contentBounds[1] + centerOffset;
		int cw = contentBounds[2];
		// ch is the bottom y of the content area, not a height; paintItem uses it as a limit.
		int ch = cy + contentBounds[3] - centerOffset;
		// the selected item is hidden during alternate blink phases
		boolean blink = blinkTime > 0 && (blinkTime / blinkPeriod & 1) == 0;
		for (int i = firstVisible; i <= lastVisible; i++)
			if (isEnabled(i) && !(blink && selected == i))
				paintItem(g, i, cx, cy, cw, ch);
		// Widens the clip again after the items narrowed it.
		g.setClip(0, 0, 1024, 1024);
	}

	/**
	 * Skips items lying wholly below or above the scrolled window, then clips drawing to the part
	 * inside it. With clientY 50, top -10, bottom 30 and a bottom limit of 150, the clip starts at
	 * 50 and is 31 high.
	 */
	public final void paintItem(Graphics g, int i, int clientX, int clientY, int clientW,
			int clientH)
	{
		int top = offsets[i] - scrollOffset;
		if (top > contentBounds[3])
			return;
		int bottom = itemBottom(i) - scrollOffset;
		if (bottom < 0)
			return;
		int vTop = Math.max(clientY, clientY + top);
		int vHeight = Math.min(clientH, clientY + bottom) - vTop + 1;
		g.setClip(clientX, vTop, clientW, vHeight);
		drawItem(g, getValue(i), clientX, clientY + top, clientW, i == selected);
	}

	public int drawItem(Graphics g, int code, int x, int y, int clipW, boolean selected)
	{
		return cs.game.GameMidlet.instance.drawItem(g, this, code, x, y, clipW,
				selected);
	}

	/**
	 * An item ends where the next enabled item begins, less the spacing; the last enabled item
	 * ends at totalHeight.
	 */
	public final int itemBottom(int i)
	{
		int offset = offsets[i];
		int nextIdx = moveSelection(i, 1, false);
		if (nextIdx == i)
			return totalHeight;
		return offsets[nextIdx] - itemSpacing;
	}

	/**
	 * layout runs first, so a zero or negative n takes the current content height and scrolls a
	 * page at a time.
	 */
	public final void setScrollStep(int n)
	{
		layout();
		if (n > 0)
			scrollStep = n;
		else
			scrollStep = contentBounds[3];
	}

	public final void updateScroll(boolean isWrap)
	{
		// Only mode 1 scrolls to follow the cursor.
		if (mode != 1)
			return;
		if (lastVisible < firstVisible)
			return;
		// A cursor outside the enabled range is clamped, or with isWrap sent to the opposite end.
		if (selected < firstVisible)
			if (isWrap)
				selected = lastVisible;
			else
				selected = firstVisible;
		else if (selected > lastVisible)
			if (isWrap)
				selected = firstVisible;
			else
				selected = lastVisible;
		if (!altLayout)
		{
			scrollOffset = 0;
			hasMoreBelow = false;
			hasMoreAbove = false;
		}
		else
		{
			int top = offsets[selected] - scrollOffset;
			int bottom = itemBottom(selected) - scrollOffset;
			int ht = bottom - top;
			int ch = contentBounds[3];
			boolean needsScroll = false;
			// An item crossing the bottom is aligned to the bottom edge, or to the top if it is
			// taller than the view; an item above the top is aligned to the top. The offset is
			// then rounded up to a multiple of scrollStep. With height 100, an item at 120 of
			// height 40, offset 0 and step 25, the offset becomes 60 and then 75.
			if (bottom > ch)
			{
				needsScroll = true;
				if (ht > ch)
					top = 0;
				else
					top = -(ch - ht);
			}
			else if (top < 0)
			{
				needsScroll = true;
				top = 0;
			}
			if (needsScroll)
			{
				scrollOffset = offsets[selected] + top;
				if (scrollOffset % scrollStep != 0)
					scrollOffset += scrollStep - scrollOffset % scrollStep;
			}
			hasMoreAbove = scrollOffset > 0;
			hasMoreBelow = scrollOffset + ch < totalHeight;
		}
		updateArrows();
		return;
	}

	public final void updateArrows()
	{
		if (viewport != null)
		{
			if (moreBelowIndex != -1)
				viewport.setVisible(moreBelowIndex, hasMoreBelow);
			if (moreAboveIndex != -1)
				viewport.setVisible(moreAboveIndex, hasMoreAbove);
		}
	}

	/**
	 * In text modes this scrolls up by scrollStep, stopping at 0.
	 */
	public final void moveUp()
	{
		if (mode == 1)
		{
			selected = moveSelection(selected, -1, wrap);
			updateScroll(wrap);
		}
		else
		{
			scrollOffset -= scrollStep;
			if (scrollOffset < 0)
				scrollOffset = 0;
			refreshFlags();
		}
	}

	public final void moveDown()
	{
		if (mode == 1)
		{
			selected = moveSelection(selected, 1, wrap);
			updateScroll(wrap);
		}
		else
		{
			// Text that fits needs no scrolling. Otherwise the offset stops near the end, rounded
			// up to a step: a total of 230, view 100 and step 40 gives 130, then 160.
			if (totalHeight <= contentBounds[3])
				return;
			scrollOffset += scrollStep;
			if (scrollOffset + contentBounds[3] > totalHeight)
			{
				scrollOffset = totalHeight - contentBounds[3];
				if (scrollOffset % scrollStep != 0)
					scrollOffset += scrollStep - scrollOffset % scrollStep;
			}
			if (scrollOffset < 0)
				scrollOffset = 0;
			refreshFlags();
		}
	}

	/**
	 * An unknown value keeps the current index; a disabled item under the cursor gives way to the
	 * next enabled one, without wrapping.
	 */
	public final void selectValue(int v)
	{
		int i = indexOfValue(v);
		if (i != -1)
			selected = i;
		if (selected >= 0 && !isEnabled(selected))
			selected = moveSelection(selected, 1, false);
		updateScroll(false);
	}

	/**
	 * Codes 1 and 6 move up and down, and 2 and 5 change page when grouped. These four return true
	 * even when grouping is off; other codes return false.
	 */
	public final boolean handleKey(int key)
	{
		switch (key)
		{
		case 1:
			moveUp();
			return true;
		case 2:
			if (grouped)
				previousGroup();
			return true;
		case 5:
			if (grouped)
				nextGroup();
			return true;
		case 6:
			moveDown();
			return true;
		}
		return false;
	}

	/**
	 * Skips entries from i whose values are negative and inserts before the first non-negative
	 * one, using code -(j - i) - 1. With i 3 and one negative entry at 3, the new item goes to 4
	 * with code -2. Its alternative code and label are set after insertAt has cleared them.
	 */
	public final void insertItem(int i, String s, String altLabel,
			short altCode)
	{
		int j = i;
		while (values[j] < 0)
			j++;
		insertAt(j, -(j - i) - 1, s);
		altCodes[j] = altCode;
		altLabels[j] = altLabel;
	}

	/**
	 * Moves entries from i upward by one and fills slot i with an enabled item; when pages exist,
	 * the new item gets page 0.
	 */
	public final void insertAt(int i, int code, String s)
	{
		int j = count + 1;
		for (; j >= i; j--)
		{
			values[j + 1] = values[j];
			texts[j + 1] = texts[j];
			enabled[j + 1] = enabled[j];
			if (groupIds != null)
				groupIds[j + 1] = groupIds[j];
			altCodes[j + 1] = altCodes[j];
			altLabels[j + 1] = altLabels[j];
		}
		values[i] = code;
		texts[i] = s;
		enabled[i] = true;
		if (groupIds != null)
			groupIds[i] = 0;
		altCodes[i] = -1;
		altLabels[i] = null;
		count++;
		layout();
	}

	/**
	 * Removes every negative-valued item, working backwards so removals do not shift indices still
	 * to be checked, then cuts the pages again.
	 */
	public final void rebuildAll()
	{
		restoreChecks();
		for (int i = count - 1; i >= 0; i--)
			if (values[i] < 0)
				removeAt(i);
		regroup();
	}

	/**
	 * Expects code to be an item's value. Outside mode 1, or for non-negative codes, it comes back
	 * unchanged, as it does when no alternative was set.
	 */
	public final short getAltCode(int code)
	{
		if (mode == 1 && code < 0)
		{
			int i = indexOfValue(code);
			if (altCodes[i] != -1)
				return altCodes[i];
		}
		return (short) code;
	}

	/**
	 * The arrow flags for text modes follow from the scroll offset compared with the total height.
	 */
	private final void refreshFlags()
	{
		if (contentBounds != null)
		{
			hasMoreBelow = scrollOffset + contentBounds[3] < totalHeight;
			hasMoreAbove = scrollOffset > 0;
		}
		updateArrows();
	}

	public void setMode(byte m)
	{
		mode = m;
	}

	public final byte getMode()
	{
		return mode;
	}

}
