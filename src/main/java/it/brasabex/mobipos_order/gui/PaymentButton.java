/*
 * Builds a payment tile that shows an icon, the payment method's description and an amount for one
 * payment form, and tracks its visual payment state. Each constructor stores the form and width,
 * and may set the view id; then setContentFormaPagamento dispatches on the form's runtime type.
 * Both branches call baseLayout to build the views, then pick an icon and a background. The amount
 * exists only as text in txtMoney. startPayment, successPayment, defaultPayment and resetPayment
 * swap the background and the success flag, and setEnabled reads that flag.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoAbstract;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.utilslibrary.Utils;

import org.apache.commons.lang3.StringUtils;

public class PaymentButton extends LinearLayout {
    /**
     * View ids that the FormaPagamentoOne branch switches on to pick an icon; any other id,
     * including the unset id, gets the custom payment icon.
     */
    public static final int ID_CONTANTI = 0;
    public static final int ID_CARTE = 1;
    public static final int ID_ASSEGNI = 2;
    public static final int ID_CREDITO = 3;
    public static final int ID_CREDITO_FATTURA = 4;
    public static final int ID_SATISPAY_ARGENTEA = 5;
    public static final int ID_PAYME = 6;

    /**
     * llMain holds the icon, name and amount; llEnabled lies over it in the same frame, and
     * setEnabled toggles its enabled state, which drives its selector background.
     */
    private LinearLayout llMain, llEnabled;
    private ImageView imageView;
    private TextView txtMoney;
    /**
     * getTipoFormaPagamento reads this field, while getDescrizioneForma reads the same object back
     * through the view tag.
     */
    private final FormaPagamentoAbstract formaPamento;
    /**
     * Tile width: baseLayout sizes the tile to this value minus 4.
     */
    private final int dimension;
    /**
     * Only stored and returned here; nothing in this class uses it for rounding.
     */
    private int typeArrotondamento;
    /**
     * Set true only by successPayment; setEnabled uses it to keep the overlay enabled after a
     * completed payment.
     */
    private boolean success;

    /**
     * setId must run before setContentFormaPagamento, because the FormaPagamentoOne branch
     * switches on getId(); the icon it picks is then replaced by imageRid.
     */
    public PaymentButton(Context context, int id, FormaPagamentoAbstract formaPamento, int imageRid, int size, View.OnClickListener onClickListener) {
        super(context);
        this.formaPamento = formaPamento;
        this.dimension = size;
        setId(id);
        setContentFormaPagamento(context, formaPamento);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), imageRid, context.getTheme()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setOnClickListener(onClickListener);
    }

    public PaymentButton(Context context, int id, FormaPagamentoAbstract formaPamento, int size, View.OnClickListener onClickListener) {
        super(context);
        this.formaPamento = formaPamento;
        this.dimension = size;
        setId(id);
        setContentFormaPagamento(context, formaPamento);
        setOnClickListener(onClickListener);
    }

    /**
     * No id is set, so getId() stays View.NO_ID and a FormaPagamentoOne form falls to the default
     * custom payment icon.
     */
    public PaymentButton(Context context, FormaPagamentoAbstract formaPamento, int size, View.OnClickListener onClickListener) {
        super(context);
        this.formaPamento = formaPamento;
        this.dimension = size;
        setContentFormaPagamento(context, formaPamento);
        setOnClickListener(onClickListener);
    }

    private void setContentFormaPagamento(Context context, FormaPagamentoAbstract formaPamento) {
        // FormaPagamentoTwo is tested first, so a form matching both types gets the secondary
        // layout; a form matching neither gets no views built.
        if (formaPamento instanceof FormaPagamentoTwo)
            setContentFormaPagamento(context, (FormaPagamentoTwo) formaPamento);
        else if (formaPamento instanceof FormaPagamentoOne)
            setContentFormaPagamento(context, (FormaPagamentoOne) formaPamento);
    }

    public int getTipoFormaPagamento() {
        return this.formaPamento.getTipo();
    }

    /**
     * Creates the views that the fields point to, so it must run before any use of imageView or
     * txtMoney; it is called from both content methods.
     */
    private void baseLayout(Context context, FormaPagamentoAbstract formaPamento) {
        LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(dimension - 4, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        FrameLayout frame = new FrameLayout(context);
        llMain = new LinearLayout(context);
        llEnabled = new LinearLayout(context);
        llMain.setOrientation(LinearLayout.VERTICAL);
        // Each 2 dp margin is converted to pixels, so the spacing between tiles scales with screen
        // density.
        paramsLinear.setMargins(Utils.DPItoInt(2, context), Utils.DPItoInt(2, context),
                Utils.DPItoInt(2, context), Utils.DPItoInt(2, context));
        setLayoutParams(paramsLinear);
        addView(frame);
        setGravity(Gravity.CENTER);
        paramsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLinear.weight = 1;
        frame.setLayoutParams(paramsLinear);
        frame.addView(llMain);
        // llEnabled is added after llMain, so it draws on top of the content.
        frame.addView(llEnabled);
        llMain.setGravity(Gravity.CENTER);

        imageView = new ImageView(context);
        // The 40 dp icon size becomes pixels; at density 2 this gives 80 px square.
        int sizeImage =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        paramsLinear = new LinearLayout.LayoutParams(sizeImage, sizeImage);
        paramsLinear.setMargins(0, Utils.DPItoInt(5, context), 0, 0);
        paramsLinear.weight = 0;
        imageView.setLayoutParams(paramsLinear);
        llMain.addView(imageView);

        TextView txtName = new TextView(context);
        // The name row has a fixed 35 dp height, so a long description is cut to that height.
        paramsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.DPItoInt(35, context));
        paramsLinear.weight = 0;
        txtName.setLayoutParams(paramsLinear);
        txtName.setText(formaPamento.getDescrizione());
        txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
        txtName.setTextSize(12);
        txtName.setGravity(Gravity.CENTER);
        txtName.setTextColor(Color.WHITE);
        llMain.addView(txtName);

        txtMoney = new TextView(context);
        paramsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLinear.weight = 0;
        txtMoney.setLayoutParams(paramsLinear);
        // The amount starts blank; isTextEmpty reports true until an amount is set.
        txtMoney.setText("");
        txtMoney.setGravity(Gravity.CENTER);
        txtMoney.setTextSize(16);
        txtMoney.setTypeface(null, Typeface.BOLD);
        txtMoney.setTextColor(Color.WHITE);
        llMain.addView(txtMoney);

        llEnabled.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.selector_back_disable, context.getTheme()));
    }

    private void setContentFormaPagamento(Context context, FormaPagamentoOne formaPagamento) {
        baseLayout(context, formaPagamento);
        int imageRID;

        switch (getId()) {
            case PaymentButton.ID_CONTANTI:
                imageRID = R.drawable.ic_cash;
                break;
            case PaymentButton.ID_CREDITO:
            case PaymentButton.ID_CREDITO_FATTURA:
                imageRID = R.drawable.ic_ticket;
                break;
            case PaymentButton.ID_ASSEGNI:
                imageRID = R.drawable.ic_paycheque;
                break;
            case PaymentButton.ID_CARTE:
                imageRID = R.drawable.ic_credit_card;
                break;
            case PaymentButton.ID_SATISPAY_ARGENTEA:
                imageRID = R.drawable.ic_satispay;
                break;
            case PaymentButton.ID_PAYME:
                imageRID = R.drawable.ic_payme;
                break;
            default:
                imageRID = R.drawable.ic_custom_payment;
                break;
        }

        // A Satispay form overrides whatever icon the id chose.
        if (formaPagamento.isSatispay())
            imageRID = R.drawable.ic_satispay;

        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), imageRID, context.getTheme()));
        imageView.setScaleType(ScaleType.FIT_CENTER);
        // The form is tagged on both the tile and the amount view; defaultPayment and resetPayment
        // test the tile's tag type to restore the matching background.
        txtMoney.setTag(formaPagamento);
        setTag(formaPagamento);
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_primary_payment_selector, context.getTheme()));
    }

    private void setContentFormaPagamento(Context context, FormaPagamentoTwo formaPagamento) {
        baseLayout(context, formaPagamento);

        if (formaPagamento.isSatispay())
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_satispay, context.getTheme()));
        else
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mypayments, context.getTheme()));

        imageView.setScaleType(ScaleType.FIT_CENTER);
        txtMoney.setTag(formaPagamento);
        setTag(formaPagamento);
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_secondary_payment_button, context.getTheme()));
    }

    public TextView getTextView() {
        return this.txtMoney;
    }

    /**
     * Parses the displayed text with Utils.zeroIfNullOrEmpty, so a round trip through
     * setMoney(double) depends on that helper reading what Utils.decimalFormat writes.
     */
    public double getMoney() {
        if (txtMoney != null)
            return Utils.zeroIfNullOrEmpty(txtMoney.getText().toString());

        return 0;
    }

    public void setMoney(double money) {
        if (txtMoney != null) {
            // Zero is shown as blank rather than as a formatted zero, so setMoney(0) makes
            // isTextEmpty true.
            if (0 != money)
                txtMoney.setText(Utils.decimalFormat(money));
            else
                txtMoney.setText("");
        }
    }

    /**
     * The string is shown as given, with no formatting.
     */
    public void setMoney(String stringMoney) {
        if (txtMoney != null)
            txtMoney.setText(stringMoney);
    }

    /**
     * Marks the tile as the payment in progress and clears success, so a later setEnabled(false)
     * also disables the overlay.
     */
    public void startPayment() {
        success = false;
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.accent_button_selector, getContext().getTheme()));
    }

    /**
     * With success true, setEnabled(false) still passes true to llEnabled: the tile stops being
     * clickable, but its overlay keeps the enabled look.
     */
    public void successPayment() {
        success = true;
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_success_payment_selector, getContext().getTheme()));
    }

    /**
     * Restores the initial background but keeps the amount; resetPayment does the same and also
     * clears the amount.
     */
    public void defaultPayment() {
        success = false;

        // A FormaPagamentoOne tag gets the primary background and any other tag the secondary one,
        // matching what construction set.
        if (getTag() instanceof FormaPagamentoOne)
            setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_primary_payment_selector, getContext().getTheme()));
        else
            setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_secondary_payment_button, getContext().getTheme()));
    }

    public void resetPayment() {
        success = false;
        txtMoney.setText("");

        if (getTag() instanceof FormaPagamentoOne)
            setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_primary_payment_selector, getContext().getTheme()));
        else
            setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_secondary_payment_button, getContext().getTheme()));
    }

    public boolean isTextEmpty() {
        return StringUtils.isEmpty(txtMoney.getText().toString());
    }

    public int getTypeArrotondamento() {
        return typeArrotondamento;
    }

    /**
     * Clickability follows b, while the overlay is enabled when b is true or the payment
     * succeeded; for example, success true and b false gives a non-clickable tile with an enabled
     * overlay.
     */
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        setClickable(b);
        llEnabled.setEnabled(b || success);
    }

    public void setTypeArrotondamento(int typeArrotondamento) {
        this.typeArrotondamento = typeArrotondamento;
    }

    /**
     * Casts the tag, which the content methods set to the payment form.
     */
    public String getDescrizioneForma() {
        return ((FormaPagamentoAbstract) getTag()).getDescrizione();
    }
}
