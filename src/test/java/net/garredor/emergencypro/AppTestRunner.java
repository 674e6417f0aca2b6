/*
 * Robolectric runner that starts ApiServer each time a runner is constructed. It keeps
 * org.apache.http and apiserver classes out of Robolectric's instrumenting class loader, so those
 * classes load from the ordinary classpath.
 */
package net.garredor.emergencypro;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import apiserver.ApiServer;

/**
 * Robolectric with the server stand-in running once per JVM. httpclient's own org.apache.http classes are
 * used in place of the few that android-all holds, and the server's classes are shared with the tests.
 */
public class AppTestRunner extends RobolectricTestRunner {
	/**
	 * These are suffixes of "org.apache.http.", and each one is excluded by its full name in the
	 * loop below.
	 */
	private static final String[] ANDROID_HTTP_CLASSES = { "conn.ConnectTimeoutException",
			"conn.scheme.HostNameResolver", "conn.scheme.LayeredSocketFactory", "conn.scheme.SocketFactory",
			"conn.ssl.AbstractVerifier", "conn.ssl.AllowAllHostnameVerifier", "conn.ssl.AndroidDistinguishedNameParser",
			"conn.ssl.BrowserCompatHostnameVerifier", "conn.ssl.SSLSocketFactory", "conn.ssl.StrictHostnameVerifier",
			"conn.ssl.X509HostnameVerifier", "params.CoreConnectionPNames", "params.HttpConnectionParams",
			"params.HttpParams" };

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			// A start failure becomes an InitializationError, so the class's tests fail before any
			// of them runs.
			ApiServer.start();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration, so Robolectric's own exclusions still apply.
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method));
		// Excluded classes are loaded by the parent loader, so the test code and the running
		// server share one copy of ApiServer's static state.
		builder.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("apiserver.");
		for (String name : ANDROID_HTTP_CLASSES) {
			builder.doNotAcquireClass("org.apache.http." + name);
		}
		builder.doNotAcquireClass(ApiServer.class.getName());
		return builder.build();
	}
}
