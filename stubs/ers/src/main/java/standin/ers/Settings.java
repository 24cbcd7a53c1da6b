// Stand-in for the repository server (ERS): its settings, read from system properties.
package standin.ers;

/** Settings of the stand-in server (system properties, set by start.sh). */
final class Settings {
	final String brokerUrl = System.getProperty("ers.broker.url", "tcp://127.0.0.1:61616");
	final String queue = System.getProperty("ers.interop.queue", "DWA.INTEROP");
	final String dcnTopic = System.getProperty("ers.dcn.topic", "dcn");
	final String databaseId = System.getProperty("ers.database.id", "00000000000000a1");
	final String interopVersion = System.getProperty("ers.interop.version", "9.7.2.9");
	final String dwaProtocol = System.getProperty("ers.dwa.protocol", "http");
	final String dwaHost = System.getProperty("ers.dwa.host", "localhost");
	final String dwaPort = System.getProperty("ers.dwa.port", "8080");
	final String seed = System.getProperty("ers.seed", "seed.xml");

	/** Root URL of the partner server listed as the friend (stubs/partner); read at each use, so a test can set it late. */
	String partnerUrl() {
		return System.getProperty("ers.partner.url", "http://127.0.0.1:9480/jts");
	}

	/** The web application's root as the app builds it from GetDatabaseConfiguration. */
	String dwaRoot() {
		boolean defaultPort = ("http".equals(dwaProtocol) && "80".equals(dwaPort))
				|| ("https".equals(dwaProtocol) && "443".equals(dwaPort));
		return dwaProtocol + "://" + dwaHost + (dwaPort.isEmpty() || defaultPort ? "" : ":" + dwaPort) + "/dwa";
	}
}
