/*
 * Extends RobolectricTestRunner only to change its class-loader configuration. Each test method's
 * configuration is the default one with the org.apache.http. package excluded from acquisition, so
 * Robolectric neither instruments nor reloads those classes.
 */
package com.valbevan.vssmobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

// Robolectric, with the AWS SDK's own org.apache.http instead of android-all's old copy
public class VssTestRunner extends RobolectricTestRunner {

	public VssTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
