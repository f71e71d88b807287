/*
 * Holds a long in a public field that can be changed in place.
 */
package com.talnevik.toolkit.number;

public class MutableLong {

	public long value;

	public MutableLong() {
		this(0L);
	}

	public MutableLong(long val) {
		this.value = val;
	}

	public void inc() {
		value++;
	}

	public void dec() {
		value--;
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits. Because value can change, changing it while the object is a
		// hash key breaks lookups.
		return (int) value;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof MutableLong) && (value == ((MutableLong) o).value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

}
