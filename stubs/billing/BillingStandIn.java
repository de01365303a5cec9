package billing;

/**
 * Stand-in for the app store's billing service, which cannot be reached here. It answers that
 * nothing is purchased; only a test's own call may mark a product as paid.
 */
public class BillingStandIn {

    private static boolean paidForTest;

    public static boolean isPurchased(String product) {
        return paidForTest;
    }

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }
}
