/*
 * Part of the stand-in for the shop's SOAP service (see ShopService): the member methods that
 * MemberAddressListTransport and MemberInfoTransport call (addresses, regions, member info, orders, face
 * upload), kept in memory and seeded from the address, region and order rows of stubs/data/shop-seed.txt.
 */
package example.shop.service;

import com.dratafen.ecplus.entity.MemberAddressData.MemberAddress;
import com.dratafen.ecplus.entity.MemberAddressListData.MemberAddressList;
import com.dratafen.ecplus.entity.MemberInfoData.MemberInfo;
import com.dratafen.ecplus.entity.MemberInfoData.MemberOrder;
import com.dratafen.ecplus.entity.SubordinateRegionsData.SubordinateRegions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MemberGroup implements MethodGroup {

	private static final Set<String> METHODS = new HashSet<String>(Arrays.asList("TransportMemberAddress",
			"TransportAddMemberAddress", "TransportUpdateMemberAddress", "TransportDeleteMemberAddress",
			"TransportSetDefaultAddress", "TransportRegionByCodeId", "TransportGetMemberInfo3", "TransportGetMemberOrder3",
			"MemberFaceUpload", "TransportCheckOrder", "TransportUserInfo"));

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

	private final ShopService service;
	/** Addresses by id (in the order they were made), and the member each belongs to. */
	private final Map<Integer, MemberAddress> addresses = new LinkedHashMap<Integer, MemberAddress>();
	private final Map<Integer, String> addressOwners = new HashMap<Integer, String>();
	private int nextAddressId = 1;
	/** Orders, and the member each belongs to by odd number. States: 0 unpaid, 1 in progress, 2 done, 3 cancelled. */
	private final List<MemberOrder> orders = new ArrayList<MemberOrder>();
	private final Map<String, String> orderOwners = new HashMap<String, String>();
	/** Uploaded face pictures (PNG) by member name. */
	private final Map<String, byte[]> faces = new HashMap<String, byte[]>();

	MemberGroup(ShopService service) {
		this.service = service;
		for (String[] row : service.rows("address")) {
			int id = Integer.parseInt(row[1]);
			addresses.put(id, MemberAddress.newBuilder().setId(id).setAddress(row[2]).setRegionCode(row[3])
					.setIsDefault(Boolean.parseBoolean(row[4])).build());
			addressOwners.put(id, row[0]);
			nextAddressId = Math.max(nextAddressId, id + 1);
		}
		long now = System.currentTimeMillis();
		for (String[] row : service.rows("order")) {
			orders.add(MemberOrder.newBuilder().setOddNumber(row[0]).setState(Integer.parseInt(row[2]))
					.setTime(now - Long.parseLong(row[3]) * DAY).build());
			orderOwners.put(row[0], row[1]);
		}
	}

	@Override
	public Object call(String method, Map<String, String> params) throws ShopService.Fault {
		if (!METHODS.contains(method)) {
			return NOT_MINE;
		}
		if (method.equals("TransportRegionByCodeId")) {
			SubordinateRegions.Builder regions = SubordinateRegions.newBuilder();
			for (String[] row : service.rows("region")) {
				if (row[1].equals(params.get("CodeId"))) {
					regions.addRegions(SubordinateRegions.Region.newBuilder().setCode(row[0]).setName(row[2]));
				}
			}
			return ShopService.encode(regions.build());
		}
		ShopService.Member member = service.member(params.get("MemberToken"));
		switch (method) {
		case "TransportMemberAddress":
			MemberAddressList.Builder list = MemberAddressList.newBuilder();
			for (MemberAddress address : addresses.values()) {
				if (owns(member, address.getId())) {
					list.addAddresses(address);
				}
			}
			return ShopService.encode(list.build());
		case "TransportAddMemberAddress":
			int id = nextAddressId++;
			addressOwners.put(id, member.name);
			save(member, address(params).toBuilder().setId(id).build());
			return "true";
		case "TransportUpdateMemberAddress":
			MemberAddress changed = address(params);
			if (!owns(member, changed.getId())) {
				return "false";
			}
			save(member, changed);
			return "true";
		case "TransportDeleteMemberAddress":
		case "TransportSetDefaultAddress":
			int addressId = Integer.parseInt(params.get("MemberAddressId"));
			if (!owns(member, addressId)) {
				return "false";
			}
			if (method.equals("TransportDeleteMemberAddress")) {
				addresses.remove(addressId);
				addressOwners.remove(addressId);
			} else {
				save(member, addresses.get(addressId).toBuilder().setIsDefault(true).build());
			}
			return "true";
		case "TransportGetMemberOrder3":
			// IsInLastMonth true: the last 30 days; false: all; absent: unpaid or in progress (state 0 or 1).
			String inLastMonth = params.get("IsInLastMonth");
			long monthAgo = System.currentTimeMillis() - 30 * DAY;
			List<MemberOrder> found = new ArrayList<MemberOrder>();
			for (MemberOrder order : orders) {
				if (member.name.equals(orderOwners.get(order.getOddNumber())) && (inLastMonth == null ? order.getState() <= 1
						: !Boolean.parseBoolean(inLastMonth) || order.getTime() >= monthAgo)) {
					found.add(order);
				}
			}
			found.sort((a, b) -> Long.compare(b.getTime(), a.getTime()));
			// PageIndex counts from 1; a page size below 1 (the app's unset -1) gives every order.
			int pageSize = Integer.parseInt(params.get("PageSize"));
			if (pageSize > 0) {
				int from = Math.min((Math.max(Integer.parseInt(params.get("PageIndex")), 1) - 1) * pageSize, found.size());
				found = found.subList(from, Math.min(from + pageSize, found.size()));
			}
			return ShopService.encode(info(member).addAllOrders(found).build());
		case "MemberFaceUpload":
			byte[] face = Base64.getMimeDecoder().decode(params.get("FileBytes"));
			if (face.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(face, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
				return "false";
			}
			faces.put(member.name, face);
			return "true";
		case "TransportCheckOrder":
			return member.name.equals(orderOwners.get(params.get("OddNumber"))) ? "1" : "0";
		default: // TransportGetMemberInfo3, TransportUserInfo
			return ShopService.encode(info(member).build());
		}
	}

	private boolean owns(ShopService.Member member, int addressId) {
		return member.name.equals(addressOwners.get(addressId));
	}

	/** Keeps an address; one marked default takes the mark from the member's other addresses. */
	private void save(ShopService.Member member, MemberAddress address) {
		addresses.put(address.getId(), address);
		if (address.getIsDefault()) {
			for (MemberAddress other : new ArrayList<MemberAddress>(addresses.values())) {
				if (other.getId() != address.getId() && other.getIsDefault() && owns(member, other.getId())) {
					addresses.put(other.getId(), other.toBuilder().setIsDefault(false).build());
				}
			}
		}
	}

	private static MemberAddress address(Map<String, String> params) throws ShopService.Fault {
		try {
			return MemberAddress.parseFrom(Base64.getMimeDecoder().decode(params.get("DataBytes")));
		} catch (InvalidProtocolBufferException e) {
			throw new ShopService.Fault("bad address data: " + e.getMessage());
		}
	}

	private static MemberInfo.Builder info(ShopService.Member member) {
		return MemberInfo.newBuilder().setName(member.name).setBalance(member.balance);
	}
}
