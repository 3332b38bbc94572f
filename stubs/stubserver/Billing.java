// Stands in for the Alipay and WeChat billing services that the app's server asks whether a
// payment went through. It answers unpaid; only a test's own call to setPaid makes it answer paid.
package stubserver;

public final class Billing {
    private static volatile boolean paid;

    private Billing() {
    }

    /** For tests only: makes every later payment answer paid (true) or unpaid (false). */
    public static void setPaid(boolean p) {
        paid = p;
    }

    /** Whether amount over channel ("ali" or "wechat") for ref was paid. */
    public static boolean pay(String channel, String ref, double amount) {
        System.out.println("[billing " + channel + "] " + ref + " " + amount + " -> " + (paid ? "paid" : "unpaid"));
        return paid;
    }
}
