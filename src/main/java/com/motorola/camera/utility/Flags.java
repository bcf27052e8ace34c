package com.motorola.camera.utility;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * A class which implements the {@code Set} interface. The providing parameterized type is a
 * {@code enum} class. This implementation is based on the {@link EnumSet}.
 * <p>The set works the same way as {@link EnumSet} as
 * it uses internally such data structure class for
 * that matter, with some added methods, and more flexible
 * definition method
 * <p> Here is how it can be defined, accessed etc..
 * <pre>
 * {@code
 *      // E is an enum
 *      enum Weapon{ GUN, SWORD, AXE, FIST, KICK }
 *      Flags<Weapon> some = new Flags<>(Weapon.class);
 *
 *      some.of(Weapon.GUN);
 *      some.add(Weapon.SWORD);
 *
 *      if (some.contains(Weapon.GUN)){
 *          some.of(Weapon.KICK, Weapon.SWORD, Weapon.AXE);
 *      }
 * }
 * </pre>
 *
 * @param <T> A enumerated type, defined by the programmer.
 */
public class Flags<T extends Enum<T>> extends AbstractSet<T> {
    /**
     * Every operation is delegated to this set; the reset methods below replace it rather than
     * changing it in place.
     */
    private EnumSet<T> mFlags;

    /**
     * The default constructor must be used to provide the enumerated type class needed
     * to create this {@code EnumSet}. Then all the operations as described in
     * {@link EnumSet} can be used.
     * <p>
     * For example: A set of flags for a specific {@code enum} can be defined as:
     * <pre><code>
     *      Flags<Weapon> toBeUsed;
     *      toBeUsed = new Flags<>(Weapon.class);
     *      toBeUsed.allOf(Weapon.class); // contains all weapons
     *      // or toBeUsed.noneOf(Weapon.class); // contains no weapon
     *      // or toBeUsed.of(Weapon.GUN); // contains only gun
     *      // do stuff
     * </code></pre>
     *
     * @param weapon An enum class, the {@code <T>} type.
     */
    public Flags(Class<T> weapon){
        // The set starts empty and is bound to this enum class.
        mFlags = EnumSet.noneOf(weapon);
    }

    /**
     * @see AbstractSet#add
     */
    public boolean add(T arg0) {
        return mFlags.add(arg0);
    }

    /**
     * @see AbstractSet#addAll
     */
    public boolean addAll(Collection<? extends T> arg0) {
        return mFlags.addAll(arg0);
    }

    /**
     * @see AbstractSet#clear
     */
    public void clear() {
        mFlags.clear();
    }

    /**
     * @see AbstractSet#contains
     */
    public boolean contains(Object arg0) {
        return mFlags.contains(arg0);
    }

    /**
     * @see AbstractSet#containsAll
     */
    public boolean containsAll(Collection<?> arg0) {
        return mFlags.containsAll(arg0);
    }

    /**
     * @see AbstractSet#removeAll
     */
    public boolean removeAll(Collection<?> c) {
        return mFlags.removeAll(c);
    }

    /**
     * @see AbstractSet#isEmpty
     */
    public boolean isEmpty() {
        return mFlags.isEmpty();
    }

    /**
     * @see AbstractSet#iterator
     */
    public Iterator<T> iterator() {
        return mFlags.iterator();
    }

    /**
     * @see AbstractSet#remove
     */
    public boolean remove(Object arg0) {
        return mFlags.remove(arg0);
    }

    /**
     * @see AbstractSet#retainAll
     */
    public boolean retainAll(Collection<?> c) {
        return mFlags.retainAll(c);
    }

    /**
     * @see AbstractSet#size
     */
    public int size() {
        return mFlags.size();
    }

    /**
     * @see AbstractSet#toArray
     */
    public Object[] toArray() {
        return mFlags.toArray();
    }

    /**
     * @see AbstractSet#toArray(Object[])
     */
    public <T> T[] toArray(T[] a) {
        // The method type parameter T hides the class T here; it is the array element type.
        return mFlags.toArray(a);
    }

    /**
     * @see AbstractSet#toString
     */
    public String toString() {
        return mFlags.toString();
    }

    /**
     * Resets the Flags according to the rules of
     * {@link java.util.EnumSet#noneOf}
     * @param weapon the enum class
     */
    public void noneOf(Class<T> weapon) {
        mFlags = EnumSet.noneOf(weapon);
    }

    /**
     * Resets the Flags according to the rules of {@link java.util.EnumSet#allOf}
     * @param weapon the enum class
     */
    public void allOf(Class<T> weapon) {
        mFlags = EnumSet.allOf(weapon);
    }

    /**
     * Resets the Flags according to the rules of {@link java.util.EnumSet#complementOf}
     * @param flags the used flags
     */
    public void complementOf(Flags<T> flags){
        // complementOf and copyOf make new sets, so later changes to the source Flags do not show
        // here.
        mFlags = EnumSet.complementOf(flags.mFlags);
    }

    /**
     * Resets the Flags according to the rules of {@link java.util.EnumSet#copyOf(EnumSet)}
     * @param flags the used flags
     */
    public void copyOf(Flags<T> flags){
        mFlags = EnumSet.copyOf(flags.mFlags);
    }

    /**
     * Resets the Flags according to the rules of {@link java.util.EnumSet#copyOf(Collection)}
     * @param c a Collection to intialize this enum flags.
     */
    public void copyOf(Collection<T> c){
        // An empty collection that is not an EnumSet throws IllegalArgumentException, since the
        // enum type cannot be inferred.
        mFlags = EnumSet.copyOf(c);
    }

    /**
     * Resets the Flags according to the rules of {@link EnumSet#of}
     * @param item the item to be contained by the flags.
     */
    public void of(T item){
        // Replaces the whole contents; earlier flags are dropped.
        mFlags = EnumSet.of(item);
    }

    /**
     * Resets the Flags according to the rules of {@link EnumSet#of}
     * @param item1 the first item to be contained by the flags.
     * @param item2  the second item to be contained by the flags.
     */
    public void of(T item1, T item2){
        mFlags = EnumSet.of(item1, item2);
    }

    /**
     * Resets the Flags according to the rules of {@link EnumSet#of}
     * @param item1 the first item to be contained by the flags.
     * @param item2  the second item to be contained by the flags.
     * @param item3  the third item to be contained by the flags.
     */
    public void of(T item1, T item2, T item3){
        mFlags = EnumSet.of(item1, item2, item3);
    }

    /**
     * Resets the Flags according to the rules of {@link EnumSet#of}
     * @param item1 the first item to be contained by the flags.
     * @param item2  the second item to be contained by the flags.
     * @param item3  the third item to be contained by the flags.
     * @param item4  the fourth item to be contained by the flags.
     */
    public void of(T item1, T item2, T item3, T item4){
        mFlags = EnumSet.of(item1, item2, item3, item4);
    }

    /**
     * Resets the Flags according to the rules of {@link EnumSet#of}
     * @param item1 the first item to be contained by the flags.
     * @param item2  the second item to be contained by the flags.
     * @param item3  the third item to be contained by the flags.
     * @param item4  the fourth item to be contained by the flags.
     * @param item5  the fifth item to be contained by the flags.
     */
    public void of(T item1, T item2, T item3, T item4, T item5){
        mFlags = EnumSet.of(item1, item2, item3, item4, item5);
    }

    /**
     * Resets the Flags according to the rules of {@link EnumSet#of}
     * @param first the first item to be contained by the flags.
     * @param rest the rest of the items
     */
    public void of(T first, T... rest){
        // Duplicates in rest are harmless since a set keeps only one of each.
        mFlags = EnumSet.of(first);
        for (T item : rest){
            mFlags.add(item);
        }
    }

    /**
     * Resets the Flags according to the rules of {@link EnumSet#range}
     * @param from the starting range
     * @param to the ending range
     */
    public void range(T from, T to){
        // from must not come after to in declaration order, or EnumSet.range throws.
        mFlags = EnumSet.range(from, to);
    }

    /**
     * Checks if a condition is true then add element to flags, if
     * it is false then the remove element from the flags.
     * @param condition the condition to be checked
     * @param newFlag the flag to be added or removed.
     */
    public void addOrRemoveIf(boolean condition, T newFlag){
        // Adding an existing flag or removing an absent one leaves the set unchanged.
        if (condition) {
            mFlags.add(newFlag);
        } else {
            mFlags.remove(newFlag);
        }
    }

    /**
     * This implementation of {@code Flags} handles if a certain condition
     * is true then a flag is added on the set, and if condition is false
     * no action is taken.
     * @param condition the condition to be checked
     * @param newFlag the flag to be checked
     */
    public void addIf(boolean condition, T newFlag){
        if (condition) {
            mFlags.add(newFlag);
        }
    }

    /**
     * This implementation of {@code Flags} handles if a certain condition
     * is true then a flag is removed from the set, and if condition is false
     * no action is taken.
     * @param condition the condition to be checked
     * @param newFlag the flag to be checked
     */
    public void removeIf(boolean condition, T newFlag){
        if (condition) {
            mFlags.remove(newFlag);
        }
    }
}
