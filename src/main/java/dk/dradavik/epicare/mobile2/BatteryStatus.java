package dk.dradavik.epicare.mobile2;

/* Battery status based on voltage level.
 * This is a crude estimation. */

public final class BatteryStatus {
    /**
     * These are raw 8-bit readings, highest first, and entry i pairs with mPercentageIndex[i]. For
     * example, 154 becomes 154*6.6/255, about 3.99 V.
     */
    private double[] mVoltageLimits = { 154, 152,  150, 147, 145, 144, 143, 142, 141, 140, 135, 0};
    private double[] mChargeVoltageLimits = { 157, 156,  155, 154, 153, 152, 149, 146, 144, 142, 137, 0};
  
    final int mPercentageIndex[] = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 5, 0};
    
    int act_state = 0;

    Boolean mCharging = false;

    boolean lowVoltage = false;

    public BatteryStatus () {
      for (int i = 0;i < mVoltageLimits.length; i++) {
          // Convert 8-bit readings to volts, with a full scale of 6.6V
          mVoltageLimits[i] = mVoltageLimits[i]*6.6/255.0;
          mChargeVoltageLimits[i] = mChargeVoltageLimits[i] * 6.6/255.0;
      }
    }

    public final boolean update_state(double new_voltage)
    {
        // State 0 means there has been no reading yet, so the first reading is taken as it is.
        if (act_state == 0) {
                act_state = find_best_index(new_voltage);
        } else {
            int tmp_state = find_best_index(new_voltage);

            // Only allow the state to move in the expected direction: towards
            // higher charge while charging, towards lower charge otherwise
            if (mCharging) {
                    if (tmp_state < act_state) {
                            act_state = tmp_state;
                    }
            } else {
                    if (tmp_state > act_state) {
                            act_state = tmp_state;
                    }
            }
        }
        /* Low voltage is state 8 and above (30 % or less) while not charging */
        if ((act_state >= 8) && (!mCharging)) {
            lowVoltage = true;
        }
        else {
            lowVoltage = false;
        }

        return lowVoltage;

    }

    /**
     * Returns state i+1 for the first limit reached, from 1 to 12, where state s means
     * mPercentageIndex[s-1]. For example, 3.70 V while not charging is below 143 (about 3.701 V)
     * and reaches 142 (about 3.675 V) at i=7, giving state 8, or 30 %.
     */
    private int find_best_index(double new_voltage) {
        for (int i = 0;i < mVoltageLimits.length; i++) {
             if (mCharging == false) {
                    if (new_voltage >= mVoltageLimits[i]) {
                            return i+1;
                    }
            } else {
                    /* Charging limits */
                    if (new_voltage >= mChargeVoltageLimits[i]) {
                            return i+1;
                    }
            }
    }
    return mVoltageLimits.length;
  }

}
