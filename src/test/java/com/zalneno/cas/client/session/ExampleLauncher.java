package com.zalneno.cas.client.session;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Runs the example web app in src/test/webapp, which wires the library as a CAS
 * client app does, in embedded Tomcat.
 */
public class ExampleLauncher {

	public static Tomcat start(final int port) throws Exception {
		final Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(port);
		tomcat.getConnector();
		tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
		tomcat.start();
		return tomcat;
	}

	public static void main(final String[] args) throws Exception {
		start(8080).getServer().await();
	}
}
