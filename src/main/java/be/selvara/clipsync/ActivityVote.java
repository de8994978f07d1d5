/*
 * Asks the user to rate the app; ActivityMain opens it when its vote conditions hold. Both buttons
 * store "voted" as true before closing. ActivityMain checks that key, so the prompt does not come
 * back. The rate button first opens the app's store page.
 */
package be.selvara.clipsync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class ActivityVote extends Activity {

	public static View vwActivityHeader;
	public static TextView lblActivityTitle;
	public static TextView lblVote;
	public static Button btnSkip;
	public static Button btnVote;
	public static CheckBox cbxDontShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.a_vote);
		
		final SharedPreferences prefs = Helper.getPreferences(this);

		vwActivityHeader = findViewById(R.id.header);
		lblActivityTitle = (TextView) vwActivityHeader.findViewById(R.id.lbl_title);
		lblActivityTitle.setText(this.getString(R.string.header_a_vote));
		lblVote = (TextView) findViewById(R.id.lbl_vote);
		// Html.fromHtml renders the markup in the string resource, so the vote text can carry
		// formatting.
		lblVote.setText(Html.fromHtml(this.getString(R.string.vote)));
		btnSkip  = (Button) findViewById(R.id.btn_vote_nok);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skipping is recorded the same way as voting, so declining also ends future
				// prompts.
				prefs.edit().putBoolean("voted", true).commit();
				finish();
			}
		});
		btnVote  = (Button) findViewById(R.id.btn_vote_ok);
		btnVote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The store page opens through a plain ACTION_VIEW on an https link, so whichever
				// installed app handles that link shows it.
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=be.selvara.clipsync");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				
				// The flag is written after the viewer is started, and finish then returns to the
				// screen below.
				prefs.edit().putBoolean("voted", true).commit();
				finish();
			}
		});
			
	}
	
}
