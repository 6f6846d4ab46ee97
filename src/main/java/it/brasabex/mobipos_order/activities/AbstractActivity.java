/*
 * Base activity whose onCreate(Bundle, int) sets the given layout and then calls the subclass's
 * bindView, so the subclass's view fields are ready as soon as that call returns.
 */
package it.brasabex.mobipos_order.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AbstractActivity extends AppCompatActivity {

    public void onCreate(Bundle savedInstanceState, int res){
        super.onCreate(savedInstanceState);
        setContentView(res);
        bindView();
    }

    protected abstract void bindView();

}
