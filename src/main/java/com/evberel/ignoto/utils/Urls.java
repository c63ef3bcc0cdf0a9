/*
 * Builds server endpoint URLs from the host and port of the selected Build entry: plain HTTP for
 * GCM registration and secure WebSocket for chat.
 */
package com.evberel.ignoto.utils;

public class Urls {

	private final static Build BUILD = Build.SERVER;

	public static String getGcmUrl() {
		return "http://" + BUILD.getUrl() + "/registerGcm";
	}

	public static String getProtocolVersion() {
		return "2.2";
	}

	public static String getWsUrl() {
		return "wss://" + BUILD.getUrl() + "/chat";
	}

	enum Build {
		SERVER("server.example:994"), LOCAL("local.example:9084/ws");

		private String url;

		private Build(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

}
