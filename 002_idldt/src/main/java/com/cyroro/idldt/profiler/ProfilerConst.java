/*
 * Column indices shared by the profiler table's label provider, sorter and text renderer; the
 * label provider gives column 0 no text.
 */
package com.cyroro.idldt.profiler;

public final class ProfilerConst {

	public static final int COLUMN_ZERO = 0;
	public static final int COLUMN_NAME = 1;
	public static final int COLUMN_COUNT = 2;
	public static final int COLUMN_TIME_SELF = 3;
	public static final int COLUMN_TIME_SELF_HIT = 4;
	public static final int COLUMN_TIME_CHILDREN = 5;
	public static final int COLUMN_TIME_CHILDREN_HIT = 6;

}
