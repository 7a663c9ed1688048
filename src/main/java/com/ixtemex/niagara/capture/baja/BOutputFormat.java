package com.ixtemex.niagara.capture.baja;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration for output format options.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("json"),
    @Range("hex")
  }
)
public final class BOutputFormat extends BFrozenEnum {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Ordinal Constants

  /**
   * Ordinal constant for "json".
   */
  public static final int JSON = 0;

  /**
   * Ordinal constant for "hex".
   */
  public static final int HEX = 1;

  //endregion Ordinal Constants

  //region Factory Singletons

  /**
   * Static singleton instance for json.
   */
  public static final BOutputFormat json = new BOutputFormat(JSON);

  /**
   * Static singleton instance for hex.
   */
  public static final BOutputFormat hex = new BOutputFormat(HEX);

  //endregion Factory Singletons

  // Default value
  public static final BOutputFormat DEFAULT = json;

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /**
   * Type for this BOutputFormat.
   */
  public static final Type TYPE = Sys.loadType(BOutputFormat.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //region Constructor

  private BOutputFormat(int ordinal) {
    // The constructor is private, so only the singletons exist and instances can be compared with
    // ==. Ordinals must follow the @Range order.
    super(ordinal);
  }

  //endregion Constructor

  /**
   * Get the BOutputFormat instance by ordinal.
   *
   * @param ordinal the integer enum ordinal
   * @return {@code BOutputFormat}
   */
  public static BOutputFormat make(int ordinal) {
    // Unknown ordinals fall back to json rather than throwing, for example make(5) returns json,
    // matching DEFAULT.
    switch (ordinal) {
      case JSON:
        return json;
      case HEX:
        return hex;
      default:
        return json;
    }
  }

  /**
   * Check if this is json format.
   *
   * @return true if (ordinal == JSON)
   */
  public boolean isJson() { return getOrdinal() == JSON; }

  /**
   * Check if this is hex format.
   *
   * @return true if (ordinal == HEX)
   */
  public boolean isHex() { return getOrdinal() == HEX; }
}
