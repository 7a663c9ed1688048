package com.ixtemex.niagara.capture.core;

/**
 * BACnet object identifier of a captured message: the object type name (e.g. "analog-input",
 * as given by BvlcDecoder.objectTypeName) and the instance number.
 */
public final class BacnetObjectId {

    private final String type;
    private final int instance;

    public BacnetObjectId(String type, int instance) {
        this.type = type;
        this.instance = instance;
    }

    public String getType() {
        return type;
    }

    public int getInstance() {
        return instance;
    }
}
