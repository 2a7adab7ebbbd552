/*
 * Confirms either a subscription cancellation or, in change flow, the first step of changing the
 * subscription. A terms checkbox gates the action button. In cancel mode the button launches
 * "abo.CancelAboContractProcess" with this fragment as the session, and onResult gets the outcome.
 * On success a dialog shows the end date and returns to the menu when dismissed; on failure an
 * error dialog appears. In change flow no request is sent and the button opens AboStartFragment
 * instead. createInstance puts the ticket name and the flag in the arguments, and onCreate and
 * isChangeFlow read them back.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.TextParams;

import java.util.Calendar;

public class AboCancelFragment extends AboBaseFragment implements DownloadCallback {

    /**
     * Read from the arguments in onCreate and stays null when there are none. onViewCreated uses
     * it both as the displayed name and to choose the ticket image.
     */
    public String aboTicketName;

    /**
     * Always builds the cancel variant, with the change flag set to false.
     */
    public static AboCancelFragment createWithTicketName(String ticketName) {
        return createInstance(ticketName, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            aboTicketName = getArguments().getString("aboTicketName");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abo_cancel_subscription, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        int titleRes;
        // The header title is set again on every resume, so it always matches the flag in the
        // arguments.
        boolean changeFlow = isChangeFlow();

        if (changeFlow) {
            titleRes = R.string.lbl_terminate_change;
        } else {
            titleRes = R.string.lbl_abo_terminate;
        }
        setHeaderTitle(getString(titleRes));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean changeFlow = isChangeFlow();
        CheckBox checkBox = view.findViewById(R.id.cb_accept_agb);
        Button terminateButton = view.findViewById(R.id.btn_terminate);
        // The button starts with the checkbox's current state, and the listener below keeps the
        // two in step afterwards. The action therefore needs the terms to be accepted.
        terminateButton.setEnabled(checkBox.isChecked());
        terminateButton.setText(changeFlow ? R.string.lbl_abo_change : R.string.lbl_abo_terminate);
        ((TextView) view.findViewById(R.id.cancel_header)).setText(changeFlow ? R.string.lbl_terminate_change : R.string.title_subs_selected);
        ImageView ticketImage = view.findViewById(R.id.ticket_image);

        TextView ticketNameText = view.findViewById(R.id.ticket_name);

        // A name that fails StringUtils.isValid leaves both the name view and the image as the
        // layout defines them. The image is only replaced on an exact match of one of the four
        // names; any other valid name keeps the layout's image.
        if (StringUtils.isValid(aboTicketName)) {
            ticketNameText.setText(aboTicketName);

            if (aboTicketName.equals("Ticket1000") || aboTicketName.equals("Ticket1000 9")) {
                ticketImage.setImageResource(R.drawable.ic_ticket1000);
            } else if (aboTicketName.equals("Ticket2000") || aboTicketName.equals("Ticket2000 9")) {
                ticketImage.setImageResource(R.drawable.ic_ticket2000);
            }
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                terminateButton.setEnabled(checked);
            }
        });
        final BrandedTextView cancelText = view.findViewById(R.id.cancel_abo_text);
        // The clickable part of the message opens the terms URL through the navigator. The body
        // text switches between the change and cancel messages according to the flag.
        HtmlUtils.applyHighlight(cancelText,
                new TextParams.Builder()
                        .setTitle(getString(R.string.abo_wsw_agb_clickable_part))
                        .setSpannableText(getContext().getString(changeFlow ? R.string.msg_cancel_subs_change : R.string.msg_cancel_subs))
                        .setTextColor(ThemeStyler.getButtonColor(getContext()))
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String url) {
                                Navigator navigator = getNavigationListener();
                                if (navigator != null) {
                                    navigator.openUrl(getString(R.string.abo_wsw_agb_url));
                                }
                            }
                        })
                        .build());
        terminateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again when the button is clicked, not taken from the value
                // captured above.
                if (isChangeFlow()) {
                    openFragment(AboStartFragment.newInstance(true), true);
                } else {
                    // The cancel request has no payload. The stored PIN is sent as the client id,
                    // and the result comes back through onResult because this fragment is the
                    // session.
                    NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                            .setSession(AboCancelFragment.this)
                            .setProcessName("abo.CancelAboContractProcess")
                            .setClientId(CredentialStore.getStoredPin()).build();
                    RequestLauncher.launch(request);
                }
            }
        });
    }

    /**
     * Receives the tag of the finished process. The error text is taken from ProcessDataHandler,
     * and a blank text counts as success. The success message embeds getNextMonthEndDate. The
     * error dialog uses the error text as its title and the tag as its sub-message.
     */
    @Override
    public void onResult(String tag) {
        String error = ProcessDataHandler.takeErrorText();
        if (StringUtils.isBlank(error)) {
            InfoDialogs.showInfoWithAction(getContext(), getString(R.string.msg_abo_cancel_done, getNextMonthEndDate()), new DefaultDialogListener() {
                @Override
                public void onDismiss() {
                    navigateToSwitchFragments();
                }
            });
        } else {
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getContext())
                    .setSubMessage(tag)
                    .setTitle(error)
                    .build());
        }
    }

    /**
     * Takes the current moment, moves it one month ahead, then sets the day to that month's last
     * day. For example, 15 March gives 30 April. On 31 January the add clamps to the end of
     * February, and the day is then set to 28 or 29. The time of day is left unchanged, and
     * DateUtil.formatDate formats the result.
     */
    public final String getNextMonthEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return DateUtil.formatDate(calendar);
    }

    /**
     * The bundle keys must match those read in onCreate and isChangeFlow. A null ticket is stored
     * as is and later fails the isValid check.
     */
    public static AboCancelFragment createInstance(String ticket, boolean change) {
        Bundle args = new Bundle();
        args.putString("aboTicketName", ticket);
        args.putBoolean("changeFlow", change);
        AboCancelFragment cancelFragment = new AboCancelFragment();
        cancelFragment.setArguments(args);
        return cancelFragment;
    }

    @Override
    public String getScreenName() {
        return "AboCancelFragment";
    }
}
