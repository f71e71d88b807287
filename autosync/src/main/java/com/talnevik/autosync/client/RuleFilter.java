/*
 * Predicate over sync rules; ENABLED_ONLY accepts rules whose enabled flag is set.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.SyncRule;

public interface RuleFilter {
   RuleFilter ENABLED_ONLY = r -> r.enabled;

   boolean accept(SyncRule rule);
}
