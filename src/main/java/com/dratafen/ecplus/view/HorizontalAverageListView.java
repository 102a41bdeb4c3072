/*
 * An AdapterView that lays out adapter views in equal-sized cells, filling each line left to right
 * and wrapping after mMaxShowChildCountEachLine items. onLayout builds child views only when none
 * exist, so adapter changes go through the DataSetObserver, which flags mDataChanged or clears the
 * children and requests a new layout. addAndMeasureChild sizes each cell from this view's own
 * width and height, and positionItems then places each cell by its line number and padding.
 * Touches go only to a GestureDetector, whose single-tap handler finds the child under the finger
 * and reports it to the click and selection listeners. Each shown item gets a new child view, with
 * no recycling or scrolling.
 */
package com.dratafen.ecplus.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**      
 * 平均横向排列列表项
 */
public class HorizontalAverageListView extends AdapterView<ListAdapter>{

	/** 当前数据适配器 */
	protected ListAdapter mAdapter;

	/** 数据是否已改变 */
	private boolean mDataChanged;
	
	/** 点击事件 */
	private OnItemClickListener mOnItemClicked;

	/** 被选中事件 */
	private OnItemSelectedListener mOnItemSelected;
	
	/**
	 * -1 means no limit, so every adapter item is shown.
	 */
	private int mMaxShowChildCount = -1;
	
	/**
	 * -1 puts all items on one line and divides the width by the adapter count.
	 */
	private int mMaxShowChildCountEachLine = -1;
	
	/**
	 * -1 counts as 0 spacing in both layout and measure.
	 */
	private int mLineSpacing = -1;
	
	/**
	 * -1 counts as 0. Otherwise the padding goes before the first cell of each line and after
	 * every cell.
	 */
	private int mItemPadding = -1;
	
	public HorizontalAverageListView(Context context) {
		super(context);
		init();
	}

	public HorizontalAverageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalAverageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/** 设置控件间距 */
	public void SetItemPadding(int itemPadding){
		// These layout setters do not request a layout, so new values take effect only when the
		// children are rebuilt after setAdapter or a data change.
		this.mItemPadding = itemPadding;
	};
	
	/** 设置当前容器要开放多少个item<BR>
	 * @param viewCount    
	 */
	public void setMaxShowChildCount(int viewCount){
		this.mMaxShowChildCount = viewCount;
	}
	
	/** 设置行间距<BR>    
	 * @param lineSpacing    
	 */
	public void setLineSpacing(int lineSpacing){
		this.mLineSpacing = lineSpacing;
	}
	
	/** 每行要显示多少个控件<BR>    
	 * @param viewCountEachLine    
	 */
	public void setMaxShowChildCountEachLine(int viewCountEachLine){
		this.mMaxShowChildCountEachLine = viewCountEachLine;
	}
	
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelected = listener;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClicked = listener;
	}

	public void init(){
		// The null check lets resetUI call init again without replacing the detector.
		if (mGesture == null) {
			mGesture = new GestureDetector(getContext(), mOnGesture);
		}
	}
	
	/** 数据改变监听 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// requestLayout()在UI thread外无效
			// 指示数据已更改
			mDataChanged = true;
			// Children are removed on the next onLayout rather than here, so the rebuild happens
			// during layout.
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// 重置UI
			resetUI();
			// Unlike onChanged, an invalidation removes the children at once.
			invalidate();
			requestLayout();
		}
	};

	/** 手势 */
	private GestureDetector mGesture;
	
	/** 重置UI */
	private synchronized void resetUI() {
		init();

		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/** 添加并测量子item*/
	private void addAndMeasureChild(View child, int line) {
		if (child != null) {
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// Any size here is overridden, since each child is measured with exact dimensions
				// below.
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			
			//添加
			addViewInLayout(child, -1, params, true);
			
			// Children are only built inside onLayout, so the view's size is already known at this
			// point.
			int containerHeight = this.getHeight();
			// Each line gets an equal share of the height less line spacings. The width is the view width
			// minus one padding per column, split evenly. For example, (600 - 4 * 10) / 4 = 140.
			// With no per-line limit, the width is split across all adapter items.
			int itemHeight = (containerHeight - (line - 1) * (mLineSpacing == -1 ? 0 : mLineSpacing)) / line;
			int itemWidth = (this.getWidth() 
					// 计算出padding总长度
					- (mItemPadding == -1 ? 0 : (mItemPadding * (mMaxShowChildCountEachLine == -1 ? mAdapter.getCount() : mMaxShowChildCountEachLine)))) 
					/ (mMaxShowChildCountEachLine == -1 ? mAdapter.getCount() : mMaxShowChildCountEachLine);
			
			// 测量
			child.measure(MeasureSpec.EXACTLY | itemWidth, 
					MeasureSpec.EXACTLY | itemHeight);
		}
	}

	/** 移动和调整子控件大小<BR>    
	 * @param changed
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom    
	 */
	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mAdapter == null) {
	    	return;
		}

		if (mDataChanged) {
			// Dropping all children lets the count check below rebuild them from the adapter.
			removeAllViewsInLayout();
			
			mDataChanged = false;
		}

		// With unchanged data, a layout pass keeps the existing views and positions.
		if (getChildCount() == 0) {
			int position = 0;
			
			// 实际要显示的掌控数
			int elementCount = mMaxShowChildCount;
			// Clamped to the adapter count, so a limit larger than the data shows every item.
			if (elementCount == -1 || elementCount > mAdapter.getCount()){
				elementCount = mAdapter.getCount();
			}
			
			// Rounds up, so 7 items at 3 per line gives 3 lines. With no per-line limit all fit on one line.
			int lineCount = mMaxShowChildCountEachLine == -1 ? 1 : elementCount / mMaxShowChildCountEachLine + ((elementCount % mMaxShowChildCountEachLine != 0) ? 1 : 0);

			
			// The loop stops at elementCount when a limit is set and at the adapter count
			// otherwise, so 10 items with a limit of 6 gives 6 children.
			while (position < mAdapter.getCount() && (mMaxShowChildCount == -1 || position < elementCount)) {
				View child = mAdapter.getView(position, null, this);
				// 添加子控件
				addAndMeasureChild(child, lineCount);
				
				// 下一个
				position++;
			}
		
			positionItems();
			
		}
		
	}

	/** 计算子控件的摆放位置<BR>    
	 */
	private void positionItems() {
		
		// Index counts from 1 so the line number can be computed by division.
		int left = (mItemPadding == -1 ? 0 : mItemPadding);
		
		int previousLine = 0;
		for (int index = 1; index <= getChildCount(); ++ index){
			View child = getChildAt(index - 1);
			
			// 第一次从1开始, 1 / 5 = 0, 所以提前+1; 不限每行个数时只有一行
			int currentLine = mMaxShowChildCountEachLine == -1 ? 1 : (index / mMaxShowChildCountEachLine) + ((index % mMaxShowChildCountEachLine == 0) ? 0 : 1);
			
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			
			int top = (((mLineSpacing == -1 ? 0 : mLineSpacing) * (currentLine - 1)) + ((currentLine - 1) * childHeight));

			// 下一行从做开始布局
			if (currentLine != previousLine){
				// Each new line starts again at the leading padding.
				left = (mItemPadding == -1 ? 0 : mItemPadding);
			}
			
			// 子控件左右边以mItemPadding间隔
			child.layout(left, top, 
					(left + childWidth), (top + childHeight));
			
			// The next cell starts after this cell's width plus one padding.
			left += childWidth + (mItemPadding == -1 ? 0 : mItemPadding);
			
			previousLine = currentLine;
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		
		if (mAdapter != null) {
			// Unregistering stops the old adapter's changes from triggering layouts here.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}

		// 触发top layout
		resetUI();
	}

	@Override
	public View getSelectedView() {
		// No selection is tracked: getSelectedView returns null and setSelection does nothing.
		return null;
	}

	@Override
	public void setSelection(int position) {
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch, including one aimed at a child, goes to the detector and is never
		// dispatched to child views. The detector's result is returned as the handled flag.
		return mGesture.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec size is taken as one line's height and scaled when a limit is set, e.g.
		// 100 per line for 3 lines with spacing 10 gives 300 + 20 = 320.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (mAdapter == null) {
			return;
		}
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Unlike onLayout, -1 is kept here, so the line count is only computed when a limit is
		// set.
		int elementCount = mMaxShowChildCount;
		if (elementCount > mAdapter.getCount()){
			elementCount = mAdapter.getCount();
		}
		
		if (mMaxShowChildCount != -1){
			
			int lineCount = mMaxShowChildCountEachLine == -1 ? 1 : elementCount / mMaxShowChildCountEachLine + ((elementCount % mMaxShowChildCountEachLine == 0) ? 0 : 1);
			
			int lineSpacing = mLineSpacing == -1 ? 0 : mLineSpacing;
			
			heightSize = (heightSize * lineCount) + (lineCount - 1) * lineSpacing;
		}
		
		setMeasuredDimension(widthSize, heightSize);
	}
	
	/** 手势监听 */
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event keeps the rest of the gesture coming, so single taps can be
			// confirmed.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// 如果手势是点击事件，查找点击位置所在的第一个子元素， 并转发点击到它。
			int childCount = getChildCount();
			Rect viewRect = new Rect();

			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				int left = child.getLeft();
				int right = child.getRight();
				int top = child.getTop();
				int bottom = child.getBottom();
				viewRect.set(left, top, right, bottom);
				// Child bounds and the tap are both in this view's coordinates, and the first
				// child containing the tap wins.
				if (viewRect.contains((int) e.getX(), (int) e.getY())) {
					if (mOnItemClicked != null) {
						// The child index serves as the adapter position, which holds because
						// children are built in order from position 0.
						mOnItemClicked.onItemClick(HorizontalAverageListView.this, child, i, mAdapter.getItemId(i));
					}

					if (mOnItemSelected != null) {
						mOnItemSelected.onItemSelected(HorizontalAverageListView.this, child, i, mAdapter.getItemId(i));
					}
					break;
				}
			}
			// The tap is consumed even when it hits no child.
			return true;
		}
	};
}
