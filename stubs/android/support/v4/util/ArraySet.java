/*
 * Stand-in for the Android Support Library's ArraySet: a Set, here backed by java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
