/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A component: typed slots (frozen ones from its class, dynamic ones added at run time), a
 * parent, children, and a life cycle driven by its station.
 * <p>
 * While running, every set calls {@link #changed}; a child added to a running parent is
 * started; {@link #invoke} calls the component's {@code do<Action>()} method. Each of these
 * runs with the component's station as the calling code's station (see {@link Sys}).
 */
public class BComponent extends BComplex {
    private static final Logger LOG = Logger.getLogger(BComponent.class.getName());

    private final Object lock = new Object();
    private final Map<Property, Object> values = new HashMap<>();
    private final List<Property> dynamicSlots = new ArrayList<>();
    private volatile boolean running;

    /** @return a frozen property; its name is the static field's, given by {@link Sys#loadType} */
    public static Property newProperty(int flags, Object defaultValue, BFacets facets) {
        return new Property(null, defaultValue);
    }

    /** @return a frozen action; its name is the static field's */
    public static Action newAction(int flags, BFacets facets) {
        return new Action();
    }

    // ---- slots ----

    private List<Slot> slots() {
        List<Slot> all = new ArrayList<>(getType().getFrozenSlots());
        synchronized (lock) {
            all.addAll(dynamicSlots);
        }
        return all;
    }

    /** @return every slot, frozen ones first, then dynamic ones in the order added */
    public Slot[] getSlotsArray() {
        return slots().toArray(new Slot[0]);
    }

    /** @return the slot of that name, or null */
    public Slot getSlot(String slotName) {
        for (Slot s : slots()) {
            if (s.getName().equals(slotName)) return s;
        }
        return null;
    }

    /** @return the property of that name, or null */
    public Property getProperty(String slotName) {
        Slot s = getSlot(slotName);
        return s instanceof Property ? (Property) s : null;
    }

    /** @return a cursor over the properties */
    public SlotCursor<Property> getProperties() {
        List<Property> props = new ArrayList<>();
        for (Slot s : slots()) {
            if (s instanceof Property) props.add((Property) s);
        }
        return new SlotCursor<>(this, props);
    }

    // ---- values ----

    /** @return the property's value (its default until set) */
    public Object get(Property prop) {
        synchronized (lock) {
            return values.containsKey(prop) ? values.get(prop) : prop.getDefaultValue();
        }
    }

    /** @return the value of the named property, or null when there is none */
    public Object get(String slotName) {
        Property p = getProperty(slotName);
        return p == null ? null : get(p);
    }

    public boolean getBoolean(Property prop) { return (Boolean) get(prop); }
    public int getInt(Property prop) { return ((Number) get(prop)).intValue(); }
    public long getLong(Property prop) { return ((Number) get(prop)).longValue(); }
    public double getDouble(Property prop) { return ((Number) get(prop)).doubleValue(); }
    public String getString(Property prop) { return (String) get(prop); }

    /** Sets a value; on a running component {@link #changed} follows. */
    public void set(Property prop, Object value, Context cx) {
        synchronized (lock) {
            values.put(prop, value);
        }
        if (value instanceof BComponent) adopt(prop.getName(), (BComponent) value);
        if (running) {
            try {
                Sys.inStation(getStation(), () -> { changed(prop, cx); return null; });
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void setBoolean(Property prop, boolean v, Context cx) { set(prop, v, cx); }
    public void setInt(Property prop, int v, Context cx) { set(prop, v, cx); }
    public void setLong(Property prop, long v, Context cx) { set(prop, v, cx); }
    public void setDouble(Property prop, double v, Context cx) { set(prop, v, cx); }
    public void setString(Property prop, String v, Context cx) { set(prop, v, cx); }

    /**
     * Adds a dynamic property; a component value becomes a child, started at once when this
     * component is running.
     */
    public Property add(String slotName, Object value) {
        Property p = new Property(slotName, null);
        synchronized (lock) {
            if (getSlot(slotName) != null) {
                throw new IllegalArgumentException("duplicate slot name: " + slotName);
            }
            dynamicSlots.add(p);
            values.put(p, value);
        }
        if (value instanceof BComponent) {
            BComponent child = (BComponent) value;
            adopt(slotName, child);
            if (running) child.start();
        }
        return p;
    }

    private void adopt(String slotName, BComponent child) {
        child.name = slotName;
        child.parent = this;
    }

    /** @return the child components in slot order */
    public BComponent[] getChildComponents() {
        return getChildren(BComponent.class);
    }

    /** @return the children that are instances of {@code cls}, as an array of that class */
    @SuppressWarnings("unchecked")
    public <T> T[] getChildren(Class<T> cls) {
        List<T> kids = new ArrayList<>();
        for (Slot s : slots()) {
            if (s instanceof Property) {
                Object v = get((Property) s);
                if (v instanceof BComponent && cls.isInstance(v)) kids.add((T) v);
            }
        }
        return kids.toArray((T[]) Array.newInstance(cls, kids.size()));
    }

    /** @return this component's path from its station, e.g. "slot:/Services/X" */
    public String getSlotPath() {
        StringBuilder path = new StringBuilder();
        for (BComplex c = this; c != null && !(c instanceof BStation); c = c.getParent()) {
            path.insert(0, "/" + c.getName());
        }
        return "slot:" + (path.length() == 0 ? "/" : path.toString());
    }

    /** @return the station above this component, or null */
    BStation getStation() {
        BComplex c = this;
        while (c != null && !(c instanceof BStation)) c = c.getParent();
        return (BStation) c;
    }

    // ---- life cycle and actions ----

    /** Called when the component starts: its station starts, or it is added to a running parent. */
    public void started() throws Exception {
    }

    /** Called when the component stops. */
    public void stopped() throws Exception {
    }

    /** Called after a property of a running component was set. */
    public void changed(Property prop, Context cx) {
    }

    /** Starts this component, then its children (parent first). */
    void start() {
        running = true;
        try {
            Sys.inStation(getStation(), () -> { started(); return null; });
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "started() failed for " + getSlotPath(), e);
        }
        for (BComponent kid : getChildComponents()) kid.start();
    }

    /** Stops the children, then this component. */
    void stop() {
        for (BComponent kid : getChildComponents()) kid.stop();
        try {
            Sys.inStation(getStation(), () -> { stopped(); return null; });
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "stopped() failed for " + getSlotPath(), e);
        }
        running = false;
    }

    /** Invokes an action: calls {@code do<Action>()} with the component's station current. */
    public Object invoke(Action action, Object arg, Context cx) {
        String n = action.getName();
        String method = "do" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
        try {
            return Sys.inStation(getStation(), () -> getClass().getMethod(method).invoke(this));
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot invoke " + n, e);
        }
    }

    @Override
    public String toString() {
        return getType().getTypeName() + " " + getSlotPath();
    }
}
