/*
 * Checks three custom views on a bare Robolectric activity. GridViewCompact loads pages through
 * its load-more listener and switches to an empty-data text, HorizontalAverageListView spreads
 * children evenly over rows and maps a tap to a position, and GestureDialog hands touches to its
 * gesture listener. Numbers shows each Integer as text and exposes its list, and page builds one
 * page of the numbers 1 to total.
 */
package com.dratafen.ecplus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratafen.ecplus.TestSupport;
import com.dratafen.ecplus.activity.R;
import com.dratafen.ecplus.adapter.ArrayLoadMoreAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompactViewsTest {
	private Activity activity;

	static class Numbers extends ArrayLoadMoreAdapter<Integer> {
		Numbers(Context context, ArrayList<Integer> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(context);
			view.setText(String.valueOf(getItem(position)));
			return view;
		}

		List<Integer> all() {
			return items;
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static ArrayList<Integer> page(int index, int size, int total) {
		ArrayList<Integer> items = new ArrayList<Integer>();
		// Pages count from 1 and stop at total: page(3, 4, 10) gives 9 and 10, and page(4, 4, 10)
		// is empty.
		for (int i = (index - 1) * size + 1; i <= Math.min(index * size, total); i++) {
			items.add(i);
		}
		return items;
	}

	@Test
	public void gridRefreshesFromPageOneAndShowsEmptyView() throws Exception {
		GridViewCompact grid = new GridViewCompact(activity);
		// The grid is given a parent; the empty grid below shows it puts its empty-data text in
		// that parent.
		new LinearLayout(activity).addView(grid);
		grid.setListViewLoadMoreListener((OnListViewLoadMoreListener<Integer>) (index, size) -> page(index, size, 10));
		grid.setPageSize(4);
		grid.setItemCount(10);
		// The adapter starts with all ten numbers, and refresh must replace them with page 1 of
		// size 4 rather than add to them.
		Numbers adapter = new Numbers(activity, page(1, 10, 10));
		grid.setAdapter(adapter);
		grid.refresh();
		TestSupport.await(() -> adapter.getCount() == 4);
		assertEquals(page(1, 4, 10), adapter.all());
		grid.setAdapter(adapter);
		assertEquals(4, adapter.getCount());
		// A listener that returns nothing empties the adapter and hides the grid.
		grid.setListViewLoadMoreListener((OnListViewLoadMoreListener<Integer>) (index, size) -> new ArrayList<Integer>());
		grid.refresh();
		TestSupport.await(() -> adapter.getCount() == 0);
		assertEquals(View.GONE, grid.getVisibility());

		LinearLayout box = new LinearLayout(activity);
		GridViewCompact empty = new GridViewCompact(activity);
		box.addView(empty);
		// A null list counts as no data: the grid hides and the text in box shows the no-data
		// message.
		empty.setAdapter(new Numbers(activity, null));
		assertEquals(View.GONE, empty.getVisibility());
		TextView emptyView = box.findViewById(R.id.tv_emptydata_text);
		assertEquals(View.VISIBLE, emptyView.getVisibility());
		assertEquals("没有相关商品显示", emptyView.getText().toString());
		empty.setListViewLoadMoreListener((OnListViewLoadMoreListener<Integer>) (index, size) -> page(index, size, 10));
		empty.refresh();
		// With no page size set, 8 items from this listener mean page 1 of size 8 was asked for.
		TestSupport.await(() -> empty.getCount() == 8);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, emptyView.getVisibility());
	}

	@Test
	public void evenListLayoutAndTap() {
		HorizontalAverageListView list = new HorizontalAverageListView(activity);
		list.setMaxShowChildCount(6);
		list.setMaxShowChildCountEachLine(3);
		list.setLineSpacing(8);
		list.SetItemPadding(10);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c", "d", "e", "f")));
		list.measure(MeasureSpec.makeMeasureSpec(630, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		// At 630 wide with three per line and item padding 10, columns start at 10, 220 and 430,
		// each 200 wide. Rows start 108 apart (row height plus line spacing 8), and the last row's
		// bottom is the measured height.
		list.layout(0, 0, 630, list.getMeasuredHeight());
		for (int i = 0; i < 6; i++) {
			View child = list.getChildAt(i);
			assertEquals(10 + i % 3 * 210, child.getLeft());
			assertEquals(i / 3 * 108, child.getTop());
			assertEquals(200, child.getWidth());
		}
		assertEquals(list.getMeasuredHeight(), list.getChildAt(5).getBottom());

		int[] hits = { -1, -1 };
		list.setOnItemClickListener((parent, view, position, id) -> hits[0] = position);
		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				hits[1] = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		long time = SystemClock.uptimeMillis();
		// The tap at (320, 150) lies in column 1 (220 to 420) and row 1 (from 108), so position 1
		// * 3 + 1 = 4 must reach both listeners; idling the looper lets posted callbacks run.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 320, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 320, 150, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(4, hits[0]);
		assertEquals(4, hits[1]);

		// With no child limit and spacing -1, all seven items in three rows must fill the exact 90
		// height from top 0 to bottom 90.
		list.setMaxShowChildCount(-1);
		list.setLineSpacing(-1);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c", "d", "e", "f", "g")));
		list.measure(MeasureSpec.makeMeasureSpec(630, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
		list.layout(0, 0, 630, 90);
		assertEquals(0, list.getChildAt(0).getTop());
		assertEquals(90, list.getChildAt(6).getBottom());

		list.setMaxShowChildCountEachLine(-1);
		list.setMaxShowChildCount(3);
		list.setAdapter(list.getAdapter());
		list.measure(MeasureSpec.makeMeasureSpec(630, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
		// With no per-line limit and at most three children, the measured height is the exact 90
		// and the third child sits in the first row at x 190.
		assertEquals(90, list.getMeasuredHeight());
		list.layout(0, 0, 630, 90);
		assertEquals(0, list.getChildAt(2).getTop());
		assertEquals(190, list.getChildAt(2).getLeft());
		list.setAdapter(null);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void gestureDialogPassesTouchesToItsListener() {
		float[] down = { -1 };
		GestureDialog dialog = new GestureDialog(activity, 0, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				down[0] = e.getX();
				return true;
			}
		});
		dialog.show();
		long time = SystemClock.uptimeMillis();
		// The shown dialog must report the down event as handled and pass it to onDown with x
		// unchanged.
		assertTrue(dialog.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 12, 34, 0)));
		assertEquals(12f, down[0], 0f);
	}
}
