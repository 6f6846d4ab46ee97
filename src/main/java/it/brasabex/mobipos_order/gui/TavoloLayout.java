/*
 * Renders one restaurant table as a tile in a table grid. The tile is a square RelativeLayout
 * inflated from a layout, with a title, a status badge and optional covers, total, last-operation
 * time, course counter, account counter, open-time chronometer and icons. The constructor sizes
 * the tile, binds the child views, then runs defaultView and setContentView; refresh repeats only
 * the last two with a new Tavolo. defaultView may replace the held Tavolo with the table it is
 * merged into, so every later step and the view tag use that table. The static translate methods
 * map a table status to a resource and need no instance.
 */
package it.brasabex.mobipos_order.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.tavoli.ContoTavolo;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.util.Date;

public class TavoloLayout extends RelativeLayout {
    private final DBHandler dbHandler;
    /**
     * Size passed to setTextSize, so it is in scaled pixels: 15 on tablets and 12 otherwise. The
     * status badge uses three less.
     */
    private final int textSize;
    private final boolean turniComanda;
    private final Cameriere cameriere;
    private final Sala sala;
    /**
     * Not final: refresh replaces it, and defaultView can swap it for the merge destination table.
     */
    private Tavolo tavolo;
    private AppCompatTextView txtTitle, txtCoperto, txtTotale, txtUltimaOP,
            txtTurni, txtConti, txtStato;
    private Chronometer chronometer;
    private ImageView imgPrenotazione, imgTurniToPrint, imgSlowTime;

    public TavoloLayout(Context context, Tavolo tavolo, DBHandler dbHandler, int maxSize, boolean turniComanda, Sala sala, Cameriere cameriere) {
        super(context);

        this.tavolo = tavolo;
        textSize = getResources().getBoolean(R.bool.isTablet) ? 15 : 12;
        this.dbHandler = dbHandler;
        this.turniComanda = turniComanda;
        this.cameriere = cameriere;
        this.sala = sala;
        updateContent(maxSize);
        // Order matters here: the layout must be inflated and the views bound before defaultView
        // and setContentView touch them.
        bindView();
        defaultView();
        setContentView();
    }

    /**
     * Reuses the bound views. defaultView first hides every optional element so values from the
     * previous table do not linger, then setContentView shows the ones that apply to the new
     * table.
     */
    public void refresh(Tavolo tavolo) {
        this.tavolo = tavolo;
        defaultView();
        setContentView();
    }

    private void updateContent(int maxSize) {
        // Makes the tile a maxSize by maxSize square centred in its TableRow cell, with a 3 px
        // margin on each side.
        TableRow.LayoutParams l = new TableRow.LayoutParams(maxSize, maxSize);
        l.setMargins(3, 3, 3, 3);
        l.gravity = Gravity.CENTER;
        setLayoutParams(l);
    }

    private void setContentView() {
        // A table split into several accounts shows only the occupied/total account counter.
        // Covers, total, times and courses appear only for a single-account table that is not
        // free, and they always read account 0.
        if (tavolo.getnConto() > 1) {
            String txt = numContiOccupati();
            if (!txt.isEmpty()) {
                txtConti.setTextSize(textSize);
                txtConti.setText(MobiOrderApp.traduceSpannedByVersion(txt));
                txtConti.setVisibility(View.VISIBLE);
            }
        } else if (tavolo.getStato() != Tavolo.TB_LIBERO) {
            // Each optional field needs both the waiter's and the room's visibility flag, and it
            // is shown only when its value is positive.
            if (cameriere.isVisSalaCoperti() && sala.isVisSalaCoperti()) {
                int cop = tavolo.getConti().get(0).getCoperti();
                if (cop > 0) {
                    txtCoperto.setTextSize(textSize);
                    txtCoperto.setText(MobiOrderApp.traduceSpannedByVersion("<font color=\"#F5F5F5\" weight=\"bold\">C: <b>" + cop + "</b></font>"));
                    txtCoperto.setVisibility(View.VISIBLE);
                }
            }

            if (cameriere.isVisSalaTotale() && sala.isVisSalaTotale()) {
                double tot = tavolo.getConti().get(0).getTotale();
                if (tot > 0) {
                    txtTotale.setTextSize(textSize);
                    txtTotale.setText(MobiOrderApp.traduceSpannedByVersion("<font color=\"#F5F5F5\" weight=\"bold\"><b>" + Utils.decimalFormat(tot) + " €</b></font>"));
                    txtTotale.setVisibility(View.VISIBLE);
                }
            }

            // A ParseException from either date skips the rest of this block. A bad last-operation
            // time therefore also hides the course counter and the chronometer.
            try {
                if (!tavolo.getConti().get(0).getTimeUltOp().isEmpty() && cameriere.isVisSalaUltimaOperazione()
                        && sala.isVisSalaUltimaOperazione()) {
                    txtUltimaOP.setTextSize(textSize);
                    Date date = DateController.getInternationalPattern()
                            .parse(tavolo.getConti().get(0).getTimeUltOp());
                    txtUltimaOP.setText(MobiOrderApp.traduceSpannedByVersion("<font color=\"#F5F5F5\">Ult. op.: </font><font color=\"#F5F5F5\" weight=\"bold\"><b>" + DateController.getInstance(getContext()).getCurrentPatternHourNoSec().format(date) + "</b></font>"));
                    txtUltimaOP.setVisibility(View.VISIBLE);
                }

                if (cameriere.isVisSalaTurni() && sala.isVisSalaTurni()) {
                    // The current course number comes from the database unless courses are tracked
                    // per order, in which case the selected account supplies it.
                    int numTurni = !turniComanda ? dbHandler
                                .getCurrentTurnoByTavoloAndSalaAndNConto(tavolo) : tavolo.getContoSelected().getCurrentTurno();

                    if (tavolo.getContoSelected().getNumTurni() > 1 || numTurni == 0) {
                        // The counter is shown when there is more than one course or none has
                        // started. Outside per-order mode at least course 1 is counted. For
                        // example, numTurni 0 with 3 courses gives 1/3, and the print icon appears
                        // because 1 differs from 3; at 3/3 the icon is hidden.
                        int turniEffettuati = Math.max(numTurni, turniComanda ? 0 : 1);
                        txtTurni.setText(MobiOrderApp.traduceSpannedByVersion("<font color=\"#F5F5F5\">" + getContext().getString(R.string.Turni) + " </font><font color=\"#F5F5F5\" weight=\"bold\"><b>" + turniEffettuati + "/" + tavolo.getContoSelected().getNumTurni() + "</b></font>"));
                        txtTurni.setVisibility(View.VISIBLE);
                        imgTurniToPrint.setVisibility(turniEffettuati != tavolo.getContoSelected().getNumTurni() ? View.VISIBLE : View.GONE);
                    }
                }

                if (cameriere.isVisSalaTimerApertura() && sala.isVisSalaTimerApertura()) {
                    if (!tavolo.getConti().get(0).getTimeApertura().isEmpty() &&
                            (tavolo.getStato() == Tavolo.TB_OCCUPATO || tavolo.getStato() == Tavolo.TB_CONTO || tavolo.getStato() == Tavolo.TB_PRECONTO)) {
                        Date date = DateController.getInternationalPattern()
                                .parse(tavolo.getConti().get(0).getTimeApertura());
                        long opDate = date.getTime();

                        if (opDate != 0) {
                            // The chronometer base uses the elapsedRealtime clock, so the
                            // wall-clock opening time is shifted by the gap between the two
                            // clocks. Wall time 1,000,000 ms and elapsedRealtime 200,000 ms give a
                            // gap of 800,000; an opening at 940,000 then gives base 140,000, which
                            // shows 60 s.
                            long elapsedMilliSecs = System.currentTimeMillis() - SystemClock.elapsedRealtime();

                            chronometer.setBase(opDate - elapsedMilliSecs);
                            chronometer.start();
                            chronometer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (ParseException e) {
                DebugLogger.getInstance().writeException(e);
            }
        }

        // The slow-time icon needs a positive threshold in minutes and a known last-operation
        // time. With slowTime 15 it appears once more than 900,000 ms have passed since that time;
        // an empty account list gives 0 and hides it.
        long opDate = !tavolo.getConti().isEmpty() ? tavolo.getConti().get(0).getLongTimeUltOp() : 0L;
        imgSlowTime.setVisibility(tavolo.getSlowTime() > 0 && opDate > 0 && System.currentTimeMillis() - opDate > (tavolo.getSlowTime() * 60000L) ? View.VISIBLE : View.GONE);
        imgPrenotazione.setVisibility(tavolo.currentBooking() > 0 ? View.VISIBLE : View.GONE);
        // Runs for every state, including free and multi-account tables, so the badge background
        // is reset on every refresh.
        txtStato.setBackground(ResourcesCompat.getDrawable(getResources(), translateTableStatus(tavolo.getStato()), getContext().getTheme()));
        txtStato.setTextSize(textSize - 3);

        // An exiting table starts the animation of its badge background.
        if (tavolo.getStato() == Tavolo.TB_USCITA) {
            ((AnimationDrawable) txtStato.getBackground()).start();
        } else if (tavolo.getStato() == Tavolo.TB_OCCUPATO_NON_TRASMESSO) {
            txtStato.setText(R.string.noTransmit);
        }
        // Only the not-transmitted state keeps a label; this clears any label left over from an
        // earlier refresh.
        if (tavolo.getStato() != Tavolo.TB_OCCUPATO_NON_TRASMESSO) {
            txtStato.setText("");
        }
    }

    /**
     * Counts accounts with a non-zero total or at least one cover, so two such accounts out of
     * four give 2/4. Returns an empty string when there is a single account.
     */
    private String numContiOccupati() {
        int count = 0;
        if (tavolo.getnConto() > 1) {
            for (ContoTavolo ct : tavolo.getConti()) {
                if (ct.getTotale() != 0 || ct.getCoperti() > 0)
                    count++;
            }

           return "<font color=\"#F5F5F5\">" + getContext().getString(R.string.Conti) + ": </font><font color=\"#F5F5F5\" weight=\"bold\"><b>" + count + "/" + tavolo.getnConto() + "</b></font>";
        } else
            return "";
    }

    /**
     * Recupero gli elementi della view
     */
    private void bindView() {
        ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.layout_tavolo, this, true);

        txtTitle = findViewById(R.id.title);
        txtTotale = findViewById(R.id.totale);
        txtCoperto = findViewById(R.id.coperti);
        txtUltimaOP = findViewById(R.id.ultimaOP);
        txtTurni = findViewById(R.id.turni);
        txtConti = findViewById(R.id.conti);
        chronometer = findViewById(R.id.chronometer);
        txtStato = findViewById(R.id.stato);
        imgPrenotazione = findViewById(R.id.imgPrenotazione);
        imgTurniToPrint = findViewById(R.id.imgTurniToPrint);
        imgSlowTime = findViewById(R.id.imgSlowTime);
    }

    /**
     * Resolves merged tables. When this table points to a destination, the destination is loaded
     * and kept from here on. If the destination points back to the original id, the title reads
     * destination >> its source table; otherwise it reads original >> destination. The method then
     * hides all optional fields so setContentView starts from a clean tile.
     */
    private void defaultView() {
        int id = tavolo.getId();
        String desc = tavolo.getDescrizione();
        if (tavolo.getIdUnitoDestinatario() != 0) {
            Tavolo t = tavolo;
            tavolo = dbHandler.getTavoloById(tavolo.getIdUnitoDestinatario());
            if (id == tavolo.getIdUnitoDestinatario()) {
                Tavolo t2 = dbHandler.getTavoloById(tavolo.getIdUnitoSorgente());
                desc = tavolo.getDescrizione() + " >> " + t2.getDescrizione();
            } else
                desc = t.getDescrizione() + " >> " + tavolo.getDescrizione();
        }

        // The tag carries the resolved table, which may differ from the one passed in.
        setTag(tavolo);
        txtTitle.setTextSize(16);
        txtTitle.setText(desc);
        chronometer.setVisibility(View.GONE);
        txtConti.setVisibility(View.GONE);
        txtCoperto.setVisibility(View.GONE);
        txtTotale.setVisibility(View.GONE);
        txtUltimaOP.setVisibility(View.GONE);
        imgTurniToPrint.setVisibility(View.GONE);
        imgSlowTime.setVisibility(View.GONE);
        txtTurni.setVisibility(View.GONE);
    }

    /**
     * Maps a table status to a colour resource. Unknown statuses, including free, fall back to
     * transparent.
     */
    public static int translateTableStatusColor(int t) {

        switch (t) {
            case Tavolo.TB_PRENOTATO:
                return R.color.tavprenotato;
            case Tavolo.TB_OCCUPATO:
                return R.color.tavoccupato;
            case Tavolo.TB_CONTO:
                return R.color.tavinconto;
            case Tavolo.TB_PRECONTO:
                return R.color.tavpreconto;
            case Tavolo.TB_OCCUPATO_NON_TRASMESSO:
                return R.color.tavnotrasmesso;
            case Tavolo.TB_USCITA:
                return R.color.tavuscita;
            case Tavolo.TB_DA_CONFERMARE:
                return R.color.tavconfermare;
            default:
                return R.color.transparent;
        }
    }

    /**
     * Returns the background for the status badge. Most states get a state selector, but two
     * return plain colour resources, and anything else, free included, gets the free-table
     * selector.
     */
    public static int translateTableStatus(int t) {

        switch (t) {
            case Tavolo.TB_PRENOTATO:
                return R.drawable.selector_tavolo_prenotato;
            case Tavolo.TB_OCCUPATO:
                return R.drawable.selector_tavolo_occupato;
            case Tavolo.TB_CONTO:
                return R.drawable.selector_tavolo_inconto;
            case Tavolo.TB_PRECONTO:
                return R.drawable.selector_tavolo_preconto;
            case Tavolo.TB_OCCUPATO_NON_TRASMESSO:
                return R.color.tavnotrasmesso;
            case Tavolo.TB_USCITA:
                return R.drawable.selector_tavolo_comanda_uscita;
            case Tavolo.TB_DA_CONFERMARE:
                return R.color.tavconfermare;
            default:
                return R.drawable.selector_tavolo_libero;
        }
    }
}
