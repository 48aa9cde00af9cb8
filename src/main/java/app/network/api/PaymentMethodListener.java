/*
 * Delivers one loaded payment method, wrapped in AGItem rather than bare.
 */
package app.network.api;

import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.PaymentMethod;

public interface PaymentMethodListener {
    void onPaymentMethodLoaded(AGItem<PaymentMethod> item);
}
