package app.network.api;

public interface PaymentProgressListener {
    /**
     * value and max are long, so counts beyond int range still fit.
     */
    void onPaymentProgress(String title, String type, String message, long value, long max);
}
