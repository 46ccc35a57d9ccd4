package standin;

import android.content.Context;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: a
 * purchase fails and the app is not bought. Only a test's own call to setPurchased changes that.
 */
public class Billing {
    private static boolean sPurchased = false;

    public static boolean isPurchased(Context context) {
        return sPurchased;
    }

    public static boolean purchase(Context context) {
        return sPurchased;
    }

    public static void setPurchased(boolean purchased) {
        sPurchased = purchased;
    }
}
