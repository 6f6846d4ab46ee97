/*
 * Read-only information panel. It shows the server address from the stored activation data, a
 * fixed version label and the device identifier from Utils.getDeviceId, and its only control is a
 * close button.
 */
package it.brasabex.mobipos_order.dialogs.configuration;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.utilslibrary.Utils;

public class ConfigurationInfoDialog extends BasicDialog {

    private AppCompatTextView ip;
    private AppCompatTextView txtVersion;
    private AppCompatTextView txtToken;
    private ImageButton close;

    private final ActivationObject ao;

    public ConfigurationInfoDialog(Context context) {
        super(context);
        // May be null when no activation data is available; onCreate then leaves the address field
        // as the layout defines it.
        this.ao = MobiOrderApp.getAo(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_configuration);

        // bindView has already run inside super.onCreate, so every view used below is set.
        close.setOnClickListener(view -> ConfigurationInfoDialog.this.dismiss());
        if (ao != null)
            ip.setText(this.ao.getServerAddress());
        // The version text is a hard-coded pair formatted as "first (second)". It is not read from
        // the package, so it changes only by editing this line.
        txtVersion.setText(String.format("%s (%s)", "2.0.2.8", "260917.0913"));
        txtToken.setText(Utils.getDeviceId(getMContext()));
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.close);
        this.ip = findViewById(R.id.ipServer);
        this.txtVersion = findViewById(R.id.lablVersione);
        this.txtToken = findViewById(R.id.txtToken);
    }
}
