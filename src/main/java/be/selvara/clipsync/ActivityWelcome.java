/*
 * Shows the HTML-formatted welcome text and a checkbox that controls whether ActivityMain opens
 * this screen again. The checkbox starts from the stored "skipwelcome" value. Each change is
 * written straight to preferences, so the choice holds even if the user leaves with the back key
 * instead of Continue.
 */
package be.selvara.clipsync;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ActivityWelcome extends Activity {

	public static View vwActivityHeader;
	public static TextView lblActivityTitle;
	public static TextView lblWelcome;
	public static Button btnContinue;
	public static CheckBox cbxDontShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.a_welcome);
		
		final SharedPreferences prefs = Helper.getPreferences(this);

		vwActivityHeader = findViewById(R.id.header);
		lblActivityTitle = (TextView) vwActivityHeader.findViewById(R.id.lbl_title);
		lblActivityTitle.setText(this.getString(R.string.header_a_welcome));
		lblWelcome = (TextView) findViewById(R.id.lbl_welcome);
		// Html.fromHtml renders the markup in the string resource, so the welcome text can carry
		// formatting such as bold or line breaks.
		lblWelcome.setText(Html.fromHtml(this.getString(R.string.welcome)));
		cbxDontShow = (CheckBox)findViewById(R.id.cbx_welcome_dontshow);
		// The stored state is applied before the listener is attached, so startup does not trigger
		// a preference write with the same value.
		cbxDontShow.setChecked(prefs.getBoolean("skipwelcome", false));	
		cbxDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("skipwelcome", isChecked).commit();
			}
		});
		btnContinue  = (Button) findViewById(R.id.btn_welcome_ok);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Continue only closes the screen; the checkbox choice has already been saved by
				// its listener.
				finish();
			}
		});
			
	}
	
}
