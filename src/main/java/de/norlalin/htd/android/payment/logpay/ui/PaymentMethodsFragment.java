/*
 * Lists payment methods in one of two modes, which onCreate picks. In "add" mode it lists every
 * fetched method except coupons, and it lets the user open one or add a new one. In "edit" mode it
 * shows the single method passed in the arguments and offers removal and, for PREPAY methods, a
 * refill. Each request is built with this fragment as its session and launched through
 * RequestLauncher. Replies come back through onResult, keyed by process name, which reads the
 * reply data and the error text from ProcessDataHandler.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.payment.PaymentMethod;
import de.norlalin.htd.android.payment.PaymentMethodsResponse;
import de.norlalin.htd.android.payment.logpay.PaymentAdapter;

import java.util.ArrayList;

public class PaymentMethodsFragment extends BaseFragment implements DownloadCallback {

    /**
     * Set only in edit mode from the "payment" argument and null in add mode. deletePaymentMethod
     * and the edit branch of onCreateView read it, and both run only in edit mode.
     */
    public PaymentMethod payment;
    /**
     * Either "add" or "edit". onCreate sets it before onCreateView reads it, and the action button
     * checks it again through getMode at click time.
     */
    public String mode;

    /**
     * Bound in onCreateView. showPaymentMethods needs it, so a fetch reply must not arrive before
     * the view exists.
     */
    public ListView paymentList;

    /**
     * Navigates to the given fragment. attachNewFragment below does the same navigateTo call.
     */
    public static void attachFragment(PaymentMethodsFragment paymentMethodsFragment, Fragment fragment) {
        paymentMethodsFragment.navigateTo(fragment);
    }

    public static void attachNewFragment(PaymentMethodsFragment paymentMethodsFragment, Fragment fragment) {
        paymentMethodsFragment.navigateTo(fragment);
    }

    public static SystemListener getHostActivity(PaymentMethodsFragment paymentMethodsFragment) {
        return paymentMethodsFragment.getSystemListener();
    }

    /**
     * onResult handles the reply under "web.FetchPaymentMethodsUnifiedProcess" and fills the list
     * from ProcessDataHandler.
     */
    public final void fetchPaymentMethods() {

        NetworkRequest request = ProcessRequestFactory.fetchPaymentMethodsUnified(PaymentMethodsFragment.this).build();
        RequestLauncher.launch(request);
    }

    /**
     * Builds an XML payload holding the method id. PayPal methods also get a mode tag: 1 for type
     * PAYPALPEXPRESS and 2 for any other PayPal type. For example, id 7 of a non-express PayPal
     * method gives "<paymentMethodId>7</paymentMethodId><mode>2</mode>". The stored PIN goes along
     * as client id.
     */
    void deletePaymentMethod() {

        String pin = CredentialStore.getStoredPin();

        String payload = "<paymentMethodId>" + payment.getId() + "</paymentMethodId>";

        if (payment.getPaymentSystem().equals("PAYPAL")) {

            String extra;
            if (payment.getType().equals("PAYPALPEXPRESS"))
                extra = "1";
            else
                extra = "2";

            payload += "<mode>" + extra + "</mode>";
        }

        NetworkRequest request =
                new NetworkRequest.NetworkRequestBuilder().setSession(PaymentMethodsFragment.this)
                        .setProcessName("web.DeletePaymentMethodUnifiedProcess").setPayload(payload)
                        .setClientId(pin).build();
        // onResult shows a deletion dialog for this reply and goes back once that dialog is
        // dismissed.
        RequestLauncher.launch(request);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Edit mode needs the "payment" key that newInstance writes. With no arguments, or without
        // that key, the fragment lists methods in add mode and payment stays null.
        if (getArguments() != null && getArguments().containsKey("payment")) {

            mode = "edit";
            payment = (PaymentMethod) getArguments().getSerializable("payment");
        } else {
            mode = "add";
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_payment_methods, container, false);

        Button actionBtn = (Button) view.findViewById(R.id.button_action);

        Button refillBtn = (Button) view.findViewById(R.id.button_refill);

        paymentList = (ListView) view.findViewById(R.id.payment_list);


        if (mode.equals("add")) {

            actionBtn.setText(R.string.lbl_add_payment_method);

            // Tapping a listed method opens a new instance of this fragment in edit mode for that
            // method.
            paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PaymentMethod paymentMethod = (PaymentMethod) parent.getItemAtPosition(position);

                    // MHP-type methods never open the edit screen; tapping one only shows a delete
                    // info dialog.
                    if (paymentMethod.getType().equals("MHP")) {
                        InfoDialogs.showDeleteInfo(getContext());
                        return;
                    }

                    attachFragment(PaymentMethodsFragment.this,
                            PaymentMethodsFragment.newInstance(paymentMethod));
                }
            });


            // The list stays unset until the fetch reply reaches onResult.
            fetchPaymentMethods();

        } else {

            // In edit mode the action removes the method. A PREPAY method with a positive balance
            // gets its action button disabled, so it cannot be removed, and PREPAY methods also
            // show the refill button.
            actionBtn.setEnabled(true);

            if (payment.getType().equals("PREPAY")) {
                refillBtn.setVisibility(View.VISIBLE);

                if (payment.hasPositiveBalance()) {
                    actionBtn.setEnabled(false);
                }
            }

            actionBtn.setText(R.string.lbl_remove_payment_method);

            // Wraps the single method in a list so that it goes through the same adapter path as
            // add mode.
            ArrayList<PaymentMethod> paymentMethodArrayList = new ArrayList<>();
            paymentMethodArrayList.add(payment);

            showPaymentMethods(paymentMethodArrayList);
        }

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getMode(PaymentMethodsFragment.this).equals("add")) {

                    PaymentMethodsResponse response =
                            ProcessDataHandler.getPaymentMethods();

                    // If the last stored methods response reports hasRequiredPaymentTypes, a
                    // payment limit error is shown instead of the add screen. If no response is
                    // stored yet (null), the add screen opens.
                    if (response != null && response.hasRequiredPaymentTypes()) {
                        ErrorDialogs.showPaymentLimit(getActivity());
                    } else {
                        attachNewFragment(PaymentMethodsFragment.this, new AddPaymentFragment());
                    }
                } else {

                    // Deletion runs only from the onDismiss callback of the confirm dialog.
                    InfoDialogs.showDeleteConfirm(getContext(), new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            deletePaymentMethod();
                        }
                    });
                }
            }
        });


        // Refill starts a PREPAY add process. onResult opens the redirect URL from that reply in a
        // payment web view.
        refillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pin = CredentialStore.getStoredPin();

                NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                        .setSession(PaymentMethodsFragment.this).setProcessName(
                                "web.AddPaymentMethodUnifiedProcess").setPayload(
                                "<logpayPaymentMethod>PREPAY</logpayPaymentMethod>")
                        .setClientId(pin).build();
                RequestLauncher.launch(request);
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the header title on every resume.
        setHeaderTitle(getString(R.string.item_payment_methods));
    }

    public static String getMode(PaymentMethodsFragment paymentMethodsFragment) {
        return paymentMethodsFragment.mode;
    }

    public static PaymentMethod getPayment(PaymentMethodsFragment paymentMethodsFragment) {
        return paymentMethodsFragment.payment;
    }

    /**
     * Stores the method under the same "payment" key that onCreate checks, so the new fragment
     * starts in edit mode.
     */
    public static PaymentMethodsFragment newInstance(PaymentMethod paymentMethod) {

        Bundle args = new Bundle();
        args.putSerializable("payment", paymentMethod);

        PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public String getScreenName() {
        return "PaymentMethodsFragment";
    }


    /**
     * When the list has at least one method and a known KVP region is active, a help message
     * dialog tagged "payments_hint" is created. The adapter is replaced in every case, so an empty
     * list leaves the view empty.
     */
    public final void showPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {

        if (paymentMethods.size() > 0 && KvpRegion.isActiveKnownKvp()) {

            final String msgText = getString(R.string.msg_info_change_payment_data);
            MessageDialogs.createMessageDialog(getContext(), getString(R.string.menu_Hilfe), msgText,
                    "payments_hint");
        }

        paymentList.setAdapter(new PaymentAdapter(getContext(), paymentMethods));
    }

    @Override
    public void onResult(String processName) {

        // The error text is read before the process name is checked. Null or empty text counts as
        // success.
        String error = ProcessDataHandler.takeErrorText();

        if (TextUtils.isEmpty(error)) {

            if (processName.equals("web.FetchPaymentMethodsUnifiedProcess")) {

                PaymentMethodsResponse response = ProcessDataHandler.getPaymentMethods();
                // Coupons are left out of the list.
                showPaymentMethods(response.getPaymentMethodsExceptCoupon());

            } else if (processName.equals("web.DeletePaymentMethodUnifiedProcess")) {

                InfoDialogs.showPaymentDeleted(getContext(), new DefaultDialogListener() {
                    @Override
                    public void onDismiss() {
                        // Goes back through the host once the user dismisses the dialog; nothing
                        // happens if there is no host listener.
                        SystemListener listener = getHostActivity(PaymentMethodsFragment.this);

                        if (listener != null) {
                            listener.onBackPressed();
                        }
                    }
                });

            } else if (processName.equals("logpay.SelectFavoritePaymentMethodProcess")) {

                // re-fetch payment methods
                fetchPaymentMethods();

            } else if (processName.equals("web.AddPaymentMethodUnifiedProcess")) {

                // The redirect URL comes from the add reply stored in ProcessDataHandler.
                String url = ProcessDataHandler.getRedirectUrl();
                openFragment(PaymentWebViewFragment.createWithUrl(url), true);
            }

        } else {

            // Fetch errors show as a short toast. Errors from every other process open a dialog
            // with the error as title and the process name as sub message.
            if (processName.equals("web.FetchPaymentMethodsUnifiedProcess")) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            } else {
                ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity()).setSubMessage(processName).setTitle(error).build();
                ErrorDialogs.showError(model);
            }
        }
    }
}
