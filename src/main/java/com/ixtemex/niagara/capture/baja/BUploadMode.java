package com.ixtemex.niagara.capture.baja;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration for upload mode selection.
 * Controls whether packet capture data is sent directly to the upload server
 * or routed through a supervisor JACE.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("direct"),
    @Range("supervisor")
  }
)
public final class BUploadMode extends BFrozenEnum {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Ordinal Constants

  /**
   * Ordinal constant for "direct".
   */
  public static final int DIRECT = 0;

  /**
   * Ordinal constant for "supervisor".
   */
  public static final int SUPERVISOR = 1;

  //endregion Ordinal Constants

  //region Factory Singletons

  /**
   * Static singleton instance for direct.
   */
  public static final BUploadMode direct = new BUploadMode(DIRECT);

  /**
   * Static singleton instance for supervisor.
   */
  public static final BUploadMode supervisor = new BUploadMode(SUPERVISOR);

  //endregion Factory Singletons

  // Default value
  public static final BUploadMode DEFAULT = direct;

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /**
   * Type for this BUploadMode.
   */
  public static final Type TYPE = Sys.loadType(BUploadMode.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //region Constructor

  private BUploadMode(int ordinal) {
    // The constructor is private, so only the two singletons exist. Ordinals must follow the
    // @Range order.
    super(ordinal);
  }

  //endregion Constructor

  /**
   * Get the BUploadMode instance by ordinal.
   *
   * @param ordinal the integer enum ordinal
   * @return {@code BUploadMode}
   */
  public static BUploadMode make(int ordinal) {
    // Unknown ordinals fall back to direct rather than throwing, for example make(7) returns
    // direct, matching DEFAULT.
    switch (ordinal) {
      case DIRECT: return direct;
      case SUPERVISOR: return supervisor;
      default: return direct;
    }
  }

  /**
   * Check if this is direct upload mode.
   *
   * @return true if (ordinal == DIRECT)
   */
  public boolean isDirect() { return getOrdinal() == DIRECT; }

  /**
   * Check if this is supervisor upload mode.
   *
   * @return true if (ordinal == SUPERVISOR)
   */
  public boolean isSupervisor() { return getOrdinal() == SUPERVISOR; }
}
