package app.network.api;

/**
 * Tells the payment method list that the method with this id was removed or renamed.
 */
public interface MessageListener {
        void onPaymentMethodRemoved(String id);
        void onNicknameChanged(String id, String nickname);
    }
