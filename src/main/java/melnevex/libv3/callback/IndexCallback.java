package melnevex.libv3.callback;

/**
 * The airtime dialog's choice: selected = regular payment, changed = one-time payment; both pass
 * the payment method.
 */
public interface IndexCallback {
    void onIndexSelected(int index);

    void onIndexChanged(int index);
}
