/*
 * Something that can be cancelled, and DUMMY is an instance that does nothing.
 */
package com.talnevik.toolkit.async;

public interface Cancellable {
	void cancel();

	Cancellable DUMMY = new Cancellable() {
		@Override
		public void cancel() {
		}
	};
}
