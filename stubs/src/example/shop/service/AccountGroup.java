/*
 * Part of the stand-in for the shop's SOAP service (see ShopService): login, registration and the app's
 * update package (the newest version from the seed's update row, its file in stubs/data).
 */
package example.shop.service;

import com.dratafen.ecplus.entity.AutoUpdaterData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class AccountGroup implements MethodGroup {

	/** Wrong passwords in a row after which a member can no longer log in. */
	static final int MAX_FAILED_LOGINS = 5;

	private final ShopService service;

	AccountGroup(ShopService service) {
		this.service = service;
	}

	@Override
	public Object call(String method, Map<String, String> params) throws ShopService.Fault {
		if (method.equals("TransportMemberLogin")) {
			return login(params.get("UserName"), params.get("Password"));
		} else if (method.equals("TransportMemberRegister")) {
			return register(params.get("UserName"), params.get("Password"));
		} else if (method.equals("TransportAutoUpdater")) {
			String[] update = update();
			return ShopService.encode(AutoUpdaterData.AutoUpdater.newBuilder()
					.setFullVersion(update[0]).setFileSize(packageFile(update).length()).build());
		} else if (method.equals("TransportAutoUpdaterBlock")) {
			return block(params.get("FullVersion"), Integer.parseInt(params.get("BlockIndex")), Integer.parseInt(params.get("BlockSize")));
		}
		return NOT_MINE;
	}

	private String login(String name, String password) {
		ShopService.Member member = name == null ? null : service.members.get(name);
		if (member == null) {
			return "usernoneexist";
		} else if (member.state.equals("disabled")) {
			return "userdisabled";
		} else if (member.state.equals("mustcheckemail")) {
			return "mustcheckemail";
		} else if (member.failedLogins >= MAX_FAILED_LOGINS) {
			return "toomanyloginerror";
		} else if (!member.password.equals(password)) {
			member.failedLogins++;
			return "passworderror";
		}
		member.failedLogins = 0;
		return service.issueToken(member);
	}

	private String register(String name, String password) throws ShopService.Fault {
		if (name == null || password == null) {
			throw new ShopService.Fault("UserName and Password are required");
		}
		if (service.members.containsKey(name)) {
			return "userexist";
		}
		service.members.put(name, new ShopService.Member(name, password, "active", 0));
		return "true";
	}

	/** The seed's update row: fullVersion, fileName. */
	private String[] update() throws ShopService.Fault {
		List<String[]> rows = service.rows("update");
		if (rows.isEmpty()) {
			throw new ShopService.Fault("no update package");
		}
		return rows.get(0);
	}

	private File packageFile(String[] update) {
		return new File(service.dataDir, update[1]);
	}

	/** The bytes of one block of the package (the last one may be short), Base64. */
	private String block(String fullVersion, int index, int size) throws ShopService.Fault {
		String[] update = update();
		if (!update[0].equals(fullVersion)) {
			throw new ShopService.Fault("no such version: " + fullVersion);
		}
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(packageFile(update).toPath());
		} catch (IOException e) {
			throw new ShopService.Fault("update package unreadable: " + e.getMessage());
		}
		long start = (long) index * size;
		if (index < 0 || size <= 0 || start >= bytes.length) {
			throw new ShopService.Fault("block outside the package: " + index);
		}
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, (int) start, (int) Math.min(start + size, bytes.length)));
	}
}
