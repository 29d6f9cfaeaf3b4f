// Stand-in for the surrounding server's persistence framework (UniqueValueHolder): a generated key value.
// A new row holds its generated key in one until the values are generated or the row is written (see Row).
package com.adventnet.persistence.internal;

public class UniqueValueHolder {

    private final Object value;

    public UniqueValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
