/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

import java.util.List;

/**
 * Walks the slots of one component in slot order.
 *
 * @param <T> the slot kind walked
 */
public final class SlotCursor<T extends Slot> {
    private final BComponent owner;
    private final List<T> slots;
    private int index = -1;

    SlotCursor(BComponent owner, List<T> slots) {
        this.owner = owner;
        this.slots = slots;
    }

    /** @return true when the cursor moved to another slot */
    public boolean next() {
        return ++index < slots.size();
    }

    /** Moves to the next property whose value is an instance of {@code cls}. */
    public boolean next(Class<?> cls) {
        while (next()) {
            if (cls.isInstance(get())) return true;
        }
        return false;
    }

    /** @return the current slot as a property */
    public Property property() {
        return (Property) slots.get(index);
    }

    /** @return the current property's value */
    public Object get() {
        return owner.get(property());
    }
}
