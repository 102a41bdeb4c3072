/*
 * On each product alarm broadcast, runs a chain of background tasks that decides whether to post a
 * new-product notification. The first task reads the enable flag and the last notified product id
 * from shared preferences. If the flag is set, a second task fetches the newest product. If its id
 * differs from the stored one, a notification opening its detail page is posted and a third task
 * stores that id. Each task's result list starts with its command string, which selects the branch
 * after execution.
 */
package com.dratafen.ecplus.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dratafen.ecplus.activity.ProductDetailActivity;
import com.dratafen.ecplus.activity.R;
import com.dratafen.ecplus.bean.Product;
import com.dratafen.ecplus.tool.AsyncDataTransportHandlerExceptionTask;
import com.dratafen.ecplus.transport.ProductListTransport;
import com.dratafen.ecplus.transport.ProductSortDirection;
import com.dratafen.ecplus.transport.ProductSortType;

import java.util.ArrayList;
import java.util.List;

public class BroadcastProductReceiver extends BroadcastReceiver {

	/**
	 * Written by the getPreferences result and read by the productNotification result. Both tasks
	 * are inner instances created from the same receiver, so they share this field.
	 */
	private int lastNotificationProductId;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.dratafen.ecplus.broadcast.Product")) {
			AsyncDataTransport getPreferences = new AsyncDataTransport(context);
			getPreferences.execute("getPreferences");
		}
	}

	/** 异步访问数据接口类. */
	class AsyncDataTransport extends AsyncDataTransportHandlerExceptionTask<Object, Void, List<Object>> {

		private Context context;

		public AsyncDataTransport(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected void onAsyncTaskPostExecute(List<Object> result) {
			String taskCmd = (String) result.get(0);
			if (taskCmd.equals("getPreferences")) {
				boolean showProductInfo = Boolean.valueOf(result.get(1).toString());
				lastNotificationProductId = Integer.valueOf(result.get(2).toString());
				if (showProductInfo) {
					// product notification
					AsyncDataTransport productNotification = new AsyncDataTransport(context);
					productNotification.execute("productNotification");
				}
			} else if (taskCmd.equals("productNotification")) {
				List<Product> listProduct = (List<Product>) result.get(1);
				if (listProduct != null && listProduct.size() > 0) {
					Product product = listProduct.get(0);
					// Matching ids stop the same newest product from being notified again on every
					// alarm. With the default stored id 0, any product whose id is not 0 is
					// notified the first time.
					if (lastNotificationProductId != product.productId) {
						Intent mIntent = new Intent(context, ProductDetailActivity.class);
						mIntent.putExtra("fromProductNotification", true);
						mIntent.putExtra("productId", product.productId);
						mIntent.putExtra("defaultGoodsId", product.goodId);
						NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = new NotificationCompat.Builder(context).setContentText("新品推荐").setSmallIcon(R.drawable.icon)
								.setWhen(System.currentTimeMillis()).build();
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_product);
						remoteViews.setTextViewText(R.id.tv_product_name, product.name);
						remoteViews.setTextViewText(R.id.tv_promotional, product.breif);
						notification.contentView = remoteViews;
						// FLAG_UPDATE_CURRENT with request code 0 makes the pending intent carry
						// the latest product extras. Notification id 1 replaces any earlier
						// product notification.
						notification.contentIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						manager.notify(1, notification);
						AsyncDataTransport recordNotification = new AsyncDataTransport(context);
						recordNotification.execute("recordNotification", product.productId);
					}
				}
			}
		}

		@Override
		protected List<Object> doAsyncTaskInBackground(Object... params) {
			String taskCmd = (String) params[0];
			List<Object> result = new ArrayList<Object>();
			result.add(taskCmd);
			if (taskCmd.equals("getPreferences")) {
				SharedPreferences prefer = context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
				boolean showProductInfo = prefer.getBoolean("prefer_notification_product_useable", true);
				result.add(showProductInfo);
				// n_productId
				result.add(prefer.getInt("prefer_n_product_id", 0));
			} else if (taskCmd.equals("productNotification")) {
				ProductListTransport transportEntry = new ProductListTransport("GetProductsByCategoryId", 0, true, true);
				// Asks for page 1 of size 1, sorted by up time descending, so that only the newest
				// product is requested.
				transportEntry.setPagerArgument(1, 1);
				transportEntry.setSortArgument(ProductSortType.UpTime, ProductSortDirection.Desc);
				result.add(transportEntry.Query(context, true, null));
			} else if (taskCmd.equals("recordNotification")) {
				SharedPreferences prefer = context.getSharedPreferences("ecam_shared_prefer", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefs = prefer.edit();
				// The product id arrives as the second execute argument. Commit writes before the
				// task returns.
				prefs.putInt("prefer_n_product_id", Integer.valueOf(params[1].toString()));
				prefs.commit();
			}
			return result;
		}

		@Override
		protected void onAsyncTaskPreExecute() {
		}

		@Override
		protected void onAsyncTaskFinally() {
		}
	}
}
