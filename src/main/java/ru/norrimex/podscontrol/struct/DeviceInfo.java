/*
 * Holds the last known charge of the left and right earbuds and the case, with UNKNOWN_CHARGE (-1)
 * marking a value not yet received. The no-argument constructor starts in the unknown state, and
 * update or the three-value constructor sets all three values and clears that state.
 */
package ru.norrimex.podscontrol.struct;

public class DeviceInfo {
    private int chargeOfLeft;
    private int chargeOfRight;
    private int chargeOfCase;
    private boolean isUnknown;

    public static int UNKNOWN_CHARGE = -1;

    public DeviceInfo() {
        chargeOfCase = UNKNOWN_CHARGE;
        chargeOfLeft = UNKNOWN_CHARGE;
        chargeOfRight = UNKNOWN_CHARGE;
        isUnknown = true;
    }
    public DeviceInfo(int chargeLeft, int chargeRight, int chargeCase) {
        update(chargeLeft, chargeRight, chargeCase);
    }

    public void update(int chargeLeft, int chargeRight, int chargeCase) {
        chargeOfLeft = chargeLeft;
        chargeOfRight = chargeRight;
        chargeOfCase = chargeCase;
        isUnknown = false;
    }

    public int getChargeOfLeft() {
        return chargeOfLeft;
    }

    public int getChargeOfRight() {
        return chargeOfRight;
    }

    public int getChargeOfCase() {
        return chargeOfCase;
    }

    /**
     * Always false while the state is unknown, so the first reading never counts as unchanged,
     * even when it is -1, -1, -1.
     */
    public boolean equals(int chargeLeft, int chargeRight, int chargeCase) {
        return !isUnknown && chargeLeft == chargeOfLeft && chargeRight == chargeOfRight && chargeCase == chargeOfCase;
    }
}
