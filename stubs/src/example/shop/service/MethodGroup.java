/*
 * Part of the stand-in for the shop's SOAP service (see ShopService): one group of its methods.
 */
package example.shop.service;

import java.util.Map;

interface MethodGroup {

	/** Answer of a group that does not have the method. */
	Object NOT_MINE = new Object();

	/**
	 * Answers one call: a String is a text result, a Map (kept in order) a structured result, null no
	 * result, NOT_MINE when this group has no such method. A refused call throws a Fault.
	 */
	Object call(String method, Map<String, String> params) throws ShopService.Fault;
}
