package com.daldalor.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.daldalor.R;

/**
 * Asks the user to certify the legal drinking age before an order is placed. The accept button
 * calls the listener given to initialize, which must run before the dialog is first shown; the
 * cancel button only dismisses.
 */
public class CertifyAgeDialog extends Dialog
{
    public View.OnClickListener onCertifiedListener;

    public CertifyAgeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_certify_age_dialog);

        findViewById(R.id.acceptButton).setOnClickListener(onCertifiedListener);
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void initialize(View.OnClickListener onCertifiedListener)
    {
        this.onCertifiedListener = onCertifiedListener;
    }
}
