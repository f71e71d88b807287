/*
 * Callback interface that takes a rule name and a server name through separate methods.
 */
package com.talnevik.autosync.client;

public interface SyncListener {
   void onRule(String ruleName);
   void onServer(String serverName);
}
