/**
 * Declares the autosync module: exports its client, config, filesystem and protocol packages, and
 * depends on the toolkit, its security module and java.desktop.
 */
module com.talnevik.autosync {
	exports com.talnevik.autosync;
	exports com.talnevik.autosync.client;
	exports com.talnevik.autosync.client.cfg;
	exports com.talnevik.autosync.client.fs;
	exports com.talnevik.autosync.proto;
	requires com.talnevik.toolkit;
	requires com.talnevik.toolkit.sec;
	requires java.desktop;
	// Opening lets the toolkit module reflect on these configuration packages at runtime,
	// including private members, even where they are not exported.
	opens com.talnevik.autosync.client.cfg to com.talnevik.toolkit;
	opens com.talnevik.autosync.gui.cfg to com.talnevik.toolkit;
	opens com.talnevik.autosync.server.cfg to com.talnevik.toolkit;
}
