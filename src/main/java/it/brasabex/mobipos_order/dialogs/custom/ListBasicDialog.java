/*
 * Shows a close button, a title, an optional message and a RecyclerView filled from the adapter
 * given at construction. onCreate sets the texts and posts loadPage to run 100 ms later. loadPage
 * attaches a vertical divider and the adapter, then focuses the list. Subclasses can override
 * loadPage and use the protected list and adapter.
 */
package it.brasabex.mobipos_order.dialogs.custom;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;

import org.apache.commons.lang3.StringUtils;

public class ListBasicDialog extends BasicDialog {

    private ImageButton btClose;
    protected final RecyclerView.Adapter<?> adapter;
    protected RecyclerView list;
    private TextView txtTitle, txtMessagge;

    private final String title;
    private final String message;

    public ListBasicDialog(Context context, String title, RecyclerView.Adapter<?> adapter) {
        this(context, title, adapter, "");
    }

    public ListBasicDialog(Context context, String title, RecyclerView.Adapter<?> adapter, String message) {
        super(context);
        this.adapter = adapter;
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_basic_list);
        txtTitle.setText(title);
        txtMessagge.setVisibility(View.GONE);
        // StringUtils.isEmpty treats null and "" alike, so the short constructor's empty message
        // keeps the label hidden.
        if(!StringUtils.isEmpty(message)){
            txtMessagge.setText(message);
            txtMessagge.setVisibility(View.VISIBLE);
        }

        btClose.setOnClickListener(view -> dismiss());
        // new Handler() binds to the looper of the calling thread, so the adapter is attached
        // later by a message on that same thread, not synchronously here.
        new Handler().postDelayed(this::loadPage, 100);
    }

    @Override
    public void bindView() {
        btClose = (ImageButton) findViewById(R.id.btClose);
        list = (RecyclerView) findViewById(R.id.listView);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtMessagge = (TextView) findViewById(R.id.txtMessage);
    }

    protected void loadPage() {
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL);
        list.addItemDecoration(mDividerItemDecoration);
        list.setAdapter(adapter);
        list.requestFocus();
    }
}
