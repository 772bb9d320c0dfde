/*
 * Runs as an OSGi component that, on activation, looks for a JavaScript service file inside its
 * own bundle and, if found, registers a GarviDorServlet for it with the HTTP service. The path and
 * file come from the component properties. The injected Liferay services are wrapped in a Liferay
 * holder and handed to the servlet. Each registered servlet is kept in a static map keyed by
 * component name, so deactivation can find it, unregister its path and drop its script engines.
 */
package org.garvidor;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.UserLocalService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class GarviDor {

	private static Log logger = LogFactoryUtil.getLog(GarviDor.class);

	/**
	 * Static, so it is shared by every instance of this component. It holds only servlets whose
	 * registration succeeded, keyed by "component.name".
	 */
	private static Map<String, GarviDorServlet> servletMap = new HashMap<String, GarviDorServlet>();

	private HttpService httpService;

	private UserLocalService userLocalService;

	private RoleLocalService roleLocalService;

	private OrganizationLocalService organizationLocalService;

	@Activate
	protected void start(BundleContext bc, Map<String, Object> properties) {

		String componentName = (String) properties.get("component.name");
		String serviceFile = (String) properties.get("org.garvidor.runtime.service-file");
		String servicePath = (String) properties.get("org.garvidor.runtime.service-path");
		logger.info(String.format("GarviDor service (%s) is activated. Path=%s, file=%s", componentName, servicePath, serviceFile));

		// The bundle's own class loader is used both to find the service file here and, inside the
		// servlet, to resolve scripts and required modules.
		Bundle bundle = bc.getBundle();
		BundleWiring bundleWiring = bundle.adapt(BundleWiring.class);
		ClassLoader bundleClassLoader = bundleWiring.getClassLoader();

		logger.debug("Scanning for main GarviDor service file=" + serviceFile);
		URL servicesFileResource = bundleClassLoader.getResource(serviceFile);

		// If the service file is absent, nothing is registered or stored, and stop then finds no
		// servlet and only logs.
		if (servicesFileResource != null) {
			try {
				logger.info("Registering GarviDor servlet at context=" + servicePath);
				// Declarative Services binds the references before calling the activate method, so
				// the services captured here are already set.
				GarviDorServlet servlet = new GarviDorServlet(servicePath, serviceFile, bundleClassLoader, new Liferay(userLocalService, organizationLocalService, roleLocalService));
				httpService.registerServlet(servicePath, servlet, null, httpService.createDefaultHttpContext());
				// Stored only after registration succeeds, so stop never tries to unregister a
				// path that was never registered.
				servletMap.put(componentName, servlet);
			}
			catch (ServletException | NamespaceException e) {
				// On failure the component stays active but serves nothing at this path.
				logger.error("Error registering GarviDor servlet at context=" + servicePath, e);
			}
		}
		else {
			logger.info(String.format("GarviDor service (%s) skipping HTTP activation.", componentName));
		}
	}

	@Deactivate
	protected void stop(Map<String, Object> properties) {
		String componentName = (String) properties.get("component.name");
		GarviDorServlet garvidorServlet = servletMap.get(componentName);
		if (garvidorServlet != null) {
			// The path recorded when the servlet was built is used, so unregistering matches what
			// start registered.
			String servicePath = garvidorServlet.getContext();
			logger.info("Un-registering GarviDor servlet at context=" + servicePath);
			httpService.unregister(servicePath);
			// Runs after unregistering, so the cached engines are cleared once the servlet no
			// longer receives requests through this registration.
			garvidorServlet.cleanup();
			servletMap.remove(componentName);
		}
		logger.info(String.format("GarviDor JS service (%s) is stopped.", componentName));
	}

	@Reference
	protected void setHttpService(HttpService httpService) {
		this.httpService = httpService;
	}
	
	@Reference
	protected void setUserLocalService(UserLocalService userLocalService) {
		this.userLocalService = userLocalService;
	}
	
	@Reference
	public void setRoleLocalService(RoleLocalService roleLocalService) {
		this.roleLocalService = roleLocalService;
	}

	@Reference
	public void setOrganizationLocalService(OrganizationLocalService organizationLocalService) {
		this.organizationLocalService = organizationLocalService;
	}

	/**
	 * Holds the user, role and organization services. The servlet puts it into every request
	 * context under the key "Liferay", where script handlers and authorizers can reach it.
	 */
	public static class Liferay {
		
		private UserLocalService users;
		private RoleLocalService roles;
		private OrganizationLocalService orgs;
		
		public Liferay(UserLocalService users, 
				OrganizationLocalService orgs, 
				RoleLocalService roles) {
			this.users = users;
			this.orgs = orgs;
			this.roles = roles;
		}
		
		public UserLocalService getUsers() {
			return users;
		}

		public RoleLocalService getRoles() {
			return roles;
		}

		public OrganizationLocalService getOrgs() {
			return orgs;
		}

	}
	
}
