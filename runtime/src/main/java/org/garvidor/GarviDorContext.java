package org.garvidor;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.kernel.util.PortalUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * This class acts like a map but adds lazy-loading of the user
 * and the permission checker. It is passed to every request handler
 * and authorizer, so it will only make those calls 
 * if actually needed.
 *
 */
public class GarviDorContext extends HashMap<String, Object> {

	private HttpServletRequest request;

	public GarviDorContext(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public Object get(Object keyObject) {

		// A null key returns null before toString() is called.
		if (keyObject == null)
			return null;

		String key = keyObject.toString();

		// Values already stored win, so a handler can put its own "user" or "permChecker" ahead of
		// the lazy lookup.
		Object o = super.get(key);
		if (o != null)
			return o;

		// The names "user" and "permChecker" are matched case-insensitively but always cached
		// under these exact spellings.
		if (key.equalsIgnoreCase("user")) {

			try {
				User user = getUser();
				// A null user is not cached, so later lookups query the portal again.
				if (user != null)
					super.put("user", user);
				return user;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (key.equalsIgnoreCase("permChecker")) {

			try {

				User user = getUser();
				// Without a user no permission checker is created, and null is returned.
				if (user == null)
					return null;

				PermissionChecker permChecker = PermissionCheckerFactoryUtil.create(user);
				super.put("permChecker", permChecker);
				return permChecker;

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		return null;

	}
	
	
	
	/**
	 * Checks for a cached user before asking the portal for the request's user.
	 */
	protected User getUser() throws SystemException, PortalException {
		
		User user = (User)super.get("user");
		if (user != null)
			return user;
		
		try {
			return PortalUtil.getUser(request);
		}
		catch (NullPointerException npe) {
			return null;
		}
	}

}
