/*
 * Asks for a mobile number, checks only that it is not empty, and starts a RegisterTask with it
 * while a working dialog is shown. Either the keyboard's Next action or the button submits. The
 * task reports back through the TaskCallback methods. Success and failure pass the entered number
 * to the MerchantIdListener, which setPaymentHandler must have set before a result arrives.
 * Messages appear as an error dialog.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.task.RegisterTask;
import de.norlalin.htd.android.lib.task.TaskCallback;
import de.norlalin.htd.android.payment.logpay.MerchantIdListener;

public class CheckMobileNumberFragment extends BaseFragment implements TaskCallback {

    /**
     * Receives the outcome. This class never sets it itself, so the owner must call
     * setPaymentHandler.
     */
    private MerchantIdListener paymentHandler;

    private EditText mobileNumberEdit;
    private TextView numberErrorText;

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View result = inflater.inflate(R.layout.frag_check_mobilenumber, container, false);

        numberErrorText = result.findViewById(R.id.number_error);
        mobileNumberEdit = result.findViewById(R.id.htd_frag_request_pin_telefonnummer);
        mobileNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                // Only the Next action submits. Returning true marks it handled, so the default
                // focus move does not happen.
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    submitNumber();
                    return true;
                }
                return false;
            }
        });
        result.findViewById(R.id.htd_frag_request_pin_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                submitNumber();
            }
        });

        // The error text stays hidden until a submit finds the field empty.
        numberErrorText.setVisibility(View.GONE);

        return result;
    }

    private void submitNumber()
    {
        if (validateNumber())
        {
            // The number is sent exactly as typed, without trimming, and the task reports back to
            // this fragment.
            new RegisterTask(this, mobileNumberEdit.getText().toString(),
                    ProgressDialogs.createWorkingDialog(getContext())).execute();
        }
    }

    private boolean validateNumber()
    {
        boolean result = false;

        numberErrorText.setVisibility(View.GONE);
        // Only emptiness is checked, so a single space passes.
        if (mobileNumberEdit.getText().length() == 0)
        {
            numberErrorText.setVisibility(View.VISIBLE);
        }
        else
        {
            result = true;
        }

        return result;
    }

    @Override
    public String getScreenName()
    {
        return "CheckMobileNumber";
    }

    /**
     * @param paymentHandler the paymentHandler to set
     */
    public void setPaymentHandler(final MerchantIdListener paymentHandler)
    {
        this.paymentHandler = paymentHandler;
    }

    /**
     * @see de.norlalin.htd.android.lib.task.TaskCallback#onResult(java.lang.String)
     */
    @Override
    public void onResult(final String message)
    {
        // The field is read again when the result arrives, so the listener gets whatever the field
        // holds at that moment.
        paymentHandler.onSuccess(mobileNumberEdit.getText().toString());
    }

    /**
     * @see de.norlalin.htd.android.lib.task.TaskCallback#onFailure()
     */
    @Override
    public void onFailure()
    {
        paymentHandler.onFailure(mobileNumberEdit.getText().toString());
    }

    /**
     * @see de.norlalin.htd.android.lib.task.TaskCallback#onMessage(java.lang.String)
     */
    @Override
    public void onMessage(final String message)
    {
        ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setSubMessage("web.RegisterProzess").setTitle(message).build());
    }
}
