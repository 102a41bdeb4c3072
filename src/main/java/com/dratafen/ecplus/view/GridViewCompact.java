/*
 * A paging GridView that fetches rows one page at a time through AsyncDataLoadMoreTask, which
 * calls the OnListViewLoadMoreListener from doAsyncTaskInBackground and passes the returned list
 * to the ArrayLoadMoreAdapter behind the grid. The grid is its own scroll listener: onScroll
 * records the visible window, and when a touch scroll settles on the last row,
 * onScrollStateChanged requests the next page while mLoadedPageCount is below mPageCount.
 * setItemCount must be given the total row count for paging to run, since both mPageCount and the
 * end-of-data check come from it. The load-more and empty views are added to the parent layout
 * beside the grid on the first setAdapter, not inside the grid. refresh() reloads from page one
 * behind a loading dialog, and later pages show the load-more view instead.
 */
package com.dratafen.ecplus.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dratafen.ecplus.activity.R;
import com.dratafen.ecplus.adapter.ArrayLoadMoreAdapter;
import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;
import com.dratafen.ecplus.tool.DialogUtil;
import com.dratafen.ecplus.tool.StringUtil;

import java.util.ArrayList;

public class GridViewCompact extends GridView implements AbsListView.OnScrollListener{

	/** gridview **/
	protected GridView mInstance;
	
	/** 判断header和footer是否初始化 */
	private boolean isInitialedHeaderAndFooter = false;
	
	/** 加载更多 **/
	private String mLoadMoreText = "正在加载, 请稍候...";
	
	/** 数据为空 */
	private final String mEmptyDataText = "没有相关商品显示";

	
	/**
	 * These layout and text ids are used only when no OnListViewLoadMoreEffectListener is set, and
	 * only on the first setAdapter, so their setters must run before it.
	 */
	private int mEmptyDataResourceLayoutId = R.layout.listview_emptydata_default_layout;
	private int mLoadMoreResourceLayoutId = R.layout.listview_loadmore_default_layout;
	private int mLoadMoreResourceTextId = R.id.tv_loadmore_text;
	private int mEmptyDataResourceTextId = R.id.tv_emptydata_text;
	
	/** 正在加载数据, 防止重复刷新 **/
	private boolean isAsyncDataLoading = false;
	
	/**
	 * When false, later pages load without the load-more view being shown.
	 */
	private boolean showLoadMore = true;
	
	/** 当前已加载页数目 **/
	private int mLoadedPageCount = 0;

	/** 每页容量大小 **/
	private int mPageSize = 8;
	
	/**
	 * Total number of rows expected, from setItemCount; while it is 0, scrolling never loads
	 * another page.
	 */
	private int mItemCount = 0;

	/**
	 * Pages needed to hold mItemCount at mPageSize, rounded up; loading stops once
	 * mLoadedPageCount reaches it.
	 */
	private int mPageCount = 0;

	/** 加载更多listview */
	private View mLoadMoreView;

	private View mEmptyDataView;

	private AsyncDataLoadMoreTask mLoadMoreTask = null;

	/**
	 * Set when a touch scroll starts and kept through a fling, so only a scroll the user began can
	 * trigger a load once the list comes to rest.
	 */
	private boolean isTouchScrolled = false;

	/**
	 * The last window reported to onScroll; it is read when scrolling settles.
	 */
	private int mVisibleItemCount, mFirstVisibleItem, mTotalItemCount;
	
	private Dialog asyncLoadDialog = null;
	
	private Context context;
	
	private OnListViewLoadMoreEffectListener loadMoreEffectListener;
	
	/**
	 * Supplies the page data; without it, each load returns null, which setResult treats as no
	 * more data.
	 */
	private OnListViewLoadMoreListener<?> listener;
	
	
	/**
	 * Hides both side views and resets the scroll window and page counter to page 1; it neither
	 * removes the views from the parent nor restores the scroll listener.
	 */
	public void destroyCompact(){
		if (mLoadMoreView != null){
			mLoadMoreView.setVisibility(View.GONE);
		}
		if (mEmptyDataView != null){
			mEmptyDataView.setVisibility(View.GONE);
		}
		this.mVisibleItemCount = 0;
		this.mFirstVisibleItem = 0;
		this.mTotalItemCount = 0;
		this.mLoadedPageCount = 1;
	}
	
	public GridViewCompact(Context context) {
		super(context);
		this.context = context;
		initial();
	}

	public GridViewCompact(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initial();
	}


	/** 添加底部分页controll, 如果需要kill listview时, 必须remove */
	private void initialHeaderAndFooter() {
		// The flag makes repeated setAdapter calls add the side views to the parent only once,
		// even if that first attempt added nothing.
		if (!isInitialedHeaderAndFooter) {
			this.isInitialedHeaderAndFooter = true;
			if (loadMoreEffectListener != null){
				mLoadMoreView = loadMoreEffectListener.getLoadMoreView(mLoadMoreText);
				mEmptyDataView = loadMoreEffectListener.getEmptyMoreView();
			}else{
				mLoadMoreView = getDefaultLoadMoreView();
				mEmptyDataView = getDefaultEmptyDataView();
			}
			
			// progressBar item
			if (mLoadMoreView != null){
				// Both views are inserted at the grid's index. The empty view is added second, so
				// the order becomes load-more view, empty view, grid.
				setDataViewToGroup(mLoadMoreView, true);
			}
			if (mEmptyDataView != null){
				setDataViewToGroup(mEmptyDataView, true);
			}
		}

	}
	
	/** 设置ListView data改变时的view设置<BR>    
	 * @param view
	 * @param reverse 为true时添加在当前控件之前, 否则之后
	 */
	private void setDataViewToGroup(View view, boolean reverse){
		// If the direct parent is not a ViewGroup, the view is appended at the end of the nearest
		// ancestor that is one. With no parent at all, nothing is added, and the flag stops any
		// later retry.
		ViewParent parent = this.getParent();
		if (!(parent instanceof ViewGroup)){
			while(parent != null){
				if (parent instanceof ViewGroup){
					((ViewGroup)parent).addView(view);
					return;
				}
				parent = parent.getParent();
			}
			return;
		}
    	
		int index = ((ViewGroup)parent).indexOfChild(this);
		
		// Inserting at the grid's own index puts the view before the grid; index + 1 puts it
		// after.
		if (reverse){
			((ViewGroup)parent).addView(view, index);
		}else{
			((ViewGroup)parent).addView(view, index + 1);
		}
	}

	/** 设置listview data适配器 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The side views are built here, so the effect listener and resource ids must be set
		// before the first adapter.
		initialHeaderAndFooter();
		
		// 暂时隐藏footer
		if (mLoadMoreView != null) {mLoadMoreView.setVisibility(View.GONE);}
		if (mEmptyDataView != null) {mEmptyDataView.setVisibility(View.GONE);}
		
		// Steps:
		// 1. 如果data集合为空时, 显示emptyDataView
		// 2. 如果data集合不为空时, 如果mInstance集合不为空时, 先清空原集合
		if (adapter.getCount() == 0){
			if (mEmptyDataView != null){mEmptyDataView.setVisibility(View.VISIBLE);}
			
			// With no rows, the grid hides itself and the empty view takes its place. The adapter
			// must be non-null, because getCount is called on it first.
			setVisibility(View.GONE);
			super.setAdapter(adapter);
		}else{
			setVisibility(View.VISIBLE);
			
			// The old adapter's rows are cleared, unless the same adapter is set again.
			if (mInstance.getCount() != 0 && mInstance.getAdapter() != adapter){
				Adapter mAdapter = mInstance.getAdapter();
				if (mAdapter instanceof HeaderViewListAdapter){
					// This cast assumes any wrapped adapter is an ArrayLoadMoreAdapter; another
					// type throws ClassCastException.
					ArrayLoadMoreAdapter mLoadMoreAdapter = ((ArrayLoadMoreAdapter)((HeaderViewListAdapter) mAdapter).getWrappedAdapter());
					mLoadMoreAdapter.clear();
				}else if (mAdapter instanceof ArrayLoadMoreAdapter){
					ArrayLoadMoreAdapter mLoadMoreAdapter = (ArrayLoadMoreAdapter)mAdapter;
					mLoadMoreAdapter.clear();
				}
			}

			super.setAdapter(adapter);
		}

		
		
		
	}
	
	/**
	 * Views from this listener replace the default layouts. It is consulted only on the first
	 * setAdapter.
	 */
	public void setLoadMoreListener(OnListViewLoadMoreEffectListener listener){
		this.loadMoreEffectListener = listener;
	}
	
	public void setListViewLoadMoreListener(OnListViewLoadMoreListener<?> listener){
		this.listener = listener;
	}
	
	public void setShowLoadMore(boolean isShowLoadMore){
		this.showLoadMore = isShowLoadMore;
	}
	
	public void setDefaultLoadMoreText(String loadMoreText){
		this.mLoadMoreText = loadMoreText;
	}

	public void setEmptyDataResourceLayoutId(int emptyDataResourceLayoutId) {
		this.mEmptyDataResourceLayoutId = emptyDataResourceLayoutId;
	}

	public void setLoadMoreResourceLayoutid(int loadMoreResourceLayoutid) {
		this.mLoadMoreResourceLayoutId = loadMoreResourceLayoutid;
	}

	public void setLoadMoreResourceTextId(int loadMoreResourceTextId) {
		this.mLoadMoreResourceTextId = loadMoreResourceTextId;
	}

	public void setEmptyDataResourceTextId(int emptyDataResourceTextId) {
		this.mEmptyDataResourceTextId = emptyDataResourceTextId;
	}

	/** 返回数据为空view */
	private View getDefaultEmptyDataView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the parent's default layout params apply when
		// setDataViewToGroup adds the view.
		View emptyDataView = inflater.inflate(mEmptyDataResourceLayoutId, null, true);
		TextView tvEmptyData = (TextView) emptyDataView.findViewById(mEmptyDataResourceTextId);
		
		// The fixed empty-data text overwrites the layout's text whenever the text view id is
		// found.
		if (tvEmptyData != null && StringUtil.isNotNull(mEmptyDataText)){
			tvEmptyData.setText(mEmptyDataText);
		}
	
		return emptyDataView;
	}

	/** 返回加载更多view */
	private View getDefaultLoadMoreView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View loadMoreView = inflater.inflate(mLoadMoreResourceLayoutId, null, true);
		TextView tvLoadMore = (TextView) loadMoreView.findViewById(mLoadMoreResourceTextId);
		
		// The text from setDefaultLoadMoreText applies only if it was set before this view was
		// built.
		if (tvLoadMore != null && StringUtil.isNotNull(mLoadMoreText)){
			tvLoadMore.setText(mLoadMoreText);
		}
		
		return loadMoreView;
	}
	
	/** 初始化 */
	public void initial(){
		// Page counting starts at 1, so the first loadMoreData asks for page 2.
		this.mLoadedPageCount = 1;
		this.mInstance = this;
		// The grid listens to its own scrolling. clearLoadMoreEffect removes this listener, and
		// refresh() installs it again.
		this.mInstance.setOnScrollListener(this);
	}

	/** 设置data数目 */
	public void setItemCount(int itemCount) {
		this.mItemCount = itemCount;
		// Ceiling division, e.g. 20 items at 8 per page gives 2 + 1 = 3 pages. mPageSize must not
		// be 0, or this division throws ArithmeticException.
		this.mPageCount = mItemCount / mPageSize + (mItemCount % mPageSize == 0 ? 0 : 1);
	}

	/**
	 * 设置gividview 每页容量 
	 */
	public void setPageSize(int pageSize) {
		// mPageCount is not recomputed here, so call this before setItemCount.
		this.mPageSize = pageSize;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {  
                    // A fling does nothing here; the checks run only when the list comes to rest.
                    case OnScrollListener.SCROLL_STATE_FLING:  
                        break;  
                    case OnScrollListener.SCROLL_STATE_IDLE:
         
                    	if (isTouchScrolled){
                    		// 正在同步数据中
                    		if (isAsyncDataLoading){
                    			// 滑动到最底, 加载中...
                    			isTouchScrolled = false;
                    			// A load is already running, so this scroll is dropped rather than
                    			// queuing another request.
                    			break;
                    		}
                    		
                    		// Paging continues only while fewer rows are attached than mItemCount
                    		// and the visible window ends before mItemCount. For example, with
                    		// mItemCount 20, 16 rows loaded and first 10 plus 6 visible, 16 < 20
                    		// on both counts. Otherwise the scroll listener is removed until
                    		// refresh().
                    		if (!(mTotalItemCount < mItemCount && (mVisibleItemCount+mFirstVisibleItem) < mItemCount)){
                    			// 无数据可刷新
                    			clearLoadMoreEffect();
                    			
                    			isTouchScrolled = false;
                    			break;
                    		}
                    		
                    		// data数据没有加载完
                    		if (mItemCount != 0){
                    			// The next page is requested only when the last attached row is
                    			// visible and not every page has been loaded yet.
                    			if ((mFirstVisibleItem + mVisibleItemCount == mTotalItemCount)){
                    				if (mLoadedPageCount < mPageCount)
                    				loadMoreData();
                    			}
                    			
                    			isTouchScrolled = false;
                    		}
                    		
                    	}  
                    	
                    	break;  
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
                        // Arms the check that runs when this scroll comes to rest.
                        isTouchScrolled = true;  
                        break;  
                }  
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;  
        mVisibleItemCount = visibleItemCount;  
        mTotalItemCount = totalItemCount; 
	}

	/** 加载下一页数据 **/
	private void loadMoreData() {
		// The page number is advanced before the task starts, so a load that returns no rows still
		// counts as a loaded page.
		mLoadedPageCount = mLoadedPageCount + 1;
		execute(false);
	}

	/**
	 * 刷新按钮事件
	 */
	public void refresh() {
		
		this.mLoadedPageCount = 1;
		this.mInstance.setOnScrollListener(this);  // 撤消列表被清空引起的移除监听
		execute(true);
	}

	/** 强制执行刷新 */
	private void execute(boolean isRefreshPageAction) {
		// Set here and cleared in onAsyncTaskFinally; while it is set, onScrollStateChanged
		// ignores scrolls.
		isAsyncDataLoading = true;
		
		mLoadMoreTask = new AsyncDataLoadMoreTask(context);
		mLoadMoreTask.setRefreshPageAction(isRefreshPageAction);
		// The page number and page size arrive as params[0] and params[1] in
		// doAsyncTaskInBackground.
		mLoadMoreTask.execute(mLoadedPageCount, mPageSize);
	}
	
	protected boolean isAlive(){
		if (context instanceof Activity){
			return !((Activity)context).isFinishing();
		}else if (context instanceof FragmentActivity){
			return !((FragmentActivity)context).isFinishing();
		}else{
			// Any context that is not an Activity counts as not alive, so the loading dialog is
			// created but never shown.
			return false;
		}
	}
	
	
	public void showAsyncDiglog(String processMessage){
		// A dialog still up from an earlier refresh is dismissed first, so none is left on screen.
		hideAsyncDiglog();
		// The dialog is created even when the context is not alive, so hideAsyncDiglog still has a
		// reference to dismiss.
		asyncLoadDialog = DialogUtil.showLoading(context, processMessage);
		if (isAlive()){
			try{
				asyncLoadDialog.show();
			}catch(Exception e){
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
		}
	}
	
	public void hideAsyncDiglog(){
		if (asyncLoadDialog != null){
			try{
				asyncLoadDialog.dismiss();
			}catch (Exception e){
				Log.e("N_DRATAFEN_PLUS_UI", e.getMessage(), e);
			}
			// Clearing the reference makes a second hide a no-op.
			asyncLoadDialog = null;
		}
	}
	
	public void showAsyncDiglog(){
		showAsyncDiglog(context.getResources().getString(R.string.asyncDataTransport));
	}

	/**
	 * One load of one page. Its hooks show an indicator, fetch rows through the listener, hand
	 * them to the adapter and hide the indicator again. A refresh uses the dialog, and a later
	 * page uses the load-more view.
	 */
	class AsyncDataLoadMoreTask extends AsyncDataTransportHandlerExceptionTask<Integer, Void, Object> {
		
		/**
		 * Chooses dialog or load-more view, and is passed to setData as its second argument.
		 */
		private boolean mRefreshPageAction = false;
		
		private final Object mLock = new Object();

		public AsyncDataLoadMoreTask(Context context) {
			super(context);
		}
		
		public void setRefreshPageAction(boolean refreshPageAction){
			this.mRefreshPageAction = refreshPageAction;
		}
		
		@SuppressWarnings("unchecked")
		private void setResult(ArrayList<?> data) {
			// A null or empty result removes the scroll listener, so no further pages are
			// requested until refresh(). A refresh that brings no rows still empties the adapter.
			if (data == null || data.size() == 0){
				clearLoadMoreEffect();
				if (data == null || !mRefreshPageAction){
					return;
				}
			}
			
			// The grid shows once rows arrive; a refresh with none shows the empty view instead.
			setVisibility(data.size() == 0 ? View.GONE : View.VISIBLE);
			if (mEmptyDataView != null){mEmptyDataView.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);}
			
			if (mRefreshPageAction){
				// A refresh scrolls back to the first row before the new rows are set.
				returnToTop();
			}
			Adapter mAdapter = mInstance.getAdapter();
			// The same cast rule as in setAdapter applies here. An adapter of any other type
			// receives no data.
			if (mAdapter instanceof HeaderViewListAdapter){
				ArrayLoadMoreAdapter mLoadMoreAdapter = ((ArrayLoadMoreAdapter)((HeaderViewListAdapter) mAdapter).getWrappedAdapter());
				mLoadMoreAdapter.setData(data, mRefreshPageAction);
			}else if (mAdapter instanceof ArrayLoadMoreAdapter){
				ArrayLoadMoreAdapter mLoadMoreAdapter = (ArrayLoadMoreAdapter)mAdapter;
				mLoadMoreAdapter.setData(data, mRefreshPageAction);
			}
		}

		@Override
		protected void onAsyncTaskPostExecute(Object data) {
			// The background result must be an ArrayList or null; any other type fails this cast.
			setResult((ArrayList<?>)data);
		}

		@Override
		protected Object doAsyncTaskInBackground(Integer... params) {
			
			synchronized (mLock) {
				Object datas = null;
				// With no listener, the result stays null, and setResult treats that as no more
				// data.
				if (listener != null){
					datas = listener.asyncLoadData(params[0], params[1]);
				}
				return datas;
			}
		}

		@Override
		protected void onAsyncTaskPreExecute() {
			// Only a refresh shows the blocking dialog; later pages rely on the load-more view.
			if (mRefreshPageAction == true){
				showAsyncDiglog();
			}else{
				if (showLoadMore && mLoadMoreView != null){
					mLoadMoreView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onAsyncTaskFinally() {
			if (mRefreshPageAction == true){
				hideAsyncDiglog();
			}else{
				if (showLoadMore && mLoadMoreView != null){
					mLoadMoreView.setVisibility(View.GONE);
				}
			}
			
			// Clearing this lets the next settled scroll request a page again.
			isAsyncDataLoading = false; 
			
			// 无法滚动列表时, 重新加载数据
			if (mRefreshPageAction){
				// After a refresh, if every row has a child view and a screen could hold more
				// lines than there are rows while more items exist, the page size becomes one
				// screen of lines and page one is loaded again. For example, with 4 rows shown, a
				// screen holding 6 lines and mItemCount 20, mPageSize becomes 6 and refresh runs.
				if (mInstance.getCount() == mInstance.getChildCount()){
					if (getMaxVisibleLineCountFullScreen() > mInstance.getCount()){
						if (mItemCount > mInstance.getCount()){
							
							mPageSize = getMaxVisibleLineCountFullScreen();
							refresh();
						}
					}
				}
			}
			
		}
	}
	
	/** 返回scrollview 顶部 */
	private void returnToTop(){
		this.smoothScrollToPosition(0);
	}
	
	/** 清空loadMore效果 */
	private void clearLoadMoreEffect(){
		// With the listener removed, no further page is requested; only refresh() and initial()
		// install it again.
		this.mInstance.setOnScrollListener(null);
	}
	
	/** 返回当前列表一屏最多可显示的行数<BR>    
	 * @return    
	 */
	public int getMaxVisibleLineCountFullScreen(){
		int mMaxVisibleLineCountFullScreen = 0;
		// Returns 0 before any child view is laid out, which keeps the refill check in
		// onAsyncTaskFinally from firing.
		if (getCount() == 0 || mInstance.getChildCount() == 0){
			return mMaxVisibleLineCountFullScreen;
		}
		
		int containerHeight = mInstance.getHeight();
		int itemHeight = mInstance.getChildAt(0).getHeight();
		
		// Grid height divided by the first child's height, rounded up, so a partly visible line
		// counts: 1000 / 300 gives 3 + 1 = 4 lines.
		mMaxVisibleLineCountFullScreen = (containerHeight / itemHeight) + ((containerHeight % itemHeight) == 0 ? 0 : 1);
		
		return mMaxVisibleLineCountFullScreen;
	}
}
