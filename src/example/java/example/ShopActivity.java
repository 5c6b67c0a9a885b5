/*
 * Builds a checkout screen with a cancel button above an empty container, then starts a payment
 * process that shows its page in that container. The activity acts as the process's resource
 * provider and as its state listener. onCreate creates and starts the process, and the button
 * later cancels it.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.android.DisplayContext;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.IResourceProvider;
import ch.datatrans.payment.android.PaymentProcessAndroid;

/**
 * A merchant's checkout screen: the payment page shows in its container, and its own button cancels the payment.
 */
public class ShopActivity extends Activity implements IResourceProvider, IPaymentProcessStateListener {
    FrameLayout paymentContainer;
    Button cancelButton;
    PaymentProcessAndroid process;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        cancelButton = new Button(this);
        cancelButton.setText("Cancel payment");
        // The listener reads the process field when it is clicked, and that field is set further
        // down in onCreate, so a click always finds a process.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                process.cancel();
            }
        });
        paymentContainer = new FrameLayout(this);
        layout.addView(cancelButton);
        layout.addView(paymentContainer);
        setContentView(layout);

        // The process sends the reference, amount and currency as given, with the amount turned
        // into text, so 2500 goes out as "2500".
        Payment payment = new Payment("1000001", "order-42", "CHF", 2500, "en", null);
        process = new PaymentProcessAndroid(new DisplayContext(this, paymentContainer), payment,
                PaymentMethod.createMethods(PaymentMethodType.VISA, PaymentMethodType.TWINT));
        // The listener is added before start(), so it also hears the first state change.
        process.addStateListener(this);
        process.start();
    }

    @Override
    public String getNWIndicatorMessageText(Context context) {
        return "Connecting to the payment page...";
    }

    @Override
    public void paymentProcessStateChanged(PaymentProcessAndroid process) {
        System.out.println("payment state: " + process.getState());
    }
}
