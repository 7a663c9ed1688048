/*
 * Stand-in for the Niagara framework (host side), written for this module's calls only.
 * It is not the framework: the real one is supplied by the station that loads the module.
 */
package javax.baja.sys;

import javax.baja.nre.annotations.NiagaraEnum;

/** An enumeration with a fixed range; tags come from the class's {@code @NiagaraEnum} ranges. */
public abstract class BFrozenEnum extends BObject {
    private final int ordinal;

    protected BFrozenEnum(int ordinal) {
        this.ordinal = ordinal;
    }

    /** @return the ordinal */
    public int getOrdinal() {
        return ordinal;
    }

    /** @return the tag of this ordinal, e.g. "json" */
    public String getTag() {
        NiagaraEnum range = getClass().getAnnotation(NiagaraEnum.class);
        return range == null ? String.valueOf(ordinal) : range.range()[ordinal].value();
    }

    @Override
    public String toString() {
        return getTag();
    }
}
