/*
 * Frame layout for a ticket purchase screen. It shows a ticket's header and parameters, price,
 * validity and tariff note, a favourite button, an edit button, and a list of direct payment
 * methods, and it delegates the buy area to a BuyWithPaymentMethodView. onInflated caches the
 * child views, so every other method depends on it having run first. buildParameterText turns
 * Ticket2.toParamMap into parameter rows and falls back to the ticket's toString text on any
 * exception. Favourite and edit clicks, and the clicks passed on to the buy area through
 * setClickListener, all go to one PositionListener; the two buttons report positions 1 and 9.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.pauswahl.produktready.ProductReadyOptions;
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView;
import de.norlalin.htd.android.lib.produktready.BuyButtonStateListener;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;

import java.util.ArrayList;
import java.util.HashMap;

public class ProduktReadyView extends InflatedFrameLayout implements View.OnClickListener {

    /**
     * Receives position 1 for the favourite button and 9 for the edit button; while null, those
     * clicks are ignored.
     */
    public PositionListener clickListener;

    //Labels
    public TextView priceText;
    public TextView validFromText;
    public TextView tariffNote;
    public TextView identText;
    public TextView ticketHeader;
    public TextView ticketParams;
    public TextView feeExplanation;

    public BuyWithPaymentMethodView buyWithPaymentMethodView;

    public NestedScrollView scrollView;
    public ImageView favoriteButton;

    /**
     * onInflated sets this to the same object as buyWithPaymentMethodView. All setBuyButtonState
     * overloads go through this field, while disableBuyButtonTemporarily uses the view field.
     */
    public BuyButtonStateListener buyWithPaymentMethodListener;

    public View vfdButton;

    public RecyclerView directPaymentList;

    public ProduktReadyView(@NonNull Context context) {
        super(context);
    }

    public ProduktReadyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProduktReadyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_produkt_ready;
    }

    @Override
    public void onInflated(View inflatedView, @Nullable AttributeSet attrs) {
        ticketHeader = inflatedView.findViewById(R.id.tvTicketHeader);
        ticketParams = inflatedView.findViewById(R.id.tvTicketParams);
        scrollView = inflatedView.findViewById(R.id.sv_product_ready_screen);
        buyWithPaymentMethodView = inflatedView.findViewById(R.id.buy_with_payment_method);
        buyWithPaymentMethodListener = buyWithPaymentMethodView;

        vfdButton = inflatedView.findViewById(R.id.btn_edit_vfd);
        // The edit button is wired here; the favourite button gets this listener only in
        // setValidFromAndNote.
        vfdButton.setOnClickListener(this);

        favoriteButton = inflatedView.findViewById(R.id.btn_als_favorit);
        priceText = inflatedView.findViewById(R.id.preis);
        identText = inflatedView.findViewById(R.id.tv_ident);
        validFromText = inflatedView.findViewById(R.id.gueltigAb);
        feeExplanation = inflatedView.findViewById(R.id.fee_expl);
        tariffNote = inflatedView.findViewById(R.id.tarifhinweis);

        TextView ticketParamsHeader = inflatedView.findViewById(R.id.ticket_params_header);
        ThemeStyler.applyTextColor(getContext(), ticketParamsHeader);

        LinearLayout ticketHeaderContainer = inflatedView.findViewById(R.id.ticket_header_container);
        ThemeStyler.setButtonBackground(getContext(), ticketHeaderContainer);

        directPaymentList = findViewById(R.id.direct_payment_list);
        // Vertical list; its adapter is supplied later by setDirectPaymentMethodsList.
        directPaymentList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    public void setVisibilityFavoritBtn(Activity activity, ProductReadyOptions productreadyoptions) {

        // Only ever hides the button when the assortment is enabled. It never makes the button
        // visible again.
        if (productreadyoptions.isAssortmentEnabled(activity))
            favoriteButton.setVisibility(View.GONE);

    }

    public void setVisibilityVfdBtn(Ticket2 ticket) {

        // Visible only when KvpRegion reports an active known region, isKcm() and isVrs() are both
        // false, and the ticket's kind is not WSW_ABO; otherwise GONE.
        boolean isVisible = KvpRegion.isActiveKnownKvp() && !ticket.isKcm() && !ticket.isVrs() && (ticket.detectKind() != Ticket2.TicketKind.WSW_ABO);
        vfdButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setTicketHeader(String header) {
        ticketHeader.setText(header);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Attaches the touch listener to the inner scroll view instead of this layout, so it
        // receives the touches on the scrolling content.
        scrollView.setOnTouchListener(listener);
    }

    /**
     * The shorter overloads fill a missing text with null and a missing colour with -1, then
     * delegate to the three-argument form.
     */
    public void setBuyButtonState(int state) {
        setBuyButtonState(state, null, -1);
    }

    public void setBuyButtonState(int state, String text) {
        setBuyButtonState(state, text, -1);
    }

    public void setBuyButtonState(int state, @ColorInt int priceColor) {
        setBuyButtonState(state, null, priceColor);
    }

    /**
     * Does nothing when the buy listener is null, as it is before onInflated has run.
     */
    public void setBuyButtonState(int state, String buyButtonText, @ColorInt int priceColor) {
        BuyButtonStateListener listener = getBuyWithPaymentMethodListener();

        if (listener != null) {
            listener.setBuyButtonState(state, buyButtonText, priceColor);
        }
    }

    public void setBuyButtonState(int state, String buyButtonText, String priceString, @ColorInt int priceColor) {
        BuyButtonStateListener listener = getBuyWithPaymentMethodListener();
        if (listener != null) {
            listener.setBuyButtonState(state, buyButtonText, priceString, priceColor);
        }
    }

    public BuyButtonStateListener getBuyWithPaymentMethodListener() {
        return buyWithPaymentMethodListener;
    }

    public void setPrice(int priceDesign, String preis) {
        setPriceInfo(priceDesign, preis, null);
    }

    /**
     * priceDesign 1 shows the price in the alert colour with priceInfo shown below it. Any other
     * value uses the default colour and hides the explanation, ignoring priceInfo. setPrice passes
     * null priceInfo, so with design 1 the explanation view is shown empty.
     */
    public void setPriceInfo(int priceDesign, String preis, String priceInfo) {
        if (priceDesign == 1) {
            priceText.setText(preis);
            priceText.setTextColor(getResources().getColor(R.color.ticketCounterAlertColor));
            feeExplanation.setText(priceInfo);
            feeExplanation.setVisibility(View.VISIBLE);
        } else {
            priceText.setTextColor(getResources().getColor(R.color.ticketCounterDefaultColor));
            priceText.setText(preis);
            feeExplanation.setVisibility(View.GONE);
        }
    }


    /**
     * Also makes the tariff note visible again after hideTariffNote. This is the only place the
     * favourite button gets its click listener, so favourite clicks are ignored until it is
     * called.
     */
    public void setValidFromAndNote (String validFromNote, String note) {
        validFromText.setText(validFromNote);
        tariffNote.setText(note);
        tariffNote.setVisibility(View.VISIBLE);
        favoriteButton.setOnClickListener(this);
    }


    public void setDirectPaymentMethodsList(ArrayList<PaymentMethodType> directMethodsList,
                                            DirectPaymentMethodAdapter.OnPaymentClickListener listener) {
        // Sets a new adapter on each call, replacing the previous list.
        this.directPaymentList.setAdapter(new DirectPaymentMethodAdapter(directMethodsList, listener));
    }

    /**
     * Disables the buy button and posts its re-enabling 2000 ms later on the button's handler.
     * Each call posts its own re-enable, so with calls at 0 s and 1 s the button comes back at 2
     * s, after the first call's delay. Any exception is swallowed.
     */
    public void disableBuyButtonTemporarily() {
        try {
            // re-enable the buy button after two seconds
            buyWithPaymentMethodView.setBuyButtonEnabled(false);
            buyWithPaymentMethodView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProduktReadyView.this.buyWithPaymentMethodView.setBuyButtonEnabled(true);
                }
            }, 2000L);
        } catch (Exception e) {
            // nothing to do
        }
    }


    /**
     * Reads ticket2.toParamMap(), where each key is a parameter number and each value holds a
     * title at index 0 and a value at index 1. Parameter 2 becomes the header and the return
     * value; 5 and 1 fill tv_param_area; 7 or else 9 fill the start row; 8 and 11 fill the ziel
     * and route rows; 4 fills tv_param_komf; 10 fills identText; 3 fills the user rows.
     */
    public String buildParameterText(Ticket2 ticket2) {

        String ticketHeaderText = null;

        try {
            HashMap<Integer, String[]> params = ticket2.toParamMap();

            String temp = "";

            // Debug logging only, limited to keys 0 to 11.
            for (int paramIndex = 0; paramIndex < 12; paramIndex++) {
                if (params.containsKey(paramIndex)) {
                    LogHelper.debug("ProduktReady", params.get(paramIndex)[0] + ": " + params.get(paramIndex)[1] + " (param " + paramIndex + ")");
                }
            }

            // Parameter 2 must exist with at least two entries; otherwise the catch path runs and
            // the method returns null, because the header is still unset at this point.
            ticketHeaderText = params.get(2)[1];
            setTicketHeader(ticketHeaderText);

            TextView vArea = findViewById(R.id.tv_param_area);

            if (hasParameter(params, 5))
                temp = params.get(5)[1].trim() + " ";

            // A prefix containing "images" or "normal" is dropped, so for "normal " only parameter
            // 1's value is shown.
            if (temp.contains("images") || temp.contains("normal"))
                temp = "";

            vArea.setText(temp + (params.get(1) != null ? params.get(1)[1] : ""));

            TextView vStart = findViewById(R.id.tv_param_start);

            // The start row prefers parameter 7 over 9, and the whole row is hidden when neither
            // has a non-empty value; the title is the parameter's own name plus a colon.
            if (hasParameter(params, 7)) {
                ((TextView) findViewById(R.id.tv_param_start_title)).setText(params.get(7)[0] + ":");
                vStart.setText(params.get(7)[1]);
            } else if (hasParameter(params, 9)) {
                ((TextView) findViewById(R.id.tv_param_start_title)).setText(params.get(9)[0] + ":");
                vStart.setText(params.get(9)[1]);
            } else {
                findViewById(R.id.ll_param_start).setVisibility(View.GONE);
            }

            TextView vZiel = findViewById(R.id.tv_param_ziel);

            // The ziel and route rows follow the same pattern with parameters 8 and 11, without a
            // fallback parameter.
            if (hasParameter(params, 8)) {
                ((TextView) findViewById(R.id.tv_param_ziel_title)).setText(params.get(8)[0] + ":");
                vZiel.setText(params.get(8)[1]);
            } else {
                findViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            }

            TextView vRoute = findViewById(R.id.tv_param_route);

            if (hasParameter(params, 11)) {
                ((TextView) findViewById(R.id.tv_param_route_title)).setText(params.get(11)[0] + ":");
                vRoute.setText(params.get(11)[1]);
            } else {
                findViewById(R.id.ll_param_route).setVisibility(View.GONE);
            }

            // Parameter 4 sets only the text; this view has no separate title and is hidden when
            // the parameter is absent or empty.
            if (hasParameter(params, 4)) {
                ((TextView) findViewById(R.id.tv_param_komf)).setText(params.get(4)[1]);
            } else {
                findViewById(R.id.tv_param_komf).setVisibility(View.GONE);
            }

            // This method never hides identText, so an ident made visible earlier stays visible
            // when parameter 10 is missing.
            if (params.containsKey(10)) {
                String[] identdata = params.get(10);
                if (identdata != null && identdata.length > 1) {
                    identText.setText(identdata[1]);
                    identText.setVisibility(View.VISIBLE);
                }
            }

            // User classes: a single entry or several entries separated by ';', each split at '#'
            String value = params.get(3)[1];

            // Collapses runs of ';' by repeating the replace until nothing changes, for example
            // "a;;;;b" becomes "a;;b" and then "a;b".
            String valueOld = value;
            value = value.replace(";;", ";");

            while (value.compareTo(valueOld) != 0) {
                valueOld = value;
                value = value.replace(";;", ";");
            }

            // After collapsing, at most one leading and one trailing ';' can remain, so one
            // substring on each side is enough.
            if (value.startsWith(";"))
                value = value.substring(1);
            if (value.endsWith(";"))
                value = value.substring(0, value.length() - 1);

            // Slot counter for bindUserParameter, starting at slot 1; it advances for every
            // non-empty token, even when that token is not shown.
            int userNumCount = 1;

            // Several classes: the single-user row is hidden and each token fills the next of up
            // to six slots, and tokens past the sixth are ignored. For example "A#1;B#2" puts
            // "A:"/"1" in slot 1 and "B:"/"2" in slot 2.
            if (value.contains(";")) {
                findViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);

                String tokens[] = value.split(";");

                for (String sToken : tokens) {
                    if (sToken.length() == 0)
                        continue;

                    // Each token is expected in the form title#value, because bindUserParameter
                    // reads both parts.
                    String datatokens[] = sToken.split("#");
                    userNumCount = bindUserParameter(datatokens, userNumCount);
                }
            } else {
                // Single class: the multi-user block is hidden. "title#value" fills both views; a
                // bare word becomes the title and the value view is hidden, and the exact word
                // "Anzahl" hides the title as well.
                findViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);

                if (value.contains("#")) {
                    String[] datatokens = value.split("#");
                    ((TextView) findViewById(R.id.tv_param_1_user_title)).setText(datatokens[0]);
                    ((TextView) findViewById(R.id.tv_param_1_user)).setText(datatokens[1]);
                } else {
                    if (value.compareTo("Anzahl") == 0) {
                        findViewById(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        ((TextView) findViewById(R.id.tv_param_1_user_title)).setText(value);
                    }

                    findViewById(R.id.tv_param_1_user).setVisibility(View.GONE);
                }
            }
            return ticketHeaderText;
        } catch (Exception e) {
            // Fehler, Versuche auszugeben
            try {
                // Fallback: shows the ticket's toString text from its first line break onward,
                // with single spaces after commas, for example "a,b, c" becomes "a, b,  c" and
                // then "a, b, c". Without a line break, the text is shown unchanged.
                String s = ticket2.toString();
                int linePos = s.indexOf('\n');

                if (linePos >= 0) {
                    s = s.substring(linePos).trim();
                    s = s.replaceAll(",", ", ");
                    s = s.replaceAll(",[ ]{2}", ", ");
                }

                ticketParams.setVisibility(View.VISIBLE);
                ticketParams.setText(s);
            } catch (Exception f) {
                // ignore nested failure
            }

            // Every parameter row is hidden so that only the raw text remains. The returned header
            // is whatever was set before the failure, or null if reading parameter 2 failed.
            findViewById(R.id.tv_param_area).setVisibility(View.GONE);
            findViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
            findViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
            findViewById(R.id.tv_param_komf).setVisibility(View.GONE);
            findViewById(R.id.ll_param_start).setVisibility(View.GONE);
            findViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            findViewById(R.id.ll_param_route).setVisibility(View.GONE);

            return ticketHeaderText;
        }
    }

    /**
     * Reads the tag stored by setFavoritState and is true only for state 1; a tag that is not an
     * Integer would throw ClassCastException.
     */
    public boolean isFavorite() {
        Object tag = favoriteButton.getTag();
        return tag != null && ((Integer) tag) == 1;
    }

    /**
     * -1 hides the button, 0 shows the plain icon and 1 the selected icon; other values change
     * nothing visible. The state is always stored as the tag for isFavorite, and states 0 and 1 do
     * not make a hidden button visible again.
     */
    public void setFavoritState(int stateFav) {

        switch (stateFav) {
            case -1:
                this.favoriteButton.setVisibility(View.GONE);
                break;
            case 0:
                this.favoriteButton.setImageResource(R.drawable.ic_fav_light);
                break;
            case 1:
                this.favoriteButton.setImageResource(R.drawable.ic_fav_selected_light);
                break;
        }
        this.favoriteButton.setTag(stateFav);

    }


    /**
     * True when the key maps to a non-null array whose second entry is non-empty; an array with
     * fewer than two entries throws.
     */
    public final boolean hasParameter(HashMap<Integer, String[]> params, int num) {
        return params.containsKey(num) && params.get(num) != null && !TextUtils.isEmpty(params.get(num)[1]);
    }

    /**
     * Maps slot numbers 1 to 6 to their container, title and value views; for any other number the
     * ids stay 0 and nothing is shown. It always returns paramNumber + 1, so the caller's slot
     * advances even when a token with an empty title is skipped.
     */
    public final int bindUserParameter(String[] dataTokens,
                                       int paramNumber) {
        int containerId = 0;
        int titleViewId = 0;
        int valueViewId = 0;
        switch (paramNumber) {
            case 1:
                containerId = R.id.ll_param_user1;
                titleViewId = R.id.tv_param_user_1_title;
                valueViewId = R.id.tv_param_user_1;
                break;

            case 2:
                containerId = R.id.ll_param_user2;
                titleViewId = R.id.tv_param_user_2_title;
                valueViewId = R.id.tv_param_user_2;
                break;
            case 3:
                containerId = R.id.ll_param_user3;
                titleViewId = R.id.tv_param_user_3_title;
                valueViewId = R.id.tv_param_user_3;
                break;
            case 4:
                containerId = R.id.ll_param_user4;
                titleViewId = R.id.tv_param_user_4_title;
                valueViewId = R.id.tv_param_user_4;
                break;
            case 5:
                containerId = R.id.ll_param_user5;
                titleViewId = R.id.tv_param_user_5_title;
                valueViewId = R.id.tv_param_user_5;
                break;
            case 6:
                containerId = R.id.ll_param_user6;
                titleViewId = R.id.tv_param_user_6_title;
                valueViewId = R.id.tv_param_user_6;
                break;
        }

        if (containerId != 0 && dataTokens != null && dataTokens[0].length() != 0) {
            findViewById(containerId).setVisibility(View.VISIBLE);
            ((TextView) findViewById(titleViewId)).setText(dataTokens[0] + ":");
            ((TextView) findViewById(valueViewId)).setText(dataTokens[1]);
        }
        return paramNumber + 1;
    }

    /**
     * Also hands the listener to the buy area, so a single listener handles clicks from both.
     */
    public void setClickListener(PositionListener positionListener) {
        this.clickListener = positionListener;
        buyWithPaymentMethodView.setClickListener(positionListener);
    }

    /**
     * Handles only the favourite (1) and edit (9) ids; while no listener is set, clicks are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            if (v.getId() == R.id.btn_als_favorit) {
                this.clickListener.onPositionSelected(1);
            } else if (v.getId() == R.id.btn_edit_vfd) {
                this.clickListener.onPositionSelected(9);
            }
        }
    }

    /**
     * Clears the text as well as hiding the note; setValidFromAndNote shows it again.
     */
    public void hideTariffNote() {
        this.tariffNote.setText("");
        this.tariffNote.setVisibility(View.GONE);
    }
}
