// Stand-in for the surrounding server's persistence framework (UniqueValueHolder): a generated key value.
// Here a new row takes its generated key when it is made (see Row), so the key is a plain Long.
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
