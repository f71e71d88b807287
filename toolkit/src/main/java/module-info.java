/**
 * Networking, configuration, logging and async helpers shared by the sync programs.
 */
module com.talnevik.toolkit {
	// Only the packages exported here can be read by other modules, such as the TLS module that
	// requires this one.
	exports com.talnevik.toolkit;
	exports com.talnevik.toolkit.async;
	exports com.talnevik.toolkit.cfg;
	exports com.talnevik.toolkit.cfg.accessor;
	exports com.talnevik.toolkit.cfg.pholder;
	exports com.talnevik.toolkit.cnx;
	exports com.talnevik.toolkit.cnx.chan;
	exports com.talnevik.toolkit.cnx.reader;
	exports com.talnevik.toolkit.cnx.writer;
	exports com.talnevik.toolkit.j.cnx.chan;
	exports com.talnevik.toolkit.j.pid;
	exports com.talnevik.toolkit.log;
	exports com.talnevik.toolkit.log.j;
	exports com.talnevik.toolkit.number;
	// Needed by JLog, which is built on java.util.logging.
	requires java.logging;
}
