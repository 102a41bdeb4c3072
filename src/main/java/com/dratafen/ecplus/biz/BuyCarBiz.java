/*
 * Stores cart items in a local SQLite table, buy_car. getInstance hands out one helper per
 * application context. getAllBuyCars reads rows, optionally filtered by member token, in local id
 * order. saveOrUpdateBuyCar inserts or updates a single row. Rows are read back by column index,
 * so the column order in the CREATE statement must not drift from the reading code.
 */
package com.dratafen.ecplus.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dratafen.ecplus.bean.BuyCar;

import java.util.ArrayList;

/**
 * 本地购物车(SQLite).
 */
public class BuyCarBiz extends SQLiteOpenHelper {

	private static BuyCarBiz instance;

	private final Context appContext;

	private BuyCarBiz(Context appContext) {
		super(appContext, "ecplus_buycar.db", null, 1);
		this.appContext = appContext;
	}

	/** 取得应用程序上下文上的唯一实例. */
	public static synchronized BuyCarBiz getInstance(Context context) {
		// Holding the application context means the singleton never keeps an Activity passed in by
		// the caller.
		Context appContext = context.getApplicationContext();
		// Builds a new helper when a different application context is passed, so the stored
		// context always matches the latest caller.
		if (instance == null || instance.appContext != appContext) {
			instance = new BuyCarBiz(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order sets the cursor indexes 0 to 12 used in getAllBuyCars; adding or
		// moving a column means changing those indexes too.
		db.execSQL("CREATE TABLE buy_car (_id INTEGER PRIMARY KEY AUTOINCREMENT, member_token TEXT, remote_id INTEGER, good_id INTEGER,"
				+ " product_id INTEGER, buy_quanlity INTEGER, market_price REAL, sale_price REAL, picture TEXT, name TEXT,"
				+ " spec_value_names TEXT, spec_value_ids TEXT, shop_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 取得购物车.
	 * @param memberToken 会员令牌, null为全部会员.
	 */
	public ArrayList<BuyCar> getAllBuyCars(String memberToken) {
		ArrayList<BuyCar> list = new ArrayList<BuyCar>();
		// A null token drops the where clause and its arguments together, returning every member's
		// rows; ordering by the autoincrement _id keeps insertion order.
		Cursor cursor = getReadableDatabase().query("buy_car", null, memberToken == null ? null : "member_token=?",
				memberToken == null ? null : new String[] { memberToken }, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				BuyCar buyCar = new BuyCar();
				// Null columns in the query return all columns in table order, which is what these
				// fixed indexes rely on.
				buyCar.id = cursor.getInt(0);
				buyCar.memberToken = cursor.getString(1);
				buyCar.remoteId = cursor.getInt(2);
				buyCar.goodId = cursor.getInt(3);
				buyCar.productId = cursor.getInt(4);
				buyCar.buyQuanlity = cursor.getInt(5);
				buyCar.marketPrice = cursor.getDouble(6);
				buyCar.salePrice = cursor.getDouble(7);
				buyCar.picture = cursor.getString(8);
				buyCar.name = cursor.getString(9);
				buyCar.specValueNames = cursor.getString(10);
				buyCar.specValueIds = cursor.getString(11);
				buyCar.shopName = cursor.getString(12);
				list.add(buyCar);
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			cursor.close();
		}
		return list;
	}

	/**
	 * 保存购物车项.
	 * @param isNew true时新增(并记下本地行号), 否则按本地行号更新.
	 */
	public void saveOrUpdateBuyCar(BuyCar buyCar, boolean isNew) {
		ContentValues values = new ContentValues();
		values.put("member_token", buyCar.memberToken);
		values.put("remote_id", buyCar.remoteId);
		values.put("good_id", buyCar.goodId);
		values.put("product_id", buyCar.productId);
		values.put("buy_quanlity", buyCar.buyQuanlity);
		values.put("market_price", buyCar.marketPrice);
		values.put("sale_price", buyCar.salePrice);
		values.put("picture", buyCar.picture);
		values.put("name", buyCar.name);
		values.put("spec_value_names", buyCar.specValueNames);
		values.put("spec_value_ids", buyCar.specValueIds);
		values.put("shop_name", buyCar.shopName);
		if (isNew) {
			// insert returns the new row id, or -1 on failure, and that value becomes the item's
			// local id; the cast assumes ids stay within int range.
			buyCar.id = (int) getWritableDatabase().insert("buy_car", null, values);
		} else {
			// Matches by local id only; if no row has that id, nothing changes and no error is
			// raised.
			getWritableDatabase().update("buy_car", values, "_id=?", new String[] { String.valueOf(buyCar.id) });
		}
	}
}
