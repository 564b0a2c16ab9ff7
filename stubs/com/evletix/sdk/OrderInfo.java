// Stand-in for the payment SDK (not the vendor's code): the order that a charge answers with.
package com.evletix.sdk;

public class OrderInfo {
    public final PaymentInfo payment;

    public OrderInfo(PaymentInfo payment) {
        this.payment = payment;
    }
}
