package com.garbevan.ui.parts;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SDK's alert: a title, a message and an OK button that dismisses it unless the caller sets
 * another click listener on getOkButton().
 */
public class GarbevanAlertDialog extends Dialog {

	private final Button okButton;

	public GarbevanAlertDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);
		okButton = new Button(context);
		// The platform's own OK string, so it follows the device language.
		okButton.setText(android.R.string.ok);
		// A View holds one click listener, so a caller's own listener replaces this one and must
		// dismiss the dialog itself.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(okButton);
		setContentView(layout);
	}

	public View getOkButton() {
		return okButton;
	}
}
