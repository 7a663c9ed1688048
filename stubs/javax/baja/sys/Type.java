/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The type of a framework class. Its frozen slots are the class's static {@link Property} and
 * {@link Action} fields (superclasses first), each named after its field.
 */
public final class Type {
    private final Class<?> typeClass;
    private volatile List<Slot> frozenSlots;

    Type(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    /** @return the class name without its leading {@code B}, e.g. "JaceTarget" */
    public String getTypeName() {
        String n = typeClass.getSimpleName();
        return n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1))
            ? n.substring(1) : n;
    }

    /** @return the Java class of this type */
    public Class<?> getTypeClass() {
        return typeClass;
    }

    /** Frozen slots in declaration order, read once on first use (after class initialization). */
    List<Slot> getFrozenSlots() {
        List<Slot> slots = frozenSlots;
        if (slots == null) {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = typeClass; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            slots = new ArrayList<>();
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        Slot s = (Slot) f.get(null);
                        if (s.name == null) s.name = f.getName();
                        slots.add(s);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("cannot read slot " + f, e);
                    }
                }
            }
            frozenSlots = slots;
        }
        return slots;
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}
