package com.talnevik.autosync.client;

/**
 * A convenience adapter for {@linkplain SyncListener}.
 * <p>
 * Use this if you don't care about some of them.
 */
public class DefaultSyncListener implements SyncListener {

	@Override
	public void onRule(final String ruleName) {
	}

	@Override
	public void onServer(final String serverName) {
	}
}
