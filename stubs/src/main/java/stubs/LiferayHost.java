/*
 * Stand-in for Liferay, the portal that hosts GarviDor; not Liferay's code. It starts an embedded
 * Apache Felix with the real Declarative Services and HTTP service bundles, and gives GarviDor what
 * the portal would: user, role and organisation services over a small in-memory list, the user
 * signed in by HTTP Basic credentials, and a permission checker for that user.
 */
package stubs;

import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactory;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Runs the bundles named on the command line (jar files, or folders as exploded bundles) until
 * stopped. The HTTP port is the system property "port", 8080 by default.
 */
public class LiferayHost {

	/** Screen name and password of each user. A user's id is its place in this list, from 1. */
	static final String[][] USERS = { { "test", "test" }, { "admin", "admin" } };

	static final String OMNIADMIN = "admin";

	static final String[] ROLES = { "Administrator", "Power User", "User" };

	static final String[] ORGANIZATIONS = { "Head Office", "Branch" };

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("port", 8080), args).waitForStop(0);
	}

	public static Framework start(int port, String... bundles) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/felix-cache");
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.service.http.port", String.valueOf(port));
		// Liferay serves module servlets under /o.
		config.put("org.apache.felix.http.context_path", "/o");
		config.put("org.osgi.framework.system.capabilities.extra", "osgi.contract;osgi.contract=JavaServlet;version:Version=3.1");
		config.put("org.osgi.framework.system.packages.extra",
			"javax.servlet;javax.servlet.http;javax.servlet.annotation;javax.servlet.descriptor;version=3.1.0,"
				+ "com.liferay.portal.kernel.exception;com.liferay.portal.kernel.log;com.liferay.portal.kernel.util;version=7.0.0,"
				+ "com.liferay.portal.kernel.model;com.liferay.portal.kernel.security.permission;com.liferay.portal.kernel.service;version=1.0.0");
		Framework felix = new Felix(config);
		felix.start();

		BundleContext bc = felix.getBundleContext();
		bc.registerService(UserLocalService.class, stub(UserLocalService.class, Map.of(
			"getUserById", a -> user((Long) a[0]), "getUsersCount", a -> USERS.length)), null);
		bc.registerService(RoleLocalService.class, stub(RoleLocalService.class, Map.of("getRolesCount", a -> ROLES.length)), null);
		bc.registerService(OrganizationLocalService.class,
			stub(OrganizationLocalService.class, Map.of("getOrganizationsCount", a -> ORGANIZATIONS.length)), null);
		new PortalUtil().setPortal(stub(Portal.class, Map.of("getUser", a -> signedIn((HttpServletRequest) a[0]))));
		RegistryUtil.setRegistry(new BasicRegistryImpl());
		RegistryUtil.getRegistry().registerService(PermissionCheckerFactory.class,
			stub(PermissionCheckerFactory.class, Map.of("create", a -> permissionChecker((User) a[0]))));

		List<Bundle> installed = new ArrayList<>();
		for (String bundle : bundles)
			installed.add(bc.installBundle("reference:" + new File(bundle).toURI()));
		for (Bundle bundle : installed)
			bundle.start();
		return felix;
	}

	interface Answer {
		Object apply(Object[] args) throws Exception;
	}

	/** An object of the given interface that answers the named methods; any other method throws. */
	static <T> T stub(Class<T> type, Map<String, Answer> answers) {
		// Methods not in answers throw UnsupportedOperationException in this stub, unlike
		// Liferay's services, which implement every method of these interfaces.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Answer answer = answers.get(method.getName());
			if (answer == null)
				throw new UnsupportedOperationException(method.getName());
			return answer.apply(args);
		}));
	}

	static User user(long userId) throws NoSuchUserException {
		if (userId < 1 || userId > USERS.length)
			throw new NoSuchUserException("No User exists with the primary key " + userId);
		String screenName = USERS[(int) userId - 1][0];
		return stub(User.class, Map.of("getUserId", a -> userId, "getScreenName", a -> screenName));
	}

	/** The user named by the request's Basic credentials when the password matches, else null. */
	static User signedIn(HttpServletRequest request) throws NoSuchUserException {
		String authorization = request.getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		for (int i = 0; i < USERS.length; i++)
			if (credentials.equals(USERS[i][0] + ":" + USERS[i][1]))
				return user(i + 1);
		return null;
	}

	static PermissionChecker permissionChecker(User user) {
		// isSignedIn is fixed at true in this stub, while Liferay's checker gives false for the
		// guest user.
		return stub(PermissionChecker.class, Map.of("getUserId", a -> user.getUserId(), "isSignedIn", a -> true,
			"isOmniadmin", a -> OMNIADMIN.equals(user.getScreenName())));
	}

}
