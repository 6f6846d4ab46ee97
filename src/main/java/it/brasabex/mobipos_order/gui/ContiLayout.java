/*
 * Builds the tile for one table bill. It is a vertical layout whose background is a selector
 * drawable tinted with the colour for the bill's status, with a bold header showing the bill
 * number or description and a centred inner layout below it. For the statuses that mean a bill is
 * in progress, the inner layout gets an HTML block with covers, total and turn, plus a running
 * chronometer counting from the opening time. The bill number is set as the view tag.
 */
package it.brasabex.mobipos_order.gui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.tavoli.ContoTavolo;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;

public class ContiLayout extends LinearLayout {
    public ContiLayout(Context context, ContoTavolo conto, int textSize, ViewGroup.LayoutParams params, boolean turnoComanda, int widthTable) {
        super(context);
        // The database is consulted only for the turn lookup, when turnoComanda is false.
        DBHandler dbHandler = DBHandler.getInstance(context);
        setLayoutParams(params);
        setOrientation(VERTICAL);
        // Bottom Layout
        LinearLayout insideLayout = new LinearLayout(context);
        LayoutParams insideLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        insideLayout.setOrientation(VERTICAL);
        insideLayout.setGravity(Gravity.CENTER);
        insideLayout.setLayoutParams(insideLayoutParams);
        // Background
        Drawable drawable = ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.cal_button_no_radius_selector,
                context.getTheme());
        // mutate gives this view its own copy of the drawable state, so the colour filter does not
        // tint other views that load the same resource.
        drawable = drawable.mutate();
        drawable.setColorFilter(
                ContextCompat.getColor(context, TavoloLayout.translateTableStatusColor(conto.getStato())),
                PorterDuff.Mode.OVERLAY);
        setBackground(drawable);
        // Numero
        RelativeLayout.LayoutParams numeroParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        numeroParams.addRule(RelativeLayout.ALIGN_LEFT);
        numeroParams.addRule(RelativeLayout.ALIGN_RIGHT);
        numeroParams.addRule(RelativeLayout.ALIGN_TOP);
        numeroParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        AppCompatTextView apertura = new AppCompatTextView(context);
        apertura.setMaxLines(1);
        apertura.setPadding(1, 0, 1, 0);
        apertura.setTextSize(textSize);
        apertura.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        apertura.setTypeface(apertura.getTypeface(), Typeface.BOLD);
        apertura.setLayoutParams(numeroParams);
        apertura.setBackgroundColor(ContextCompat.getColor(context, R.color.tran));
        apertura.setGravity(Gravity.CENTER);
        apertura.setTextColor(ContextCompat.getColor(context, R.color.WhiteSmoke));
        // Text is the bill number when the description is empty. Otherwise it is the description.
        if (conto.getDescrizione().isEmpty()) {
            apertura.setText(context.getString(R.string.contoRow, conto.getConto()));
        } else {
            apertura.setText(conto.getDescrizione());
        }
        setTag(conto.getConto());
        addView(apertura);
        // The header is added before the inner layout, so it sits above it.
        addView(insideLayout);
        // Only these five statuses get the detail block; a bill with any other status shows just
        // the header.
        if (conto.getStato() == Tavolo.TB_OCCUPATO || conto.getStato() == Tavolo.TB_USCITA || conto.getStato() == Tavolo.TB_OCCUPATO_NON_TRASMESSO || conto.getStato() == Tavolo.TB_CONTO || conto.getStato() == Tavolo.TB_PRECONTO) {
            LayoutParams timeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // If the opening time fails to parse, time stays 0 and the chronometer is not created.
            // The parse failure is logged.
            long time = 0;
            try {
                time = DateController.getInternationalPattern().parse(conto.getTimeApertura()).getTime();
            } catch (ParseException e) {
                DebugLogger.getInstance().writeException(e);
            }
            AppCompatTextView aperturaTime = new AppCompatTextView(context);
            aperturaTime.setPadding(1, 2, 1, 2);
            aperturaTime.setTextSize(textSize);
            aperturaTime.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            aperturaTime.setTypeface(aperturaTime.getTypeface(), Typeface.BOLD);
            aperturaTime.setLayoutParams(timeParams);
            aperturaTime.setGravity(Gravity.CENTER);
            aperturaTime.setTextColor(ContextCompat.getColor(context, R.color.WhiteSmoke));
            StringBuilder builder = new StringBuilder();
            // Covers and total each get a line only when they are positive, each ending with a
            // line break; for example, 4 covers give the line "C: 4".
            if (conto.getCoperti() > 0) {
                builder.append("<font color=\"#F5F5F5\" weight=\"bold\">C: <b>").append(conto.getCoperti()).append("</b></font><br>");
            }
            if (conto.getTotale() > 0) {
                builder.append("<font color=\"#F5F5F5\" weight=\"bold\"><b>").append(Utils.decimalFormat(conto.getTotale())).append(" €</b></font><br>");
            }
            // With turnoComanda the turn comes from the bill itself. Otherwise it is looked up in the
            // database by table and bill number.
            int currentTurno = turnoComanda ? conto.getCurrentTurno() : dbHandler.getCurrentTurnoByTavoloAndSalaAndNConto(conto.getIdTavolo(), conto.getConto());
            // The turn line appears when the bill has more than one turn, or when the current turn
            // is 0.
            if (conto.getNumTurni() > 1 || currentTurno == 0) {
                // The shown turn is at least 0 with turnoComanda and at least 1 without it. For example
                // turn 0 of 3 shows "1/3" in the newer mode.
                currentTurno = Math.max(currentTurno, turnoComanda ? 0 : 1);
                builder.append("<font color=\"#F5F5F5\">").append(context.getString(R.string.Turni)).append(" </font>").append("<font color=\"#F5F5F5\" weight=\"bold\"><b>").append(currentTurno).append("/").append(conto.getNumTurni()).append("</b></font>");
            }
            // If none of the three lines was added, the text view is left out, so the inner layout
            // holds only the chronometer or nothing at all.
            if (!StringUtils.isEmpty(builder)) {
                aperturaTime.setText(MobiOrderApp.traduceSpannedByVersion(builder.toString()));
                insideLayout.addView(aperturaTime);
            }
            // Tempo trascorso dall'apertura
            if (time != 0) {
                Chronometer chronometer = new Chronometer(context);
                // Chronometer counts against SystemClock.elapsedRealtime, so the wall-clock
                // opening time is shifted by the gap between the two clocks. For example, a bill
                // opened 90 seconds ago gets a base 90 seconds before the current elapsed time,
                // and the display starts at 01:30.
                chronometer.setBase(time - (System.currentTimeMillis() - SystemClock.elapsedRealtime()));
                chronometer.setPadding(3, 0, 3, 0);
                chronometer.setTextSize(textSize);
                chronometer.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                chronometer.setTypeface(chronometer.getTypeface(), Typeface.BOLD);
                chronometer.setLayoutParams(timeParams);
                chronometer.setGravity(Gravity.CENTER);
                chronometer.setTextColor(ContextCompat.getColor(context, R.color.selectedRow));
                chronometer.start();
                insideLayout.addView(chronometer);
            }
        }
    }
}
