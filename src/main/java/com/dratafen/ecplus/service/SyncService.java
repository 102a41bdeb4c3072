/*
 * Handles sync requests delivered as intents, dispatching on the SyncCommand extra. One command
 * refreshes product categories; the other reconciles cart items between the local store and the
 * remote cart. Cart sync runs per member token: either the one in the MemberToken extra, or else
 * each distinct token found among local cart rows. For each member, local items are first matched
 * against the remote list, which updates remote ids or adds missing items remotely. Then any
 * unmatched remote item with a nonzero primary-product flag is saved locally. Empty or unknown
 * commands are ignored.
 */
package com.dratafen.ecplus.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dratafen.ecplus.bean.BuyCar;
import com.dratafen.ecplus.biz.BuyCarBiz;
import com.dratafen.ecplus.entity.BuyCarData;
import com.dratafen.ecplus.entity.BuyCarListData;
import com.dratafen.ecplus.tool.StringUtil;
import com.dratafen.ecplus.transport.BuyCarProductTransport;
import com.dratafen.ecplus.transport.ProductCategoryTransport;

import java.util.ArrayList;

public class SyncService extends IntentService {

	public SyncService() {
		super("com.dratafen.ecplus.service.SyncService");
	}

	public SyncService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String syncCommand = intent.getStringExtra("SyncCommand");
		if (!StringUtil.isNullOrEmpty(syncCommand)) {
			if (syncCommand.equals("BuyCarProduct")) {
				syncBuyCarProduct(intent);
			} else if (syncCommand.equals("ProductCategory")) {
				syncProductCategory(intent);
			}
		}
	}
	
	/** 获取更新产品分类信息. */
	private void syncProductCategory(Intent intent) {
		ProductCategoryTransport transport = new ProductCategoryTransport();
		// Category data is fetched only when the transport reports that an update is needed.
		if (transport.NeedUpdate(getApplicationContext())) {
			transport.Transport(getApplicationContext());
		}
	}
	
	/** 同步购买车里面的产品信息. */
	private void syncBuyCarProductEachMember(Intent intent, String memberToken) {
		try {
			// If the remote list comes back null, no local or remote change is made for this
			// member.
			BuyCarProductTransport transport = new BuyCarProductTransport();
			// 远端购物车产品
			BuyCarListData.BuyCarList remoteBuyCarList = transport.getShopCartList(memberToken, 140, 140);
			// 如果成功
			if (remoteBuyCarList != null) {
				// 本地购物车
				BuyCarBiz mBiz = BuyCarBiz.getInstance(getApplicationContext());
				ArrayList<BuyCar> localBuyCarList = mBiz.getAllBuyCars(memberToken);
				// 记录远端是否存在
				boolean isExisted = false;
				// 如果本地有数据
				if (localBuyCarList != null && localBuyCarList.size() > 0) {
					// 本地购物车产品一个个比较
					for (BuyCar localBuyCar : localBuyCarList) {
						// 从远端数据检验 一个个比较
						for (BuyCarData.BuyCar remoteBuyCar : remoteBuyCarList.getBuyCarsList()) {
							// 判断主产品
							if (remoteBuyCar.getPrimaryProduct() == 0) {
								// Remote rows whose primary-product flag is 0 are never matched. A
								// local item matching only such rows therefore counts as missing
								// and is added remotely.
								continue;
							}
							// 判断产品编号相等
							if (localBuyCar.goodId == remoteBuyCar.getGoodsId()) {
								// 判断产品编号相等
								if (localBuyCar.productId == remoteBuyCar.getProductId()) {
									// 判断Token相等
									if (localBuyCar.memberToken.equalsIgnoreCase(remoteBuyCar.getMemberToken())) {
										// 重新更新ID
										if (localBuyCar.remoteId != remoteBuyCar.getId()) {
											localBuyCar.remoteId = remoteBuyCar.getId();
											mBiz.saveOrUpdateBuyCar(localBuyCar, false);
										}
										// A match needs equal goods id, equal product id and a
										// case-insensitive equal member token. The first match
										// ends the inner search.
										isExisted = true;
										break;
									}
								}
							}
						}
						// 从本地数据查询向远端添加
						if (!isExisted) {
							// 第二项，本地有远程无的，远程添加上
							int remoteId = transport.addCartShop(memberToken, localBuyCar.productId, localBuyCar.goodId, localBuyCar.buyQuanlity);
							// A non-positive id leaves the local row unchanged. It still has no
							// remote match, so it is sent again on the next sync.
							if (remoteId > 0) {
								// 当远程数据远程添加成功后，ID分配，及时更新
								localBuyCar.remoteId = remoteId;
								// 保存到本地
								mBiz.saveOrUpdateBuyCar(localBuyCar, false);
							}
						}
						// Reset for each local item, so one match does not mark later items as
						// existing.
						isExisted = false;
					}
				}

				// 判断远端有 但是本地没有的
				if (remoteBuyCarList != null && remoteBuyCarList.getBuyCarsList() != null && remoteBuyCarList.getBuyCarsList().size() > 0) {
					for (BuyCarData.BuyCar remoteBuyCar : remoteBuyCarList.getBuyCarsList()) {
						// 判断主产品
						if (remoteBuyCar.getPrimaryProduct() == 0) {
							continue;
						}
						// 判断产品编号相等
						for (BuyCar localBuyCar : localBuyCarList) {
							if (localBuyCar.goodId == remoteBuyCar.getGoodsId()) {
								// 判断产品编号相等
								if (localBuyCar.productId == remoteBuyCar.getProductId()) {
									// 判断Token相等
									if (localBuyCar.memberToken.equalsIgnoreCase(remoteBuyCar.getMemberToken())) {
										isExisted = true;
										break;
									}
								}
							}
						}
						// Rows found only remotely are saved with true as the second argument,
						// unlike the false used for rows already stored locally. The token comes
						// from the sync argument, not the remote row.
						if (!isExisted) {
							BuyCar newLocalBuyCar = new BuyCar();
							newLocalBuyCar.buyQuanlity = remoteBuyCar.getBuyQuantity();
							newLocalBuyCar.goodId = remoteBuyCar.getGoodsId();
							newLocalBuyCar.productId = remoteBuyCar.getProductId();
							newLocalBuyCar.marketPrice = remoteBuyCar.getMktPrice();
							newLocalBuyCar.salePrice = remoteBuyCar.getSalesPrice();
							newLocalBuyCar.memberToken = memberToken;
							newLocalBuyCar.remoteId = remoteBuyCar.getId();
							newLocalBuyCar.picture = remoteBuyCar.getDefaultPic();
							newLocalBuyCar.name = remoteBuyCar.getGoodsName();
							newLocalBuyCar.specValueNames = remoteBuyCar.getProps();
							newLocalBuyCar.specValueIds = null;
							newLocalBuyCar.shopName = null;
							// 保存远端到本地
							mBiz.saveOrUpdateBuyCar(newLocalBuyCar, true);
						}
						// Reset before the next remote row, as in the first pass.
						isExisted = false;
					}
				}
			}
		} catch (Exception e) {
			Log.e("N_DRATAFEN_PLUS_SYNCSERVICE", e.getMessage(), e);
		}
	}

	/** 同步购买车里面的产品信息. */
	private void syncBuyCarProduct(Intent intent) {
		String memberToken = intent.getStringExtra("MemberToken");
		if (StringUtil.isNotNull(memberToken) == true) {
			syncBuyCarProductEachMember(intent, memberToken);
		} else {
			// Without a token, getAllBuyCars(null) supplies the local rows, and each distinct
			// non-empty token is synced once, tracked in listMemberTokens. For rows with tokens A,
			// B, A, two syncs run.
			ArrayList<String> listMemberTokens = new ArrayList<String>();
			ArrayList<BuyCar> localBuyCarList = BuyCarBiz.getInstance(getApplicationContext()).getAllBuyCars(null);
			for (BuyCar buyCar : localBuyCarList) {
				if (StringUtil.isNotNull(buyCar.memberToken) == true) {
					if (listMemberTokens.contains(buyCar.memberToken) == false) {
						syncBuyCarProductEachMember(intent, buyCar.memberToken);
						listMemberTokens.add(buyCar.memberToken);
					}
				}
			}
		}
	}
}
